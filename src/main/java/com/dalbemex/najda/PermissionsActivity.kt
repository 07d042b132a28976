/*
 * Shows a checklist screen of the permissions and system settings the app depends on. Each row is
 * marked ✅ or ❌, and a ❌ row launches the step that fixes it. Every row is an Item that pairs a
 * status check with a fix action. render() rebuilds all rows from items() whenever the activity
 * resumes, a permission result returns, or a help dialog reports completion, so the list always
 * shows live state. The fix actions either request runtime permissions through one shared launcher
 * or open a system settings screen.
 */
package com.dalbemex.najda

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog

class PermissionsActivity : BaseListActivity() {

    /**
     * Both launchers are registered in property initializers, so they exist before the activity
     * starts, as registerForActivityResult requires. Their callbacks only re-render, because the
     * checks themselves read the current state.
     */
    private val request = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { render() }
    private val locLauncher = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { render() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hint.text = "جهّز التطبيق مرة وحدة هلق، مشان وقت الطوارئ يشتغل كل شي بدون ولا سؤال. اكبس على أي عنصر عليه ❌."
        btnA.text = "منح الأساسيات دفعة وحدة"; btnB.text = "تم ✔"
        btnA.setOnClickListener { request.launch(basic()) }
        btnB.setOnClickListener { finish() }
    }
    /**
     * Returning from any settings screen lands here, so rows changed outside the app are
     * re-checked.
     */
    override fun onResume() { super.onResume(); render() }

    /**
     * POST_NOTIFICATIONS only exists from API 33, so it is added to the bulk request only on those
     * versions.
     */
    private fun basic(): Array<String> {
        val l = mutableListOf(Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)
        if (Build.VERSION.SDK_INT >= 33) l.add(Manifest.permission.POST_NOTIFICATIONS)
        return l.toTypedArray()
    }
    /**
     * Returns a deferred action rather than launching now, so it can be stored as an Item's fix
     * and run only when its row is tapped.
     */
    private fun perm(vararg p: String) = { request.launch(arrayOf(*p)) }
    /**
     * Also returns a deferred action. With withPkg, the intent targets this app through a package:
     * URI. If the action can't be started, it falls back to the app's details page, and a failure
     * there is ignored.
     */
    private fun open(action: String, withPkg: Boolean = true) = {
        try {
            val i = Intent(action); if (withPkg) i.data = Uri.parse("package:$packageName")
            startActivity(i)
        } catch (e: Exception) {
            try { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))) } catch (_: Exception) {}
        }
    }

    /**
     * ok reports whether the requirement is met, and fix is the action run when the row is tapped.
     */
    private data class Item(val title: String, val desc: String, val ok: () -> Boolean, val fix: () -> Unit)

    /**
     * Rebuilt on every render, so the API-level and Autostart.needed() gates are evaluated each
     * time.
     */
    private fun items(): MutableList<Item> {
        val l = mutableListOf<Item>()
        l.add(Item("📇 أرقام موثوقة", "رقم واحد على الأقل", { Store.contacts(this).isNotEmpty() }, {
            startActivity(Intent(this, ContactsActivity::class.java))
        }))
        l.add(Item("📩 إرسال SMS", "لإرسال الإنذار بدون نت", { hasPerm(Manifest.permission.SEND_SMS) },
            perm(Manifest.permission.SEND_SMS)))
        l.add(Item("📍 الموقع", "لإرسال موقعك والتتبع المباشر", { Loc.has(this) },
            perm(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)))
        l.add(Item("📡 خدمة الموقع (GPS) مشغّلة", "التطبيق بيطلب تشغيلها لحاله وقت الإنذار، بس الأفضل تضل شغالة",
            { Loc.enabled(this) }, { Loc.askEnable(this, locLauncher) }))
        /**
         * When Loc.has is false, this requests fine location first. Only once that holds does it
         * request background location alone, because Android grants background location only after
         * foreground location.
         */
        if (Build.VERSION.SDK_INT >= 29) l.add(Item("📍 الموقع طوال الوقت",
            "اختر «السماح طوال الوقت» — ضروري للتفعيل بالهز وزر الطاقة والمؤقت",
            { hasPerm(Manifest.permission.ACCESS_BACKGROUND_LOCATION) },
            { if (!Loc.has(this)) perm(Manifest.permission.ACCESS_FINE_LOCATION).invoke()
              else request.launch(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) }))
        l.add(Item("🎙️ الميكروفون", "للتسجيل الصوتي", { hasPerm(Manifest.permission.RECORD_AUDIO) },
            perm(Manifest.permission.RECORD_AUDIO)))
        l.add(Item("📞 الاتصال", "للاتصال التلقائي", { hasPerm(Manifest.permission.CALL_PHONE) },
            perm(Manifest.permission.CALL_PHONE)))
        l.add(Item("📶 حالة الهاتف", "لاختيار شريحة الإرسال", { hasPerm(Manifest.permission.READ_PHONE_STATE) },
            perm(Manifest.permission.READ_PHONE_STATE)))
        if (Build.VERSION.SDK_INT >= 33) l.add(Item("🔔 الإشعارات", "لإشعار الإنذار وزر «أنا بخير»",
            { hasPerm(Manifest.permission.POST_NOTIFICATIONS) }, perm(Manifest.permission.POST_NOTIFICATIONS)))
        l.add(Item("🪟 الظهور فوق التطبيقات", "ليفتح العدّاد وواتساب حتى لو التطبيق مسكّر",
            { Settings.canDrawOverlays(this) }, open(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)))
        l.add(Item("🤖 خدمة واتساب التلقائي", "بتكبس إرسال بواتساب عنك. إذا الخيار رمادي: معلومات التطبيق ← ⋮ ← «السماح بالإعدادات المقيّدة»",
            { A11y.enabled(this) }, { a11yHelp() }))
        l.add(Item("🔋 تجاهل توفير البطارية", "مشان النظام ما يسكّر التطبيق", {
            val p = getSystemService(PowerManager::class.java)
            p.isIgnoringBatteryOptimizations(packageName)
        }, open(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)))
        if (Autostart.needed()) l.add(Item("🚀 التشغيل التلقائي (${Autostart.brandName()})",
            "موبايلات ${Autostart.brandName()} بتسكّر التطبيقات بالخلفية وبيوقف الهز وزر الطاقة والمؤقت",
            { Autostart.done(this) }, { autostartHelp() }))
        if (Build.VERSION.SDK_INT >= 31) l.add(Item("⏰ المنبهات الدقيقة", "لمؤقت طمّنوني",
            { getSystemService(AlarmManager::class.java).canScheduleExactAlarms() },
            open(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)))
        /**
         * Each gated row is left out on API levels below the one where its setting exists, e.g.
         * API 31 for exact alarms and API 34 for full-screen intents.
         */
        if (Build.VERSION.SDK_INT >= 34) l.add(Item("📱 إشعار ملء الشاشة", "لفتح العدّاد فوق شاشة القفل",
            { getSystemService(NotificationManager::class.java).canUseFullScreenIntent() },
            open(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)))
        return l
    }

    /**
     * "Done" gives no activity result, so it records completion through Autostart.markDone and
     * re-renders by hand.
     */
    private fun autostartHelp() {
        AlertDialog.Builder(this)
            .setTitle("🚀 خلّي نجدة يضل شغال")
            .setMessage(Autostart.steps() + "\n\nلما تخلص ارجع اكبس «خلصت».")
            .setPositiveButton("فتح الإعدادات") { _, _ -> Autostart.open(this) }
            .setNeutralButton("خلصت ✔") { _, _ -> Autostart.markDone(this); render() }
            .setNegativeButton("لاحقاً", null).show()
    }

    /**
     * The accessibility list is not per-app, so it is opened without a package URI. open returns a
     * lambda, hence invoke().
     */
    private fun a11yHelp() {
        AlertDialog.Builder(this)
            .setTitle("تفعيل واتساب التلقائي")
            .setMessage("1) بالقائمة الجاية اختر «نجدة - إرسال واتساب تلقائي» وفعّلها.\n\n" +
                "2) إذا طلع إنو الإعداد مقيّد (أندرويد 13+): روح لمعلومات التطبيق ← اكبس ⋮ فوق ← «السماح بالإعدادات المقيّدة»، وارجع فعّلها.\n\n" +
                "الخدمة بتشتغل بس على واتساب ووقت الإنذار فقط.")
            .setPositiveButton("فتح إمكانية الوصول") { _, _ -> open(Settings.ACTION_ACCESSIBILITY_SETTINGS, false).invoke() }
            .setNeutralButton("معلومات التطبيق") { _, _ -> open(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).invoke() }
            .show()
    }

    /**
     * Clears the old rows first so repeated renders don't stack duplicates.
     */
    private fun render() {
        container.removeAllViews()
        for (it in items()) {
            // A check that throws counts as not met, so one failing query cannot break the whole
            // list.
            val ok = try { it.ok() } catch (e: Exception) { false }
            // The fix is passed only for unmet rows, so ✅ rows get no action.
            row((if (ok) "✅ " else "❌ ") + it.title, it.desc, null, null, if (ok) null else it.fix)
        }
    }
}
