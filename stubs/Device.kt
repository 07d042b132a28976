/*
 * Stand-in for the phone that Najda runs on; Robolectric is its host here. `./start` runs it: the
 * app starts (NajdaApp, then MainActivity from the launcher), each screen is printed as text and
 * saved as a PNG, and commands from standard input, one a line, play the user and the phone
 * (`help` lists them). The phone's parts that Robolectric leaves out are plain stand-ins here: a
 * radio with two SIMs that reports every SMS as sent (Radio), a microphone (Mic), a GPS fix (Gps), the battery, a camera with a
 * flash, the quick-settings panel and the home screen. It also starts the control-panel stand-in (Panel) and points the
 * app's srv_url at it.
 */
package stubs

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Dialog
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.media.MediaRecorder
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import android.service.quicksettings.IQSService
import android.service.quicksettings.TileService
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import androidx.startup.InitializationProvider
import com.dalbemex.najda.MainActivity
import com.dalbemex.najda.R
import com.dalbemex.najda.SosTileService
import com.dalbemex.najda.SosWidget
import com.dalbemex.najda.Store
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** The radio: every SMS counts as sent, and the app hears it through its sent intents. */
@Implements(SmsManager::class)
class Radio : ShadowSmsManager() {
    @RealObject private lateinit var real: SmsManager

    /** The SIM it sends on: the one the app chose, else the phone's default, sub 1 (no telephony service to ask). */
    @Implementation
    fun getSubscriptionId(): Int = ReflectionHelpers.getField<Int>(real, "mSubId").takeIf { it != SubscriptionManager.DEFAULT_SUBSCRIPTION_ID } ?: 1

    /**
     * Unlike SmsManager, nothing is transmitted, and the service-centre argument and the delivered
     * intents are ignored. The sent intent fires at once, inside this call, with RESULT_OK, or
     * with RESULT_ERROR_NO_SERVICE while failing is set. No delivery report ever arrives.
     */
    @Implementation
    override fun sendTextMessage(to: String?, sc: String?, text: String?, sent: PendingIntent?, delivered: PendingIntent?) =
        deliver(to, listOf(text ?: ""), listOfNotNull(sent))

    /**
     * Each part's sent intent fires with the same result, so a failing multipart message reports
     * all its parts failed together. The log joins the parts into one line, so one entry stands
     * for one whole message.
     */
    @Implementation
    override fun sendMultipartTextMessage(to: String?, sc: String?, parts: ArrayList<String>?, sent: ArrayList<PendingIntent>?, delivered: ArrayList<PendingIntent>?) =
        deliver(to, parts.orEmpty(), sent.orEmpty())

    private fun deliver(to: String?, parts: List<String>, reports: List<PendingIntent>) {
        log += "$to: ${parts.joinToString("")}"; subs += getSubscriptionId()
        val app = RuntimeEnvironment.getApplication()
        reports.forEach { it.send(app, if (failing) SmsManager.RESULT_ERROR_NO_SERVICE else Activity.RESULT_OK, null) }
    }

    companion object {
        val log = mutableListOf<String>()
        /** The SIM of each SMS in log. */
        val subs = mutableListOf<Int>()
        var failing = false
    }
}

/** The microphone: a recording leaves a file of silence behind. */
@Implements(MediaRecorder::class)
class Mic : ShadowMediaRecorder() {
    @Implementation
    override fun stop() { super.stop(); File(outputPath).writeBytes(ByteArray(8000)) }
}

/** The GPS: Play services' fused location answers with this fix. */
@Implements(LocationServices::class)
class Gps {
    companion object {
        var fix: Location? = Location("gps").apply { latitude = 33.5138; longitude = 36.2765; accuracy = 12f }

        @JvmStatic @Implementation
        fun getFusedLocationProviderClient(c: Context): FusedLocationProviderClient =
            Proxy.newProxyInstance(Gps::class.java.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { _, m, _ ->
                if (m.name == "getCurrentLocation" || m.name == "getLastLocation") Tasks.forResult(fix)
                else Tasks.forException<Any>(IllegalStateException("not on this phone"))
            } as FusedLocationProviderClient
    }
}

/** The quick-settings panel with the tile on it: starting the tile's activity is the panel's job. */
fun qsTile(): SosTileService = Robolectric.buildService(SosTileService::class.java).create().get().also {
    // Only startActivity does something, and it sends the PendingIntent straight away. Every other
    // call the tile makes to its host returns false or null and reaches no panel, so label or
    // state updates are never shown anywhere.
    ReflectionHelpers.setField(it, "mService", Proxy.newProxyInstance(IQSService::class.java.classLoader, arrayOf(IQSService::class.java)) { _, m, a ->
        if (m.name == "startActivity") (a[1] as PendingIntent).send(); if (m.returnType == Boolean::class.javaPrimitiveType) false else null
    })
}

/** The home screen: the widget placed, drawn, and its button pressed. */
fun pressWidget(app: Application) {
    val awm = AppWidgetManager.getInstance(app); val id = 1
    shadowOf(awm).bindAppWidgetId(id, ComponentName(app, SosWidget::class.java))
    SosWidget().onUpdate(app, awm, intArrayOf(id))
    shadowOf(awm).getViewFor(id).findViewById<View>(R.id.widgetBtn).performClick()
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [Radio::class, Mic::class, Gps::class], instrumentedPackages = ["com.google.android.gms.location"], qualifiers = "ar-w400dp-h2400dp")
class Device {
    private lateinit var app: Application
    private val stack = mutableListOf<ActivityController<out Activity>>()
    private val services = mutableMapOf<Class<*>, ServiceController<out Service>>()
    private var toasts = 0; private var texts = 0
    private val seen = java.util.Collections.newSetFromMap(java.util.IdentityHashMap<Any, Boolean>())
    private var shots = 0
    private var last = listOf<String>(); private var whole = false
    private var panelUrl = ""; private var pairCode = ""

    @Test fun run() {
        app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.dalbemex.najda.androidx-startup")
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 76)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0))
        val cam = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(cam).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", cam)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setDisplayName("SIM 1").setCarrierName("Syriatel").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setDisplayName("SIM 2").setCarrierName("MTN").buildSubscriptionInfo())
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val panel = Panel(System.getenv("PANEL_PORT")?.toInt() ?: 0, true, File(System.getenv("PANEL_SETTINGS") ?: "stubs/panel.properties"))
        panelUrl = panel.url
        Store.data(app).edit().putString("srv_url", panel.url).commit()
        println("📱 control-panel stand-in: ${panel.url}/index.php")
        command("app")
        settle(); show()
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> "); System.out.flush()
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty() || line.startsWith("#")) continue
            println(line)
            if (line == "quit") break
            try { command(line); settle() } catch (e: Exception) { println("💥 $e") }
            show()
        }
        panel.stop()
    }

    private fun top() = stack.last().get()
    /** The dialog showing over the top activity. */
    private fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && owner(it.context) == stack.lastOrNull()?.get() }
    private fun owner(c: Context?): Context? = if (c is Activity || c !is ContextWrapper) c else owner(c.baseContext)
    private fun screen(): View = dialog()?.window?.decorView ?: stack.lastOrNull()?.get()?.findViewById(android.R.id.content)
        ?: throw IllegalStateException("on the home screen")

    private fun command(line: String) {
        val (cmd, arg) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        when (cmd) {
            "app" -> open(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            "tap" -> tap(arg)
            "type" -> { val (n, t) = arg.split(' ', limit = 2); fields(screen())[n.toInt() - 1].setText(t.replace("\\n", "\n")) }
            "menu" -> {
                val menu = PopupMenu(top(), screen()).menu
                top().onCreateOptionsMenu(menu)
                val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title.toString().contains(arg) }
                top().onOptionsItemSelected(item)
            }
            "back" -> dialog()?.dismiss() ?: stack.lastOrNull()?.get()?.onBackPressed()
            "wait" -> repeat(arg.toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); step(); Thread.sleep(1000) }
            "allow" -> {
                val req = shadowOf(top()).lastRequestedPermission ?: return println("nothing asked")
                shadowOf(app).grantPermissions(*req.requestedPermissions)
                top().onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                    IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            }
            "system" -> system(arg)
            "notes" -> shadowOf(nm()).allNotifications.forEachIndexed { i, n ->
                println("🔔 ${i + 1}. ${n.extras.getCharSequence("android.title")} — ${n.extras.getCharSequence("android.text")} " +
                    n.actions.orEmpty().joinToString(" ") { "[${it.title}]" })
            }
            "note" -> {
                val words = arg.split(' ', limit = 2)
                val n = shadowOf(nm()).allNotifications[words[0].toInt() - 1]
                (if (words.size > 1) n.actions.first { it.title.contains(words[1]) }.actionIntent else n.contentIntent).send()
            }
            "alarm" -> {
                val (am, next) = alarms().mapNotNull { a -> a.peekNextScheduledAlarm()?.let { a to it } }
                    .minByOrNull { it.second.triggerAtTime } ?: return println("no alarm set")
                println("⏰ ${shadowOf(next.operation).savedIntent.action}")
                am.fireAlarm(next)
            }
            "reboot" -> {
                alarms().forEach { while (it.nextScheduledAlarm != null) Unit }
                app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
            }
            "shake" -> repeat(4) {
                val sm = app.getSystemService(SensorManager::class.java)
                shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(floatArrayOf(30f, 30f, 9.8f)).build())
                Thread.sleep(300)
            }
            "power" -> repeat(5) { app.sendBroadcast(Intent(if (it % 2 == 0) Intent.ACTION_SCREEN_OFF else Intent.ACTION_SCREEN_ON)) }
            "tile" -> {
                val tile = qsTile()
                tile.onStartListening(); println("▦ ${tile.qsTile?.label}"); tile.onClick()
            }
            "widget" -> pressWidget(app)
            "shot" -> shot(arg.ifEmpty { "target/screen-${++shots}.png" })
            "gps" -> Gps.fix = if (arg == "none") null else Location("gps").apply {
                val (la, lo) = arg.split(','); latitude = la.toDouble(); longitude = lo.toDouble(); accuracy = 10f
            }
            "look" -> whole = true
            "browse" -> println(java.net.URL(arg).readText())
            "friend" -> println(java.net.URL("$panelUrl/tg?code=$pairCode&name=" + java.net.URLEncoder.encode(arg, "UTF-8")).readText())
            "help" -> println(HELP)
            else -> println("? $cmd — help")
        }
    }

    private fun system(arg: String) {
        val (what, on) = arg.split(' ').let { it[0] to (it.getOrElse(1) { "on" } == "on") }
        when (what) {
            "overlay" -> ShadowSettings.setCanDrawOverlays(on)
            "a11y" -> Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                if (on) "${app.packageName}/com.dalbemex.najda.NajdaA11yService" else "")
            "location" -> shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(on)
            "sms" -> Radio.failing = !on
            else -> println("? system overlay|a11y|location|sms on|off")
        }
    }

    /** Robolectric keeps alarms per context; the phone has one alarm service. */
    private fun alarms() = (listOf<Context>(app) + stack.map { it.get() } + services.values.map { it.get() })
        .map { shadowOf(it.getSystemService(AlarmManager::class.java)) }.distinct()

    private fun nm() = app.getSystemService(NotificationManager::class.java)

    /** "tap <text>" taps the first view showing the text, "tap <text> @n" the n-th. */
    private fun tap(arg: String) {
        val text = arg.substringBeforeLast(" @").trim(); val n = arg.substringAfterLast(" @", "1").toIntOrNull() ?: 1
        val v = all(screen()).filter { it.isShown && label(it)?.contains(text) == true }.getOrNull(n - 1) ?: return println("no \"$text\" here")
        var x: View = v
        while (!x.isClickable) {
            val p = x.parent as? View ?: break
            if (p is AbsListView) return run { p.performItemClick(x, p.getPositionForView(x), 0) }
            x = p
        }
        x.performClick()
    }

    private fun label(v: View): String? = when (v) {
        is TextView -> v.text.toString()
        else -> v.contentDescription?.toString()
    }

    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    private fun fields(v: View) = all(v).filterIsInstance<EditText>().filter { it.isShown }

    /** Runs what is due on the main thread and plays the system's part: activities, services. */
    private fun settle() { repeat(15) { shadowOf(Looper.getMainLooper()).idle(); step(); Thread.sleep(40) } }

    private fun step() {
        while (true) {
            val i = shadowOf(app).nextStartedActivity ?: break
            if (i.component?.packageName == app.packageName) open(i) else outside(i)
        }
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            val cls = Class.forName(i.component!!.className)
            val sc = services.getOrPut(cls) { Robolectric.buildService(cls.asSubclass(Service::class.java), i).create() }
            sc.withIntent(i).startCommand(0, 1)
        }
        while (true) { val i = shadowOf(app).nextStoppedService ?: break; services.remove(Class.forName(i.component!!.className))?.destroy() }
        services.entries.removeIf { (_, sc) -> shadowOf(sc.get()).isStoppedBySelf.also { if (it) sc.destroy() } }
        var changed = false
        stack.toList().forEach { c -> if (c.get().isFinishing) { c.pause().stop().destroy(); stack.remove(c); changed = true } }
        if (changed && stack.isNotEmpty()) stack.last().restart().resume()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun open(i: Intent) {
        val cls = Class.forName(i.component!!.className).asSubclass(Activity::class.java)
        val old = stack.lastOrNull { it.get().javaClass == cls }
        val reuse = i.flags and (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 ||
            (old != null && old == stack.lastOrNull() && cls == MainActivity::class.java)
        if (old != null && reuse) {
            if (old != stack.last()) { stack.last().pause().stop(); stack.remove(old); stack.add(old); old.restart() } else old.pause()
            old.newIntent(i).resume()
            return
        }
        stack.lastOrNull()?.pause()?.stop()
        stack += Robolectric.buildActivity(cls, i).setup()
    }

    private fun outside(i: Intent) {
        val inner = i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        val what = inner ?: i
        remember(what.getStringExtra(Intent.EXTRA_TEXT))
        println("↗ ${what.action ?: what.component?.className} ${what.data ?: ""} ${what.getStringExtra(Intent.EXTRA_TEXT) ?: ""}".trimEnd())
    }

    private fun show() {
        val out = mutableListOf(if (stack.isEmpty()) "══ 🏠 home screen (app: open Najda) ══" else "══ ${top().title} (${top().javaClass.simpleName}) ══")
        val d = dialog()
        if (d != null) { out += "── ${shadowOf(d).title ?: ""}"; dump(d.window!!.decorView, out); out += "──" }
        else if (stack.isNotEmpty()) dump(top().findViewById(android.R.id.content), out)
        // The same screen again: only what changed ("look" prints it whole).
        if (!whole && out.first() == last.firstOrNull() && out.any { it.startsWith("── ") } == last.any { it.startsWith("── ") }) {
            val gone = last - out.toSet(); val came = out - last.toSet()
            if (gone.size + came.size > out.size / 2 || (gone.isEmpty() && came.isEmpty() && out != last)) { whole = true; return show() }
            println(out.first() + if (gone.isEmpty() && came.isEmpty()) " (no change)" else "")
            gone.forEach { println("- $it") }; came.forEach { println("+ $it") }
        } else println(out.joinToString("\n"))
        last = out; whole = false
        out.forEach { remember(it) }
        ShadowToast.shownToastCount().let { n -> if (n > toasts) println("💬 ${ShadowToast.getTextOfLatestToast()}"); toasts = n }
        shadowOf(nm()).allNotifications.filter { seen.add(it) }.forEach { println("🔔 ${it.extras.getCharSequence("android.title")}") }
        Radio.log.indices.drop(texts).forEach { println("📩 SMS (sub ${Radio.subs[it]}) → ${Radio.log[it]}") }; texts = Radio.log.size
        shot("target/screen.png")
    }

    /** A Telegram pair link that the phone showed or shared, for "friend". */
    private fun remember(text: String?) { Regex("t\\.me/\\S+\\?start=(\\w+)").find(text ?: "")?.let { pairCode = it.groupValues[1] } }

    private fun dump(v: View, out: MutableList<String>) {
        if (!v.isShown) return
        var n = 0
        all(v).filter { it.isShown }.forEach {
            when (it) {
                is EditText -> out += "✎${++n} «${it.text}» ${it.hint ?: ""}".trimEnd()
                is CompoundButton -> out += (if (it.isChecked) "☑ " else "☐ ") + it.text
                is Button -> out += "[${it.text}]"
                is TextView -> if (it.text.isNotBlank()) out += it.text.toString()
            }
        }
    }

    private fun shot(path: String) {
        try {
            val v = stack.lastOrNull()?.get()?.window?.decorView ?: return
            val b = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            val c = Canvas(b); v.draw(c)
            dialog()?.window?.decorView?.let { d -> c.translate((v.width - d.width) / 2f, 200f); d.draw(c) }
            File(path).outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (e: Throwable) { println("(no PNG: $e)") }
    }

    companion object {
        const val HELP = """app                open Najda from the launcher
tap <text> [@n]    tap what shows this text (button, row, setting, dialog button); @n: the n-th such
type <n> <text>    write into the n-th text field shown (✎n)
menu <title>       the ⋮ menu: تكبير / تصغير / التحقق
back               back button (closes a dialog first)
wait <seconds>     let time pass
allow              allow the permissions the screen asked for
system <overlay|a11y|location|sms> on|off   the phone's settings (sms off: the radio fails)
notes | note <n> [action text]   list notifications / open one or press its action
alarm              let the next alarm go off now
reboot             the phone restarts (alarms are lost, boot broadcast)
shake | power      shake hard / press the power button 5 times
tile | widget      press the quick-settings tile / the home-screen widget
gps <lat,lng>|none the GPS fix
friend <name>      someone opens the Telegram pair link the phone last showed or shared and presses Start
browse <url>       open a link in the browser (the panel's track page, a Telegram pair link)
look               print the whole screen (otherwise a screen seen before shows only its changes)
shot [file.png]    save the screen (also saved after each step as target/screen.png)
quit"""
    }
}
