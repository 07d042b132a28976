/*
 * Dispatches check-in broadcasts by action. FIRE clears the deadline, removes the warning and
 * calls Triggers.fire. WARN posts notification 88, whose two buttons send EXTEND and CANCEL back
 * to this receiver. EXTEND restarts the timer with Store.checkinMinutes, and boot re-arms through
 * Checkin.restore.
 */
package com.dalbemex.najda

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * يستقبل: تنبيه اقتراب الموعد، إلغاء، تمديد، وانتهاء الموعد (مُنفِّذ إجباري).
 */
class CheckinReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        when (i.action) {
            Checkin.FIRE -> {
                // A FIRE arriving once the deadline is already 0, for example after CANCEL, is
                // ignored.
                if (!Checkin.active(c)) return
                // Clearing the deadline before firing means a repeated FIRE broadcast hits the
                // guard above and does nothing.
                Store.data(c).edit().putLong("checkin_deadline", 0L).apply()
                try { NotificationManagerCompat.from(c).cancel(88) } catch (_: Exception) {}
                Store.log(c, "⏰ انتهى مؤقت طمّنوني بدون تأكيد")
                Triggers.fire(c, "مؤقت طمّنوني", 30)
            }
            Checkin.WARN -> {
                if (!Checkin.active(c)) return
                val n = NotificationCompat.Builder(c, "checkin")
                    .setSmallIcon(R.drawable.ic_stat)
                    .setContentTitle("⏰ باقي 5 دقائق لمؤقت طمّنوني")
                    .setContentText("إذا ما طمّنت، رح ينبعت الإنذار تلقائياً")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .addAction(0, "تمديد", Checkin.pi(c, Checkin.EXTEND))
                    .addAction(0, "أنا بخير (إلغاء)", Checkin.pi(c, Checkin.CANCEL))
                    .setContentIntent(PendingIntent.getActivity(c, 4, Intent(c, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
                    .build()
                // Posting with id 88 is what lets Checkin.cancel and EXTEND remove this warning.
                try { NotificationManagerCompat.from(c).notify(88, n) } catch (_: Exception) {}
            }
            Checkin.CANCEL -> {
                Checkin.cancel(c); Store.log(c, "✅ انلغى مؤقت طمّنوني")
            }
            Checkin.EXTEND -> {
                // start overwrites the deadline and, because pi reuses the same PendingIntents,
                // replaces the pending FIRE alarm rather than adding a second one.
                Checkin.start(c, Store.checkinMinutes(c))
                try { NotificationManagerCompat.from(c).cancel(88) } catch (_: Exception) {}
            }
            "com.dalbemex.najda.TRIGGER_FALLBACK" -> Triggers.onFallback(c)
            // Alarms do not survive a reboot, so the saved deadline is rescheduled here.
            Intent.ACTION_BOOT_COMPLETED -> Checkin.restore(c)
        }
    }
}
