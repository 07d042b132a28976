/*
 * A home-screen widget provider that points the button and the root view of every instance at one
 * countdown PendingIntent.
 */
package com.dalbemex.najda

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.widget.RemoteViews

/** ويدجت الشاشة الرئيسية: نقرة واحدة = عدّاد الإلغاء */
class SosWidget : AppWidgetProvider() {
    override fun onUpdate(c: Context, m: AppWidgetManager, ids: IntArray) {
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        // Request code 9 with UPDATE_CURRENT gives all instances the same PendingIntent, refreshed
        // on each update.
        val pi = PendingIntent.getActivity(
            c, 9, Triggers.countdownIntent(c, "ويدجت"), flags
        )
        for (id in ids) {
            val rv = RemoteViews(c.packageName, R.layout.widget_sos)
            rv.setOnClickPendingIntent(R.id.widgetBtn, pi)
            rv.setOnClickPendingIntent(R.id.widgetRoot, pi)
            m.updateAppWidget(id, rv)
        }
    }
}
