package com.dalbemex.najda

import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class MainActivity : BaseActivity() {

    /**
     * Bound to the main looper, so the tick and the posted preference refreshes both touch views
     * on the UI thread.
     */
    private val h = Handler(Looper.getMainLooper())
    /**
     * Only these four keys change what refreshState shows, so other preference writes are ignored.
     * The refresh is posted, not run inline, so it runs later on the main looper.
     */
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "active", "log", "sess_url", "checkin_deadline" -> h.post { refreshState() }
        }
    }
    /**
     * Re-posts itself every 5000 ms so the minutes left and the queue button keep moving even when
     * no preference changes. onResume posts the first run and onPause removes it.
     */
    private val tick = object : Runnable {
        override fun run() { refreshState(); h.postDelayed(this, 5000) }
    }
    /**
     * Activity result launchers must be registered before the activity starts, hence a field
     * initializer. Whatever the result, the screen is refreshed, since location state may have
     * changed.
     */
    private val locLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { refreshState() }
    private lateinit var activeBox: LinearLayout
    private lateinit var tvTrack: TextView
    private lateinit var btnWaNext: Button
    private lateinit var tvWarn: TextView
    private lateinit var rg: RadioGroup
    private lateinit var emContainer: LinearLayout
    private lateinit var tvCheckin: TextView
    private lateinit var btnCheckin: Button
    private lateinit var btnCheckinCancel: Button
    private lateinit var btnTorch: Button
    private lateinit var btnStrobe: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        activeBox = findViewById(R.id.activeBox)
        tvTrack = findViewById(R.id.tvTrack)
        btnWaNext = findViewById(R.id.btnWaNext)
        tvWarn = findViewById(R.id.tvWarn)
        rg = findViewById(R.id.rgMessages)
        tvCheckin = findViewById(R.id.tvCheckin)
        btnCheckin = findViewById(R.id.btnCheckin)
        btnCheckinCancel = findViewById(R.id.btnCheckinCancel)
        emContainer = findViewById(R.id.emContainer)
        btnTorch = findViewById(R.id.btnTorch)
        btnStrobe = findViewById(R.id.btnStrobe)

        btnTorch.setOnClickListener { Torch.toggle(this); refreshTorch() }
        btnStrobe.setOnClickListener {
            if (Torch.strobing) Torch.stopStrobe(this) else Torch.startStrobe(this)
            refreshTorch()
        }

        // There are three outcomes: with no trusted contacts the user is sent to add some, an
        // alert that is already active is not restarted, and otherwise the countdown screen opens
        // instead of alerting at once.
        findViewById<View>(R.id.btnSos).setOnClickListener {
            if (Store.contacts(this).isEmpty()) {
                Toast.makeText(this, "ضيف أرقام موثوقة أولاً", Toast.LENGTH_LONG).show()
                startActivity(Intent(this, ContactsActivity::class.java))
            } else if (Store.isActive(this)) {
                Toast.makeText(this, "الإنذار شغال أصلاً", Toast.LENGTH_SHORT).show()
            } else {
                startActivity(Triggers.countdownIntent(this, "زر التطبيق"))
            }
        }
        // A confirmation dialog guards EmergencyService.safe, which ends the alert and tracking
        // and messages every contact.
        findViewById<Button>(R.id.btnSafe).setOnClickListener {
            AlertDialog.Builder(this).setTitle("أنا بخير")
                .setMessage("رح ينطفى الإنذار والتتبع، وتنبعت رسالة طمأنة لكل الأرقام.")
                .setPositiveButton("تأكيد") { _, _ -> EmergencyService.safe(this) }
                .setNegativeButton("رجوع", null).show()
        }
        btnWaNext.setOnClickListener { WaQueue.advance(this) }
        // Uses the configured minutes. While a deadline exists, refreshState relabels this same
        // button as an extension.
        btnCheckin.setOnClickListener { Checkin.start(this, Store.checkinMinutes(this)); refreshState() }
        btnCheckinCancel.setOnClickListener {
            Checkin.cancel(this); Store.log(this, "✅ انلغى مؤقت طمّنوني"); refreshState()
        }

        findViewById<Button>(R.id.btnContacts).setOnClickListener { startActivity(Intent(this, ContactsActivity::class.java)) }
        findViewById<Button>(R.id.btnMessages).setOnClickListener { startActivity(Intent(this, MessagesActivity::class.java)) }
        findViewById<Button>(R.id.btnSettings).setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        findViewById<Button>(R.id.btnLog).setOnClickListener { startActivity(Intent(this, LogActivity::class.java)) }
        findViewById<Button>(R.id.btnPerms).setOnClickListener { startActivity(Intent(this, PermissionsActivity::class.java)) }
        tvWarn.setOnClickListener { startActivity(Intent(this, PermissionsActivity::class.java)) }

        // First-run redirect: the flag is written before the permissions screen starts, so coming
        // back here does not open it again.
        if (!Store.data(this).getBoolean("setup_shown", false)) {
            Store.data(this).edit().putBoolean("setup_shown", true).apply()
            startActivity(Intent(this, PermissionsActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        Store.data(this).registerOnSharedPreferenceChangeListener(prefListener)
        buildMessages()
        buildEmergency()
        refreshState()
        refreshTorch()
        h.postDelayed(tick, 5000)
        TriggerService.sync(this)
        // onNewIntent stores each new launch intent, so its extras are seen here. Each flag is
        // removed once handled so a later resume does not repeat the prompt or the location
        // request.
        if (intent?.getBooleanExtra("show_update", false) == true) {
            intent.removeExtra("show_update")
            Updater.prompt(this, true)
        } else Updater.prompt(this)
        if (intent?.getBooleanExtra("ask_location", false) == true) {
            intent.removeExtra("ask_location")
            Loc.askEnable(this, locLauncher)
        }
        // تحديث إعدادات السيرفر (لو الكاش قديم) + بعدها تأكيد إذا فيه تحديث جديد
        if (System.currentTimeMillis() - Store.lastSync(this) > 2 * 60_000) {
            // Runs in lifecycleScope, so it is cancelled with the activity. With a last sync 90 s
            // ago it is skipped, and with 150 s it runs. Only a successful sync rebuilds the dial
            // buttons and refreshes the screen before prompting again.
            lifecycleScope.launch {
                if (Remote.sync(this@MainActivity)) {
                    buildEmergency()
                    refreshState()
                    Updater.prompt(this@MainActivity)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu); return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // FontSize.change returns false at the size limit. On success the activity is
            // recreated so every view picks up the new scale.
            R.id.font_up -> if (FontSize.change(this, 0.1f)) recreate() else toast("هاد أكبر حجم")
            R.id.font_down -> if (FontSize.change(this, -0.1f)) recreate() else toast("هاد أصغر حجم")
            // A forced check: a failed sync shows an error toast, and a successful one rebuilds
            // the dial buttons and prompts with the flag set to true.
            R.id.check_update -> { toast("جاري التحقق من التحديثات…"); lifecycleScope.launch {
                if (!Remote.sync(this@MainActivity)) toast("❌ ما قدرت أوصل للسيرفر")
                else { buildEmergency(); Updater.prompt(this@MainActivity, true) }
            } }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    /**
     * Without setIntent, onResume would keep reading the extras of the intent that first created
     * the activity.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent) }

    override fun onPause() {
        Store.data(this).unregisterOnSharedPreferenceChangeListener(prefListener)
        h.removeCallbacks(tick); super.onPause()
    }

    /**
     * Clears and rebuilds on every resume and after each sync; without removeAllViews the buttons
     * would pile up.
     */
    private fun buildEmergency() {
        emContainer.removeAllViews()
        // شخص الطوارئ + الأرقام العامة، كأزرار بصفوف من اثنين
        val entries = mutableListOf<Pair<String, () -> Unit>>()
        (Store.contacts(this).firstOrNull { it.call } ?: Store.contacts(this).firstOrNull())?.let { c ->
            entries.add("🆘 ${c.name.ifEmpty { "شخص الطوارئ" }}" to { askCall(c.name, c.phone) })
        }
        // Each public number comes after the personal entry, which is the first contact flagged
        // for calling, or else the first contact, or nothing when the list is empty.
        Store.emergencyNumbers(this).forEach { e ->
            entries.add("${e.icon} ${e.name}" to { askCall(e.name, e.number) })
        }
        // Groups the entries into rows of two, so five entries give rows of 2, 2 and 1.
        entries.chunked(2).forEach { row ->
            val rowLayout = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            row.forEachIndexed { i, (label, action) ->
                val b = Button(this).apply {
                    text = label
                    isAllCaps = false
                    setOnClickListener { action() }
                }
                // Zero width with weight 1 splits each row evenly. The second button gets an 8 dp
                // start margin converted to pixels, for example 16 px at density 2.0.
                rowLayout.addView(b, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).also {
                    if (i == 1) it.marginStart = (8 * resources.displayMetrics.density).toInt()
                })
            }
            // With an odd count, this weighted filler keeps the last button at half width instead
            // of stretching across the row.
            if (row.size == 1)  // خانة فاضية تضبط العرض
                rowLayout.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f))
            emContainer.addView(rowLayout)
        }
        // صف الكشاف يظهر بس لو مفعّل + الجهاز عنده فلاش
        val torchOn = Store.flashlight(this) && Torch.available(this)
        findViewById<View>(R.id.torchRow).visibility =
            if (torchOn) View.VISIBLE else View.GONE
    }

    /**
     * Every dial button asks first, so a stray tap never places a call.
     */
    private fun askCall(name: String, number: String) {
        AlertDialog.Builder(this).setTitle("📞 اتصال بـ $name").setMessage(number)
            .setPositiveButton("اتصال") { _, _ -> call(number) }
            .setNegativeButton("إلغاء", null).show()
    }

    // اتصال مباشر إذا عندنا صلاحية الاتصال، وإلا فتح شاشة الطلب
    private fun call(number: String) {
        // The number passes through Phone.forSms and is then URI-encoded, so characters such as #
        // survive inside the tel: URI.
        val uri = Uri.parse("tel:" + Uri.encode(Phone.forSms(number)))
        try {
            if (hasPerm(this, android.Manifest.permission.CALL_PHONE))
                startActivity(Intent(Intent.ACTION_CALL, uri))
            else startActivity(Intent(Intent.ACTION_DIAL, uri))
        } catch (_: Exception) {
            // If the first start throws, the dialer is tried once more. A second failure is
            // swallowed, so the tap does nothing rather than crashing.
            try { startActivity(Intent(Intent.ACTION_DIAL, uri)) } catch (_: Exception) {}
        }
    }

    private fun refreshTorch() {
        // The torch button shows its "off" label only for a steady light; during a strobe only the
        // strobe button looks active.
        btnTorch.text = if (Torch.on && !Torch.strobing) "🔦 إطفاء الكشاف" else "🔦 الكشاف"
        btnStrobe.text = if (Torch.strobing) "⏹ إيقاف الوميض" else "✨ وميض SOS"
        val amber = ColorStateList.valueOf(0xFFF9A825.toInt())
        val grey = ColorStateList.valueOf(0xFF37474F.toInt())
        btnTorch.backgroundTintList = if (Torch.on && !Torch.strobing) amber else grey
        btnStrobe.backgroundTintList = if (Torch.strobing) amber else grey
    }

    private fun buildMessages() {
        // The listener is removed before rebuilding, so checking the saved choice in code does not
        // write the index back through it.
        rg.setOnCheckedChangeListener(null); rg.removeAllViews()
        // The saved index is clamped to the list, so a stored 5 with three messages selects index
        // 2.
        val msgs = Store.messages(this); val sel = Store.selectedIndex(this).coerceIn(0, msgs.size - 1)
        msgs.forEachIndexed { i, m ->
            val rb = RadioButton(this).apply {
                // RadioGroup tracks the single choice by view id, so each button gets a generated
                // unique id. The tag carries the list position that the change listener saves.
                id = View.generateViewId(); text = m; tag = i; setPadding(8, 12, 8, 12)
            }
            rg.addView(rb)
            if (i == sel) rb.isChecked = true
        }
        rg.setOnCheckedChangeListener { group, id ->
            val rb = group.findViewById<RadioButton>(id)
            (rb?.tag as? Int)?.let { Store.setSelectedIndex(this, it) }
        }
    }

    private fun refreshState() {
        activeBox.visibility = if (Store.isActive(this)) View.VISIBLE else View.GONE

        // سطر التتبع: الرابط لو انعمل، وإلا إنه لسا ما انعمل
        val sess = Store.sessUrl(this)
        // Shows the session link once one exists, otherwise a not-yet-created notice.
        tvTrack.text = (sess?.let { "📡 $it" } ?: "📡 رابط التتبع: لسا ما انعمل")

        // زر الواتساب اليدوي: يظهر لما يكون الطابور شغّال ومش تلقائي
        if (WaQueue.isRunning() && !WaQueue.auto) {
            btnWaNext.visibility = View.VISIBLE
            // A null name means every recipient has been handled, which switches the label to a
            // finished state.
            val n = WaQueue.nextName()
            btnWaNext.text = if (n == null) "واتساب: خلصت ✔" else "واتساب: إرسال للتالي ($n)"
        } else btnWaNext.visibility = View.GONE

        // مؤقت «طمّنوني»
        val dl = Checkin.deadline(this)
        // A deadline of zero or below means no timer is running.
        if (dl > 0) {
            // Counts whole minutes, rounded down and never negative: 150 000 ms left shows 2, and
            // a deadline already passed shows 0.
            val left = ((dl - System.currentTimeMillis()) / 60000).coerceAtLeast(0)
            // Locale.US keeps the clock time in Western digits whatever the device language.
            val hhmm = SimpleDateFormat("HH:mm", Locale.US).format(Date(dl))
            tvCheckin.text = "شغال — بينتهي الساعة $hhmm (باقي $left دقيقة). إذا ما مدّدت قبلها، بينبعت الإنذار."
            btnCheckin.text = "أنا بخير — مدّد"
            btnCheckinCancel.visibility = View.VISIBLE
        } else {
            tvCheckin.text = "إذا ما أكدت إنك بخير خلال ${Store.checkinMinutes(this)} دقيقة، الإنذار بينبعت لحاله. مفيد بالسفر أو الطرقات الخطرة."
            btnCheckin.text = "بدء المؤقت"
            btnCheckinCancel.visibility = View.GONE
        }

        // تنبيهات ناقص
        val w = mutableListOf<String>()
        // Each missing item is collected into one banner instead of separate warnings.
        if (Store.contacts(this).isEmpty()) w.add("ما في أرقام موثوقة")
        if (!hasPerm(this, android.Manifest.permission.SEND_SMS)) w.add("صلاحية SMS")
        // The location service is checked only once permission is granted, so at most one location
        // item appears.
        if (!Loc.has(this)) w.add("صلاحية الموقع")
        else if (!Loc.enabled(this)) w.add("خدمة الموقع (GPS) مطفية")
        if (!Settings.canDrawOverlays(this)) w.add("الظهور فوق التطبيقات")
        // Accessibility is required only when the queue mode is set to "auto".
        if (Store.waMode(this) == "auto" && !A11y.enabled(this)) w.add("خدمة واتساب التلقائي")
        // Autostart matters only when the shake or power trigger is on and the device needs it.
        if ((Store.shake(this) || Store.power(this)) && Autostart.needed() && !Autostart.done(this)) w.add("التشغيل التلقائي (${Autostart.brandName()})")
        // A blocked device hides the missing-secret item, so at most one control-panel warning
        // shows.
        if (Store.data(this).getBoolean("blocked", false)) w.add("هالجهاز محظور من لوحة التحكم (الـ SMS شغالة عادي)")
        else if (Store.devSecret(this).isEmpty()) w.add("الاتصال بلوحة التحكم (افتح النت)")

        // The banner hides when nothing is missing; tapping it opens the permissions screen.
        if (w.isEmpty()) tvWarn.visibility = View.GONE
        else {
            tvWarn.visibility = View.VISIBLE
            tvWarn.text = "⚠️ ناقص للتجهيز: " + w.joinToString("، ") + "\nاكبس هون لتكمّل."
        }
    }
}
