/*
 * Tests the app's dealings with the control panel through the Panel stub, which setUp starts fresh
 * and tearDown stops. The tests cover Remote.sync, the Net calls of a tracking session, and the
 * update notice and prompt. Tests shape the panel's answers through p.conf before calling the app.
 * They then check Store, WorkManager, notifications, dialogs and Net.lastError.
 */
package com.dalbemex.najda

import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.widget.Toast
import androidx.work.WorkManager
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.Panel

@RunWith(RobolectricTestRunner::class)
class ServerTest {
    private lateinit var p: Panel
    @Before fun setUp() { p = panel() }
    @After fun tearDown() = p.stop()

    /**
     * Remote.sync suspends, so runBlocking waits for it and passes on its Boolean result.
     */
    private fun sync() = runBlocking { Remote.sync(app) }

    /**
     * With refresh_hours 12, the unique periodic work najda_sync must repeat every 12 × 3,600,000
     * = 43,200,000 ms. The single device the panel registered must have its secret stored on the
     * phone.
     */
    @Test fun syncStoresConfigRegistersAndSchedules() {
        p.conf["flashlight"] = "false"; p.conf["refresh_hours"] = "12"
        assertTrue(sync())
        assertFalse(Store.flashlight(app))
        assertEquals("⛑️ الهلال الأحمر 115", Store.emergencyNumbers(app).last().let { "${it.icon} ${it.name} ${it.number}" })
        assertEquals(p.devices.values.single().secret, Store.devSecret(app))
        assertEquals("https://t.me/NajdaPanelBot?start=" + p.devices.values.single().code, Remote.tgLink(app))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("najda_sync").get().single()
        assertEquals(12 * 3_600_000L, work.periodicityInfo!!.repeatIntervalMillis)
    }

    /**
     * A secret the panel does not know must not fail the sync. The app registers again under a new
     * device id, and the sync still returns true.
     */
    @Test fun rejectedSecretGetsANewIdentity() {
        sync(); val first = Store.deviceId(app)
        Store.setDevSecret(app, "stale")
        assertTrue(sync())
        assertNotEquals(first, Store.deviceId(app))
        assertEquals(p.devices.getValue(Store.deviceId(app)).secret, Store.devSecret(app))
    }

    /**
     * The panel's blocked setting holds a device id. Setting it to this phone's id sets the stored
     * flag and makes ping answer "blocked". An empty value clears the flag again on the next sync.
     */
    @Test fun blockedFlagFollowsThePanel() {
        sync(); p.conf["blocked"] = Store.deviceId(app)
        sync()
        assertTrue(Store.data(app).getBoolean("blocked", false))
        assertEquals("blocked", Net.ping(app)?.optString("error"))
        p.conf["blocked"] = ""; sync()
        assertFalse(Store.data(app).getBoolean("blocked", false))
    }

    @Test fun wrongAppKeyFailsSync() {
        p.conf["app_key"] = "other"
        assertFalse(sync())
        assertEquals("app", Net.ping(app)?.optString("error"))
    }

    /**
     * startSession is given the location as well, so the session starts with one point and update
     * adds a second. That is why both points carry lat 1.5. After stop, update must fail with
     * lastError "session".
     */
    @Test fun trackingSessionReachesThePanel() {
        sync()
        val loc = Location("gps").apply { latitude = 1.5; longitude = 2.5 }
        val r = Net.startSession(app, "msg", loc, "text")!!
        Store.saveSession(app, r.getString("token"), r.getString("secret"), r.getString("url"))
        assertTrue(Net.update(app, loc))
        assertTrue(Net.uploadAudio(app, File(app.cacheDir, "a.m4a").apply { writeBytes(ByteArray(100)) }))
        assertTrue(Net.stop(app, "safe", "ok"))
        val s = p.sessions.values.single()
        assertEquals(listOf("1.5", "1.5"), s.points.map { it.getString("lat") })
        assertEquals(100, s.audio); assertEquals("safe", s.status)
        assertTrue(URL(r.getString("url")).readText().contains("\"status\": \"safe\""))
        assertFalse(Net.update(app, loc)); assertEquals("session", Net.lastError)
    }

    @Test fun sessionErrorsAreNamed() {
        // Before any sync the phone has no device secret, so the failure is named "secret". With
        // the panel stopped, the same call gives "noreply", and sync fails.
        assertNull(Net.startSession(app, "m", null, "t")); assertEquals("secret", Net.lastError)
        p.stop()
        assertNull(Net.startSession(app, "m", null, "t")); assertEquals("noreply", Net.lastError)
        assertFalse(sync())
    }

    @Test fun newerVersionNotifiesOnceAndPromptsOnce() {
        // Two syncs with the same newer version must leave a single notification. Its content
        // intent carries show_update, which opens the prompt with the version name.
        p.conf["update"] = """{"code":119,"name":"1.5.119","url":"https://x/n.apk"}"""
        sync(); sync()
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val open = shadowOf(n.contentIntent).savedIntent
        assertTrue(open.getBooleanExtra("show_update", false))
        val a = main(open)
        val d = dialog()
        assertTrue(d.texts().contains("1.5.119"))
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
        // Prompting again for the same version must not show the dialog again.
        d.dismiss(); Updater.prompt(a)
        assertFalse(dialog().isShowing)
    }

    @Test fun forcedCheckWithoutUpdateSaysUpToDate() {
        sync()
        // The second argument true forces a check, so even with no update the user gets a toast
        // saying the app is up to date.
        Updater.prompt(main(), true)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("آخر نسخة"))
    }
}
