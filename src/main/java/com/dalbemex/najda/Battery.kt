package com.dalbemex.najda

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

// حالة البطارية من آخر بث ACTION_BATTERY_CHANGED.
object Battery {
    private fun state(c: Context): Intent? =
        try { c.applicationContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) } catch (_: Exception) { null }

    /** النسبة المئوية، أو -1 إذا مو معروفة. */
    fun level(c: Context): Int {
        val i = state(c) ?: return -1
        val level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        return if (level < 0 || scale <= 0) -1 else level * 100 / scale
    }

    fun charging(c: Context): Boolean = (state(c)?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
}
