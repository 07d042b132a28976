package com.dalbemex.najda

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper

/**
 * طابور ارسال واتساب.
 * يفتح رابط واتساب لكل جهة (مع النص)، وينتظر تأكيد الإرسال عبر onSent، وبعدها ينتقل للي بعده.
 * لو ما وصل تأكيد خلال المهلة، ينتقل للي بعده.
 */
object WaQueue {

    private val h = Handler(Looper.getMainLooper())
    private val queue = ArrayDeque<Contact>()
    private var text = ""
    private var pkg = "com.whatsapp"
    var current: Contact? = null
        private set
    @Volatile var awaiting = false
        private set
    private var onDone: (() -> Unit)? = null
    @Volatile var auto = true             // false = إرسال يدوي — بدون الضغط التلقائي
        private set

    private var app: Context? = null

    /**
     * A skip is logged only in auto mode. In manual mode the queue moves on silently after the
     * longer wait.
     */
    private val timeout = Runnable {
        val c = app ?: return@Runnable
        if (awaiting && auto) {
            Store.log(c, "⏭️ ما قدرت أبعت واتساب إلى ${current?.name}")
        }
        awaiting = false
        advance(c)
    }

    /** أكّد إرسال الرسالة الحالية وانتقل للي بعدها */
    fun onSent(c: Context) {
        // Late or repeated confirmations are ignored once the current contact is settled.
        if (!awaiting) return
        awaiting = false
        Store.log(c, "✅ واتساب انبعت إلى ${current?.name}")
        h.removeCallbacks(timeout)
        // The next chat opens 1.5 s after a confirmation.
        h.postDelayed({ advance(c) }, 1500)
    }

    /** ابدأ الطابور. done يُستدعى لما يخلص الكل */
    fun start(c: Context, contacts: List<Contact>, text: String, autoMode: Boolean, done: () -> Unit) {
        // إلغاء أي طابور/مهلة قديمة عالقة قبل نبدأ جديد
        h.removeCallbacks(timeout)
        app = c.applicationContext
        queue.clear(); queue.addAll(contacts)
        this.text = text
        // Auto mode needs the A11y service, or sending falls back to manual with a 120 s wait per
        // contact.
        auto = autoMode && A11y.enabled(c)
        if (autoMode && !auto) Store.log(c, "ℹ️ خدمة واتساب التلقائي مو مفعّلة — الإرسال يدوي")
        this.pkg = Store.waPackage(c)
        onDone = done
        advance(app!!)
    }

    fun pending(): Int = queue.size
    fun isRunning(): Boolean = current != null
    fun nextName(): String? = queue.firstOrNull()?.name

    fun advance(c: Context) {
        // Also drops an advance still pending from onSent, so it can't skip a contact later.
        h.removeCallbacksAndMessages(null)
        val next = queue.removeFirstOrNull()
        // With an empty list, finish runs at once. MainActivity is not reopened, but done is still
        // called.
        if (next == null) { finish(c); return }
        current = next
        awaiting = true
        open(c, next)
        // انتظر تأكيد الإرسال؛ بعد المهلة ننتقل للي بعده
        h.postDelayed(timeout, if (auto) 15000L else 120000L)
    }

    private fun open(c: Context, ct: Contact) {
        val intl = Phone.intl(ct.phone, Store.countryCode(c))
        val uri = Uri.parse("https://api.whatsapp.com/send?phone=$intl&text=${Uri.encode(text)}")
        val view = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The configured package is tried first, then any app that handles the link.
        try { c.startActivity(Intent(view).setPackage(pkg)) } catch (_: ActivityNotFoundException) {
            try { c.startActivity(view) } catch (_: Exception) {
                // Clearing awaiting does not cancel the posted timeout, so the queue still
                // advances when it fires.
                Store.log(c, "❌ واتساب مو مثبت"); awaiting = false
            }
        } catch (e: Exception) { Store.log(c, "❌ ما قدرت افتح واتساب: ${e.message}"); awaiting = false }
    }

    private fun finish(c: Context) {
        val had = current != null
        current = null; awaiting = false
        if (had) {
            // رجّع المستخدم لنجدة بعد إكمال الإرسال
            try {
                c.startActivity(Intent(c, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
            } catch (_: Exception) {}
        }
        // onDone is cleared before it is called, so it runs at most once even if it starts a new
        // queue.
        val cb = onDone; onDone = null
        cb?.invoke()
    }

    /**
     * A cancelled queue never calls its done callback.
     */
    fun cancel() { h.removeCallbacksAndMessages(null); queue.clear(); current = null; awaiting = false; onDone = null }
}
