package com.dalbemex.najda

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * خدمة الإنذار (إشعار دائم فيه «أنا بخير»): موقع، جلسة تتبع، SMS، واتساب، اتصال، تسجيل صوت،
 * وتحديث الموقع كل trackInterval لحد alertEnd.
 */
class EmergencyService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var alert: Job? = null
    private var rec: MediaRecorder? = null

    override fun onBind(i: Intent?): IBinder? = null

    override fun onStartCommand(i: Intent?, f: Int, s: Int): Int {
        if (i?.action == SAFE) { safe(this); return START_NOT_STICKY }
        val mic = Build.VERSION.SDK_INT >= 30 && Store.recordAudio(this) && hasPerm(this, Manifest.permission.RECORD_AUDIO)
        startFg(21, notification(), if (Build.VERSION.SDK_INT < 29) 0 else ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or
            if (mic) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0)
        val reason = i?.getStringExtra("reason")
        if (reason != null && alert == null && !Store.isActive(this)) {
            Store.setActive(this, true)
            alert = scope.launch { run(applicationContext, reason) }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        stopRecording()
        super.onDestroy()
    }

    private fun notification(): Notification {
        val safe = PendingIntent.getService(this, 22, Intent(this, EmergencyService::class.java).setAction(SAFE), PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, NajdaApp.CH_ALERT).setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("🚨 نجدة: الإنذار شغال")
            .setContentText("موقعك عم يتبعت للأرقام الموثوقة")
            .setOngoing(true).setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(PendingIntent.getActivity(this, 23, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
            .addAction(0, "✅ أنا بخير", safe).build()
    }

    private suspend fun run(c: Context, reason: String) {
        Store.log(c, "🚨 بدأ الإنذار: $reason")
        if (!Loc.enabled(c)) try {
            c.startActivity(Intent(c, MainActivity::class.java).putExtra("ask_location", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        } catch (_: Exception) {}
        val loc = Loc.current(c)
        Store.log(c, if (loc == null) "📍 الموقع مو متاح" else "📍 " + Loc.mapsLink(loc))
        val msg = Store.selectedMessage(c)
        if (Net.serverEnabled(c)) {
            val r = withContext(Dispatchers.IO) { Net.startSession(c, msg, loc, MsgBuilder.alert(c, msg, loc, null)) }
            if (r == null) Store.log(c, "❌ جلسة التتبع: " + Net.errText(Net.lastError))
            else {
                Store.saveSession(c, r.optString("token"), r.optString("secret"), r.optString("url"))
                Store.log(c, "📡 انفتحت جلسة التتبع")
            }
        }
        val text = MsgBuilder.alert(c, msg, loc, Store.sessUrl(c))
        val contacts = Store.contacts(c).filter { Phone.forSms(it.phone).isNotEmpty() }
        val sms = contacts.filter { it.sms }
        if (sms.isNotEmpty()) Store.log(c, "📩 عم يبعت SMS لـ ${sms.size}")
        sms.forEach { Sms.send(c, it.phone, text) }
        // The call waits for the WhatsApp queue, so it does not cover the chats.
        WaQueue.start(c, contacts.filter { it.whatsapp }, text, Store.waMode(c) == "auto") { call(c, contacts) }
        if (Store.recordAudio(c) && hasPerm(c, Manifest.permission.RECORD_AUDIO)) scope.launch { record(c) }
        track(c)
    }

    private fun call(c: Context, contacts: List<Contact>) {
        val ct = contacts.firstOrNull { it.call } ?: return
        if (!Store.autoCall(c)) return
        if (!hasPerm(c, Manifest.permission.CALL_PHONE)) { Store.log(c, "❌ ما في صلاحية اتصال"); return }
        try {
            c.startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(Phone.forSms(ct.phone))))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            Store.log(c, "📞 اتصال بـ ${ct.name}")
        } catch (e: Exception) { Store.log(c, "❌ ما قدرت اتصل: ${e.message}") }
    }

    private suspend fun record(c: Context) {
        val f = File(c.cacheDir, "alert_${System.currentTimeMillis()}.m4a")
        try {
            rec = (if (Build.VERSION.SDK_INT >= 31) MediaRecorder(c) else @Suppress("DEPRECATION") MediaRecorder()).apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(f.path); prepare(); start()
            }
        } catch (e: Exception) { Store.log(c, "❌ ما قدرت سجّل صوت: ${e.message}"); return }
        Store.log(c, "🎙️ عم يسجّل ${Store.recordSecs(c)} ثانية")
        delay(Store.recordSecs(c) * 1000L)
        stopRecording()
        val ok = withContext(Dispatchers.IO) { Net.uploadAudio(c, f) }
        Store.log(c, if (ok) "🎙️ انرفع التسجيل" else "⚠️ التسجيل ما انرفع، محفوظ على الموبايل")
    }

    private fun stopRecording() {
        try { rec?.stop() } catch (_: Exception) {}
        rec?.release(); rec = null
    }

    private suspend fun track(c: Context) {
        if (Store.sessToken(c).isEmpty()) return
        while (System.currentTimeMillis() < Store.alertEnd(c)) {
            delay(Store.trackInterval(c) * 1000L)
            val l = Loc.current(c) ?: continue
            if (withContext(Dispatchers.IO) { Net.update(c, l) }) continue
            Store.log(c, "⚠️ تحديث الموقع: " + Net.errText(Net.lastError))
            if (Net.lastError == "session") return
        }
        Store.log(c, "⏹️ خلص وقت التتبع")
    }

    companion object {
        const val SAFE = "com.dalbemex.najda.SAFE"

        fun start(c: Context, reason: String) {
            ContextCompat.startForegroundService(c, Intent(c, EmergencyService::class.java).putExtra("reason", reason))
        }

        /** «أنا بخير»: يوقف الإنذار والتتبع والطابور، ينهي الجلسة، ويبعت رسالة الطمأنة. */
        fun safe(c: Context) {
            val app = c.applicationContext
            WaQueue.cancel()
            app.stopService(Intent(app, EmergencyService::class.java))
            Store.setActive(app, false)
            val msg = Store.safeMsg(app)
            Store.contacts(app).forEach { Sms.send(app, it.phone, msg) }
            Store.log(app, "✅ أنا بخير — انطفى الإنذار")
            thread {
                if (Net.stop(app, "safe", msg)) Store.log(app, "📡 انتهت جلسة التتبع")
                Store.clearSession(app)
            }
        }
    }
}
