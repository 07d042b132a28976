package com.dalbemex.najda

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CheckinTest {
    private val am get() = alarms(app)
    private fun alarms(c: android.content.Context) = shadowOf(c.getSystemService(AlarmManager::class.java))
    private fun actions(m: org.robolectric.shadows.ShadowAlarmManager = am) = m.scheduledAlarms.map { shadowOf(it.operation).savedIntent.action }
    private fun fire(action: String) { am.fireAlarm(am.scheduledAlarms.first { shadowOf(it.operation).savedIntent.action == action }); idle() }
    private fun warning() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(88)

    @Test fun timerWarnsExtendsThenFiresTheFallbackAlert() {
        val a = main()
        a.findViewById<Button>(R.id.btnCheckin).performClick()
        assertEquals("أنا بخير — مدّد", a.findViewById<Button>(R.id.btnCheckin).text)
        assertEquals(setOf(Checkin.FIRE, Checkin.WARN), actions(alarms(a)).toSet())
        Checkin.start(app, 60)
        fire(Checkin.WARN)
        val before = Checkin.deadline(app)
        Thread.sleep(5)
        warning().actions.first { it.title == "تمديد" }.actionIntent.send(); idle()
        assertTrue(Checkin.deadline(app) > before)
        assertEquals(null, warning())
        fire(Checkin.FIRE)
        assertEquals(0L, Checkin.deadline(app))
        assertEquals("مؤقت طمّنوني", Store.data(app).getString("trigger_reason", ""))
        assertTrue(logs().last().startsWith("⏰ انتهى"))
        app.sendBroadcast(Intent(app, CheckinReceiver::class.java).setAction(Triggers.FALLBACK)); idle()
        assertEquals("مؤقت طمّنوني (تلقائي)", shadowOf(app).nextStartedService.getStringExtra("reason"))
        app.sendBroadcast(Intent(app, CheckinReceiver::class.java).setAction(Checkin.FIRE)); idle()
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test fun cancelFromTheWarningClearsEverything() {
        Checkin.start(app, 30)
        fire(Checkin.WARN)
        warning().actions.first { it.title.startsWith("أنا بخير") }.actionIntent.send(); idle()
        assertEquals(0L, Checkin.deadline(app))
        assertEquals(emptyList<String>(), actions())
        assertEquals(null, warning())
        assertEquals("✅ انلغى مؤقت طمّنوني", logs().last())
    }

    @Test fun aShortTimerHasNoWarning() {
        Checkin.start(app, 6)
        assertEquals(listOf(Checkin.FIRE), actions())
    }

    @Test fun rebootRestoresTheAlarmsAndFiresAMissedOneSoon() {
        Checkin.start(app, 60)
        val dl = Checkin.deadline(app)
        while (am.nextScheduledAlarm != null) Unit
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName)); idle()
        assertEquals(dl, am.scheduledAlarms.first { shadowOf(it.operation).savedIntent.action == Checkin.FIRE }.triggerAtTime)
        while (am.nextScheduledAlarm != null) Unit
        Store.data(app).edit().putLong("checkin_deadline", System.currentTimeMillis() - 1000).commit()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName)); idle()
        val at = am.scheduledAlarms.single().triggerAtTime - System.currentTimeMillis()
        assertTrue(at in 50_000..60_000)
    }
}
