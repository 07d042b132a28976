package com.dalbemex.najda

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * A fast trigger fired while the alert is NOT already running.
 *
 * Shows a full-screen "countdown" notification plus a vibration cue, opens the Countdown
 * activity directly where the system allows it, and arms a fallback alarm that auto-sends
 * if the countdown screen was never opened.
 */
object Triggers {
    const val FALLBACK = "com.dalbemex.najda.TRIGGER_FALLBACK"

    fun countdownIntent(c: Context, reason: String, seconds: Int? = null): Intent =
        Intent(c, CountdownActivity::class.java).putExtra("reason", reason)
            .apply { if (seconds != null) putExtra("seconds", seconds) }
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

    fun fire(c: Context, reason: String, seconds: Int? = null) {
        // Does nothing while an alert is already running.
        if (Store.isActive(c)) return
        vibrate(c, 700)
        // seconds = how long until the emergency sends.
        val secs = seconds ?: Store.countdown(c)
        // Mark a trigger as pending, together with its reason.
        Store.data(c).edit().putLong("trigger_pending", System.currentTimeMillis())
            .putString("trigger_reason", reason).apply()
        val cd = countdownIntent(c, reason, seconds)
        // The fixed request code with FLAG_UPDATE_CURRENT makes a later trigger replace the extras
        // of the earlier one.
        val pi = PendingIntent.getActivity(c, 7, cd, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = NotificationCompat.Builder(c, "alert").setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("🚨 نجدة — رح ينبعت الإنذار")
            .setContentText("اكبس هون لتلغي")
            .setPriority(NotificationCompat.PRIORITY_MAX).setCategory(NotificationCompat.CATEGORY_ALARM)
            .setFullScreenIntent(pi, true).setContentIntent(pi).setAutoCancel(true).build()
        // Id 77 is the same one clearPending cancels.
        try { NotificationManagerCompat.from(c).notify(77, n) } catch (_: Exception) {}
        // Starts the activity directly only where a background activity start can succeed: below
        // API 29, with overlay permission, or with the accessibility service on.
        if (Build.VERSION.SDK_INT < 29 || Settings.canDrawOverlays(c) || A11y.enabled(c)) {
            try { c.startActivity(cd) } catch (_: Exception) {}
        }
        // Fallback: if the screen/notification was never opened, auto-send once the countdown elapses.
        val fb = PendingIntent.getBroadcast(c, 78, Intent(c, CheckinReceiver::class.java).setAction(FALLBACK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // This gives an 8 s grace period, so a 10 s countdown arms the fallback 18 s from now.
        val protectAt = System.currentTimeMillis() + (secs + 8) * 1000L
        // Request code 78 is fixed, so re-firing replaces the earlier fallback alarm instead of
        // adding another.
        Checkin.setAlarm(c, protectAt, fb)
    }

    /** Clear a pending trigger without firing (user cancelled in the countdown). */
    fun clearPending(c: Context) {
        Store.data(c).edit().putLong("trigger_pending", 0).apply()
        try { NotificationManagerCompat.from(c).cancel(77) } catch (_: Exception) {}
    }

    /** Fallback fired and the screen was still never opened → ask the service to send. */
    fun onFallback(c: Context) {
        // A pending value of 0 means the user cancelled or the countdown already handled the
        // trigger.
        if (Store.data(c).getLong("trigger_pending", 0) == 0L || Store.isActive(c)) return
        // Use the reason the trigger queued; fall back to "تلقائي" if none is stored.
        val reason = Store.data(c).getString("trigger_reason", "تلقائي") ?: "تلقائي"
        // The pending flag is cleared before starting, so a repeated fallback cannot send twice.
        clearPending(c)
        Store.log(c, "⚡ شاشة العدّاد ما انفتحت — إرسال تلقائي")
        try { EmergencyService.start(c, "$reason (تلقائي)") }
        catch (e: Exception) { Store.log(c, "❌ ما قدر يبدأ الإنذار بالخلفية: ${e.message}") }
    }
}
