/*
 * Runs a check-in countdown. The deadline is stored as epoch milliseconds, and 0 means no timer.
 * AlarmManager sends FIRE to CheckinReceiver at the deadline and WARN five minutes before it.
 * start saves the deadline before arming the alarms, cancel zeroes it and withdraws both alarms
 * and notification 88, and restore re-arms from the saved value.
 */
package com.dalbemex.najda

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationManagerCompat

object Checkin {
    const val FIRE = "com.dalbemex.najda.CHECKIN_FIRE"
    const val WARN = "com.dalbemex.najda.CHECKIN_WARN"
    const val CANCEL = "com.dalbemex.najda.CHECKIN_CANCEL"
    const val EXTEND = "com.dalbemex.najda.CHECKIN_EXTEND"

    fun deadline(c: Context): Long = Store.data(c).getLong("checkin_deadline", 0L)

    fun active(c: Context): Boolean = deadline(c) > 0

    fun start(c: Context, minutes: Int) {
        // The Long literal keeps the product from overflowing Int; 30 minutes gives now plus
        // 1,800,000 ms.
        val dl = System.currentTimeMillis() + minutes * 60_000L
        Store.data(c).edit().putLong("checkin_deadline", dl).apply()
        schedule(c, dl)
        Store.log(c, "⏰ مؤقت طمّنوني: ${minutes} دقيقة")
    }

    fun cancel(c: Context) {
        Store.data(c).edit().putLong("checkin_deadline", 0L).apply()
        val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pi(c, FIRE))
        am.cancel(pi(c, WARN))
        try { NotificationManagerCompat.from(c).cancel(88) } catch (_: Exception) {}
    }

    fun restore(c: Context) {
        val dl = deadline(c)
        if (dl <= 0) return
        if (dl < System.currentTimeMillis()) {
            // فات الموعد — جدوِل التنفيذ بعد دقيقة
            setAlarm(c, System.currentTimeMillis() + 60_000, pi(c, FIRE))
        } else schedule(c, dl)
    }

    private fun schedule(c: Context, dl: Long) {
        setAlarm(c, dl, pi(c, FIRE))
        // The warning is armed only when more than six minutes remain: 10 minutes warns at minute
        // 5, while exactly 6 minutes gets no warning.
        if (dl - System.currentTimeMillis() > 6 * 60_000) setAlarm(c, dl - 5 * 60_000, pi(c, WARN))
    }

    /**
     * The request code is the action's hash and the intent differs only by action, so calling pi
     * again for the same action matches the earlier PendingIntent, letting cancel remove it and a
     * new alarm replace the old one.
     */
    fun pi(c: Context, action: String): PendingIntent = PendingIntent.getBroadcast(
        c, action.hashCode(),
        Intent(c, CheckinReceiver::class.java).setAction(action),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    fun setAlarm(c: Context, at: Long, pi: PendingIntent) {
        val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        try {
            // On API 31+ without exact-alarm permission an inexact idle-allowed alarm is set, and
            // any exception from the exact call falls back to the same inexact alarm.
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        } catch (_: Exception) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        }
    }
}
