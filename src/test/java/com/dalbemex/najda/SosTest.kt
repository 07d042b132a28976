/*
 * Tests the SOS path: the main button, CountdownActivity built from Triggers.countdownIntent, the
 * fallback, and a whole EmergencyService run. That run uses the Panel, Radio, Mic and Gps stubs.
 * setUp starts a fresh Panel, clears Radio's static log and flag and cancels any WaQueue, and
 * tearDown stops the Panel.
 */
package com.dalbemex.najda

import android.Manifest
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Panel
import stubs.Radio

@RunWith(RobolectricTestRunner::class)
class SosTest {
    private lateinit var p: Panel
    @Before fun setUp() { p = panel(); Radio.log.clear(); Radio.failing = false; WaQueue.cancel() }
    @After fun tearDown() = p.stop()

    private fun countdown(secs: Int?) =
        Robolectric.buildActivity(CountdownActivity::class.java, Triggers.countdownIntent(app, "زر", secs)).setup().get()

    @Test fun sosWithoutContactsOpensContacts() {
        val a = main()
        a.findViewById<View>(R.id.btnSos).performClick()
        assertEquals(ContactsActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    /**
     * Cancelling the countdown logs the cancel. Afterwards the fallback must start no service, so
     * cancel has to disarm it.
     */
    @Test fun cancelLogsAndDisarmsTheFallback() {
        Triggers.fire(app, "زر")
        countdown(null).findViewById<View>(R.id.btnCancel).performClick()
        assertTrue(logs().last().startsWith("❎"))
        Triggers.onFallback(app)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun countdownRunsOutThenSends() {
        val a = countdown(3)
        assertEquals("3", a.findViewById<TextView>(R.id.tvCount).text)
        // After 2 of 3 seconds nothing has started. At 3 seconds EmergencyService starts with the
        // trigger's reason, and the countdown finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(shadowOf(app).nextStartedService)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("زر", shadowOf(app).nextStartedService.getStringExtra("reason"))
        assertTrue(a.isFinishing)
    }

    @Test fun zeroSendsAtOnceButNotOverARunningAlert() {
        countdown(0)
        assertTrue(shadowOf(app).nextStartedService != null)
        // Once an alert is active, another zero countdown must close at once without starting a
        // second service.
        Store.setActive(app, true)
        assertTrue(countdown(0).isFinishing)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun alertReachesEveryoneThenSafeEndsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO)
        // A battery level of 40 on a scale of 100 must appear as 40% in every alert SMS.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
            .putExtra(BatteryManager.EXTRA_SCALE, 100))
        Store.cfg(app).edit().putString("track_interval", "10").putString("record_secs", "10").commit()
        runBlocking { Remote.sync(app) }
        // A has call=true and B has whatsapp=false. C has no phone, and D has sms=false. So the
        // alert SMS go only to A and B, and Radio's log must reach exactly 2.
        contacts(Contact(name = "A", phone = "0991", call = true), Contact(name = "B", phone = "0992", whatsapp = false),
            Contact(name = "C", phone = ""), Contact(name = "D", phone = "0993", sms = false))
        val s = Robolectric.buildService(EmergencyService::class.java, Intent().putExtra("reason", "زر")).create().startCommand(0, 1)
        // With RECORD_AUDIO and location both granted, the service runs as a location and
        // microphone foreground service.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, fgType(s.get()))
        until { Radio.log.size == 2 && logs().any { it.startsWith("✅ SMS") } }
        assertTrue(Store.isActive(app))
        val session = p.sessions.values.single()
        Radio.log.forEach {
            // Each SMS must carry the chosen message, a map link with the Gps stub's fix at six
            // decimals, the session token and the battery line.
            assertTrue(it, it.contains(Store.selectedMessage(app)) && it.contains("q=33.513800,36.276500") &&
                it.contains(session.token) && it.contains("🔋 البطارية: 40%"))
        }
        val wa = started().single()
        assertTrue(wa.data.toString().startsWith("https://api.whatsapp.com/send?phone=963991&"))
        // After the two advances, the only call intent is tel:0991, the number of the call=true
        // contact A.
        WaQueue.advance(app); WaQueue.advance(app)
        assertEquals("tel:0991", started().single { it.action == Intent.ACTION_CALL }.data.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // With track_interval and record_secs both 10, ten seconds give a second point and the
        // stub's 8000-byte recording.
        until { session.points.size == 2 && session.audio == 8000 }
        EmergencyService.safe(app)
        until { Store.sessToken(app).isEmpty() }
        s.destroy()
        assertFalse(Store.isActive(app))
        assertEquals("safe", session.status)
        // The safe message goes to A, B and D, so D's sms=false does not keep it from the
        // all-clear. C is left out because it has no phone.
        assertEquals(listOf("0991", "0992", "0993"), Radio.log.drop(2).map { it.substringBefore(':') })
        assertTrue(Radio.log.last().contains(Store.safeMsg(app)))
    }

    /**
     * With location off, the service logs a location line. It opens a screen with ask_location
     * set, so the user is asked to turn location on.
     */
    @Test fun locationOffAsksToTurnItOn() {
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        Robolectric.buildService(EmergencyService::class.java, Intent().putExtra("reason", "زر")).create().startCommand(0, 1)
        until { logs().any { it.startsWith("📍") } }
        assertTrue(started().single().getBooleanExtra("ask_location", false))
    }
}
