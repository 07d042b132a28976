/*
 * Sends SMS through the chosen SIM, with up to three attempts. send splits the text and gives each
 * part a one-shot sent-PendingIntent to SmsSentReceiver, carrying the message id, the part index
 * and the attempt number. onResult handles each part's result. The first failure for an id marks
 * it in failed and resends the whole text through retry, which posts send on the main looper after
 * a growing delay.
 */
package com.dalbemex.najda

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.SmsManager
import java.util.concurrent.atomic.AtomicInteger

/** إرسال SMS مع إعادة المحاولة وتسجيل الحالة */
object Sms {

    /**
     * Seeded from the clock (0..99,999) and shared by message ids and PendingIntent request codes.
     */
    private val counter = AtomicInteger((System.currentTimeMillis() % 100_000).toInt())
    /**
     * Holds ids whose failure has already started a retry, so later failed parts of the same
     * message do not retry again.
     */
    private val failed = HashSet<Int>()
    private val h = Handler(Looper.getMainLooper())

    private fun manager(c: Context): SmsManager {
        val sub = Store.simSub(c)
        return if (Build.VERSION.SDK_INT >= 31) {
            val base = c.getSystemService(SmsManager::class.java)
            // A negative simSub means no SIM was chosen, so the default manager is used.
            if (sub >= 0) base.createForSubscriptionId(sub) else base
        } else {
            if (sub >= 0) SmsManager.getSmsManagerForSubscriptionId(sub) else @Suppress("DEPRECATION") SmsManager.getDefault()
        }
    }

    fun canSend(c: Context) = hasPerm(c, Manifest.permission.SEND_SMS)

    fun send(c: Context, phone: String, text: String, attempt: Int = 1) {
        val to = Phone.forSms(phone)
        if (to.isEmpty()) return
        if (!canSend(c)) { Store.log(c, "❌ صلاحية SMS غير ممنوحة"); return }
        try {
            val mgr = manager(c)
            val parts = mgr.divideMessage(text)
            val id = counter.incrementAndGet()
            val intents = ArrayList<PendingIntent>()
            for (i in parts.indices) {
                val si = Intent(c, SmsSentReceiver::class.java).apply {
                    // The action is unique per message and part, so the PendingIntents stay
                    // distinct and none replaces another.
                    action = "com.dalbemex.najda.SMS_SENT." + id + "." + i
                    putExtra("phone", to); putExtra("text", text)
                    putExtra("attempt", attempt); putExtra("part", i)
                    putExtra("parts", parts.size); putExtra("msgId", id)
                }
                intents.add(PendingIntent.getBroadcast(
                    c, counter.incrementAndGet(), si,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT
                ))
            }
            // A single-part message goes through sendTextMessage with the first intent.
            if (parts.size <= 1) mgr.sendTextMessage(to, null, text, intents.firstOrNull(), null)
            else mgr.sendMultipartTextMessage(to, null, parts, intents, null)
        } catch (e: Exception) {
            Store.log(c, "❌ فشل SMS إلى $to: ${e.message}")
            retry(c, to, text, attempt)
        }
    }

    fun onResult(c: Context, i: Intent, code: Int) {
        val id = i.getIntExtra("msgId", 0)
        val part = i.getIntExtra("part", 0)
        val parts = i.getIntExtra("parts", 1)
        val attempt = i.getIntExtra("attempt", 1)
        val to = i.getStringExtra("phone") ?: return
        val text = i.getStringExtra("text") ?: return
        if (code == Activity.RESULT_OK) {
            // Success is logged only for the last part, and not when an earlier part of the same
            // message has already failed.
            if (part == parts - 1 && id in failed) return
            if (part == parts - 1) Store.log(c, "✅ SMS انبعتت إلى $to")
        } else if (id !in failed) {
            failed.add(id)
            Store.log(c, "⚠️ فشل SMS إلى $to (محاولة $attempt)")
            retry(c, to, text, attempt)
        }
    }

    private fun retry(c: Context, to: String, text: String, attempt: Int) {
        if (attempt >= 3) { Store.log(c, "❌ توقفت المحاولات إلى $to"); return }
        val app = c.applicationContext
        // The delay grows with each attempt: if attempt 1 fails, attempt 2 runs after 8 s, then
        // attempt 3 after 16 s. If attempt 3 fails, the check above stops the retries.
        h.postDelayed({ send(app, to, text, attempt + 1) }, 8_000L * attempt)
    }
}
