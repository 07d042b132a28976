/*
 * A Quick Settings tile whose state and label mirror Store.isActive each time it starts listening.
 * A tap opens MainActivity while SOS is active, and the countdown intent otherwise.
 */
package com.dalbemex.najda

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/**
 * بلاطة في الإعدادات السريعة.
 * لمسة واحدة: تفتح عدّاد الإلغاء، وإن كانت الاستغاثة شغّالة تفتح الشاشة الرئيسية.
 */
class SosTileService : TileService() {
    override fun onStartListening() {
        super.onStartListening()
        qsTile?.let {
            it.state = if (Store.isActive(this)) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
            it.label = if (Store.isActive(this)) "نجدة: شغال" else "نجدة SOS"
            it.updateTile()
        }
    }

    override fun onClick() {
        super.onClick()
        // The new-task flag is needed because a TileService is not an Activity.
        val intent = if (Store.isActive(this))
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        else Triggers.countdownIntent(this, "الإعدادات السريعة")

        // From API 34 the tile must launch through a PendingIntent (request code 10); older
        // versions take the Intent directly.
        if (Build.VERSION.SDK_INT >= 34) {
            val pi = PendingIntent.getActivity(this, 10, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            startActivityAndCollapse(pi)
        } else {
            @Suppress("DEPRECATION") startActivityAndCollapse(intent)
        }
    }
}
