/*
 * Builds the settings screen from the settings XML and connects its preferences to actions:
 * number-only and multi-line input, a SIM list for SMS, Telegram linking and unlinking, server,
 * Telegram and SMS tests, and an update check. Network work runs in lifecycleScope, with blocking
 * calls moved to Dispatchers.IO, and each coroutine checks isAdded after suspending before it
 * shows a toast or dialog. State is shared through Store. updateSyncSummary reads the last sync
 * time, the server URL and the stored link count, and syncNow and showTgList call it again after
 * they change those values.
 */
package com.dalbemex.najda

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings, rootKey)

        // Each of these keys gets a plain number keyboard, with no sign or decimal flag, applied
        // every time its edit dialog binds; a key with no matching EditTextPreference is skipped
        // by the safe call.
        listOf("country_code", "countdown", "track_interval", "track_hours", "record_secs", "checkin_minutes")
            .forEach { key ->
                findPreference<androidx.preference.EditTextPreference>(key)
                    ?.setOnBindEditTextListener { it.inputType = InputType.TYPE_CLASS_NUMBER }
            }
        // نص متعدد الأسطر
        findPreference<androidx.preference.EditTextPreference>("safe_msg")?.apply {
            setOnBindEditTextListener {
                // The multi-line flag added to the text class lets the message span several lines.
                it.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            }
        }
        // أي تعديل على المحفزات أو الحساسية يطبّق على الخدمة فوراً
        listOf("trigger_shake", "trigger_power", "shake_level").forEach { key ->
            findPreference<Preference>(key)?.setOnPreferenceChangeListener { _, _ ->
                view?.post { context?.let { TriggerService.sync(it) } }  // بعد ما تنحفظ القيمة الجديدة
                // Returning true accepts the value so it gets stored, which the posted
                // TriggerService.sync relies on to read the new setting.
                true
            }
        }

        setupSim()


        findPreference<Preference>("tg_link")?.setOnPreferenceClickListener {
            shareTgLink(); true
        }
        findPreference<Preference>("tg_list")?.setOnPreferenceClickListener {
            showTgList(); true
        }
        findPreference<Preference>("sync_now")?.setOnPreferenceClickListener {
            syncNow(); true
        }
        // تعديل الاسم يتبعه مزامنة تلقائية — ما على المستخدم يدوس "تحديث"
        findPreference<androidx.preference.EditTextPreference>("user_name")?.setOnPreferenceChangeListener { _, _ ->
            view?.postDelayed({ lifecycleScope.launch { context?.let { Remote.sync(it) } } }, 300)
            // Returning true stores the name before the sync runs 300 ms later; if the view is
            // already gone, view is null and no sync is scheduled.
            true
        }
        // Filled once at creation so the last sync time and link count show before any action is
        // taken.
        updateSyncSummary()
        findPreference<Preference>("test_server")?.setOnPreferenceClickListener {
            testServer(); true
        }
        findPreference<Preference>("test_tg")?.setOnPreferenceClickListener {
            testTelegram(); true
        }
        findPreference<Preference>("test_sms")?.setOnPreferenceClickListener {
            testSms(); true
        }
        findPreference<Preference>("privacy")?.setOnPreferenceClickListener {
            try {
                // The privacy page is the stored server URL plus a query; any failure, such as no
                // app handling ACTION_VIEW, is swallowed and the click still counts as handled.
                val u = android.net.Uri.parse(Store.serverUrl(requireContext()) + "/?p=privacy")
                startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, u))
            } catch (_: Exception) {}
            true
        }

        findPreference<Preference>("autostart")?.apply {
            // The entry is hidden when Autostart.needed() is false; otherwise the summary shows
            // the brand name plus a done or pending note taken from Autostart.done.
            isVisible = Autostart.needed()
            summary = Autostart.brandName() + if (Autostart.done(requireContext()))
                " — ✔ متجهّز" else " — مهم للهز وزر الطاقة"
            setOnPreferenceClickListener {
                // It is marked done as soon as the screen opens, so the next time this screen is
                // built the summary shows the done state, whatever the user did there.
                Autostart.open(requireContext()); Autostart.markDone(requireContext()); true
            }
        }
        findPreference<Preference>("about")?.apply {
            summary = "النسخة 1.5.118 (118) — اكبس للتحقق من التحديثات"
            setOnPreferenceClickListener {
                // If the host is not an AppCompatActivity, the click is consumed and nothing else
                // happens.
                val act = activity as? androidx.appcompat.app.AppCompatActivity
                    ?: return@setOnPreferenceClickListener true
                lifecycleScope.launch {
                    Remote.sync(act.applicationContext)
                    // Sync runs before the update prompt; if the fragment detached during the
                    // sync, no prompt is shown.
                    if (!isAdded) return@launch
                    Updater.prompt(act, true)
                }
                true
            }
        }
    }

    /** شريحة SMS — لو عند المستخدم شريحتين يقدر يختار من أيهم تطلع الرسايل */
    private fun setupSim() {
        // The list always starts with a default entry valued -1, so there is a choice even without
        // permission or any active SIM.
        val pref = findPreference<ListPreference>("sim_sub") ?: return
        val labels = mutableListOf("الافتراضية")
        val values = mutableListOf("-1")
        val ctx = requireContext()
        if (hasPerm(ctx, Manifest.permission.READ_PHONE_STATE)) {
            try {
                val sm = ctx.getSystemService(android.telephony.SubscriptionManager::class.java)
                sm.activeSubscriptionInfoList?.forEach { s ->
                    val slot = s.simSlotIndex + 1
                    val carrier = (s.displayName?.toString() ?: "") + " " + (s.carrierName?.toString() ?: "")
                    labels += ("شريحة $slot: $carrier").trim()
                    // The stored value is the subscription id, not the slot number.
                    values += s.subscriptionId.toString()
                }
            } catch (_: Exception) {}
        } else {
            pref.summary = "امنح صلاحية «حالة الهاتف» لتختار الشريحة"
        }
        pref.entries = labels.toTypedArray()
        pref.entryValues = values.toTypedArray()
    }

    /**
     * Uses requireContext, so callers running after a suspension check isAdded before calling it.
     */
    fun toast(s: String) = Toast.makeText(requireContext(), s, Toast.LENGTH_LONG).show()

    fun updateSyncSummary() {
        // Returns quietly when detached, since coroutines call it after network work.
        val ctx = context ?: return
        val last = Store.lastSync(ctx)
        // A stored 0 means no sync yet; the US locale keeps the digits Western whatever the device
        // locale.
        val ago = if (last == 0L) "لسا ما صار تحديث"
        else "آخر تحديث: " + java.text.SimpleDateFormat("yyyy/MM/dd HH:mm",
            java.util.Locale.US).format(java.util.Date(last))
        findPreference<Preference>("sync_now")?.summary = ago + "\n" + Store.serverUrl(ctx)
        // سطر المربوطين — الرقم المخزّن من آخر تحديث بس (ما يستهلك نداء جديد)
        val tgLinks = Store.data(ctx).getInt("tg_links", 0)
        findPreference<Preference>("tg_list")?.summary =
            if (Store.tgBot(ctx).isEmpty()) "تيليغرام مو مفعّل من لوحة التحكم"
            else "$tgLinks شخص مربوط"
    }

    private fun syncNow() {
        val app = requireContext().applicationContext
        toast("جاري التحديث…")
        lifecycleScope.launch {
            // The boolean from Remote.sync picks the toast; the summary is refreshed either way.
            val ok = Remote.sync(app)
            if (!isAdded) return@launch
            updateSyncSummary()
            toast(if (ok) "✅ تحدّثت الإعدادات والأرقام" else "❌ ما قدرت أوصل للوحة التحكم — بقيت آخر نسخة محفوظة")
        }
    }

    /** رابط ربط يفتح تيليغرام والمستخدم يكبس Start → لوحة التحكم تربطه بالمستخدم تلقائياً. */
    private fun shareTgLink() {
        val app = requireContext().applicationContext
        lifecycleScope.launch {
            // لو ما عندنا رابط من آخر مرة — نسحبه هلأ
            if (Remote.tgLink(app) == null) Remote.sync(app)
            if (!isAdded) return@launch
            val link = Remote.tgLink(app)
            if (link == null) {
                // A null link means Telegram is disabled when no bot is stored; otherwise it means
                // the server could not be reached.
                toast(if (Store.tgBot(app).isEmpty()) "تيليغرام مو مفعّل من لوحة التحكم"
                else "ما في اتصال بالسيرفر")
                return@launch
            }
            // An empty user name falls back to a first-person word in the shared message.
            val who = Store.userName(app).ifEmpty { "أنا" }
            val msg = "مرحبا 👋\nضفتك من الأرقام الموثوقة بتطبيق «نجدة».\n" +
                      "افتح الرابط واكبس Start، ووقت الطوارئ رح توصلك رسالة وموقع $who المباشر على تيليغرام:\n$link"
            // The dialog shows the bare link, while the share button sends the longer message that
            // has the name and the link.
            AlertDialog.Builder(requireContext())
                .setTitle("ربط شخص بتيليغرام")
                .setMessage("ابعت هالرابط للشخص. لما يفتحه ويكبس Start بينضاف لحاله.\n\n$link")
                .setPositiveButton("مشاركة") { _, _ ->
                    startActivity(Intent.createChooser(
                        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, msg),
                        "مشاركة رابط الربط"))
                }
                .setNegativeButton("إغلاق", null).show()
        }
    }

    private fun showTgList() {
        val app = requireContext().applicationContext
        lifecycleScope.launch {
            // Null means the request failed, which is kept apart from an empty list.
            val list = withContext(Dispatchers.IO) { Net.tgList(app) }
            if (!isAdded) return@launch
            if (list == null) { toast("ما في اتصال بالسيرفر"); return@launch }
            // Stores the fresh count, zero too, so the tg_list summary matches what the server has.
            Store.data(app).edit().putInt("tg_links", list.size).apply()  // نخلي السطر يصحح حاله
            updateSyncSummary()
            if (list.isEmpty()) { toast("ما في حدا مربوط لسا — استخدم «ربط شخص بتيليغرام»"); return@launch }
            AlertDialog.Builder(requireContext())
                .setTitle("المربوطين (اكبس لإلغاء الربط)")
                .setItems(list.map { "✈️ ${it.second.ifEmpty { "بدون اسم" }}" }.toTypedArray()) { _, i ->
                    val (id, name) = list[i]
                    AlertDialog.Builder(requireContext())
                        .setMessage("إلغاء ربط $name؟")
                        .setPositiveButton("نعم") { _, _ ->
                            lifecycleScope.launch {
                                val done = withContext(Dispatchers.IO) { Net.tgUnlink(app, id) }
                                if (isAdded) toast(if (done) "انلغى الربط ✔" else "❌ فشل")
                            }
                        }
                        .setNegativeButton("لا", null).show()
                }
                .setNegativeButton("إغلاق", null).show()
        }
    }

    /** اختبار الاتصال بالسيرفر بلا إرسال رسالة — يعطي التشخيص لو فيه مشكلة */
    private fun testServer() {
        val app = requireContext().applicationContext
        toast("جاري الاختبار…")
        lifecycleScope.launch {
            // لو السيرفر مو مفعّل بعد — نسحب الإعدادات أولاً
            if (!Net.serverEnabled(app)) Remote.sync(app)
            val res = withContext(Dispatchers.IO) { Net.ping(app) }
            if (!isAdded) return@launch
            // Cases are tried in order: null, then ok, then the known error codes, else the raw
            // code. For example ok false with error db gives the database message, and optBoolean
            // gives false when ok is absent.
            val msg = when {
                res == null            -> "❌ الرد مو مفهوم"
                res.optBoolean("ok")   -> "✅ السيرفر شغال (${res.optString("time")})"
                res.optString("error") == "app"    -> "❌ مفتاح التطبيق ما بيطابق index.php"
                res.optString("error") == "secret" -> "❌ الجهاز مو مسجّل — اكبس «تحديث من لوحة التحكم»"
                res.optString("error") == "blocked"-> "⛔ هالجهاز محظور من لوحة التحكم"
                res.optString("error") == "db"     -> "❌ مشكلة بقاعدة البيانات (عدّل index.php)"
                else -> "❌ خطأ: ${res.optString("error")}"
            }
            AlertDialog.Builder(requireContext())
                .setTitle(msg)
                .setMessage("الرابط: ${Store.serverUrl(app).trimEnd('/')}/index.php\n\n${Net.lastDebug}")
                .setPositiveButton("تمام", null).show()
        }
    }

    private fun testTelegram() {
        val app = requireContext().applicationContext
        lifecycleScope.launch {
            // okCount is how many recipients the test reached; zero or less shows the failure
            // toast.
            val okCount = withContext(Dispatchers.IO) {
                Net.tgTest(app, "🧪 رسالة تجريبية من نجدة — ${Store.userName(app)}")
            }
            if (isAdded)
                toast(if (okCount > 0) "✅ انبعتت لـ $okCount شخص" else "❌ ما انبعتت — تأكد إنو في حدا مربوط")
        }
    }

    private fun testSms() {
        val ctx = requireContext().applicationContext
        // Only the first contact flagged for SMS is tested.
        val c = Store.contacts(ctx).firstOrNull { it.sms }
        if (c == null) { toast("ما في رقم معلّم عليه SMS"); return }
        // Both checks run at once, without a coroutine, and each stops the test with its own
        // toast.
        if (!Sms.canSend(ctx)) { toast("امنح صلاحية SMS أولاً"); return }
        Sms.send(ctx, c.phone, "🧪 رسالة تجريبية من تطبيق نجدة — ${Store.userName(ctx)}")
        // The toast only reports that sending was started; the result is not awaited here.
        toast("انبعتت لـ ${c.name}، شوف السجل للنتيجة")
    }
}
