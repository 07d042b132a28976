/*
 * Tests the ways an alert can start: the shake and power-button watchers in TriggerService, the
 * quick-settings tile, the home widget, and the Torch. A fired trigger shows up twice: as the
 * reason saved under trigger_reason, and as the started activity's reason extra. Torch state is
 * static, so setUp turns any strobe or light off and allows overlays first.
 */
package com.dalbemex.najda

import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSettings
import stubs.pressWidget
import stubs.qsTile

@RunWith(RobolectricTestRunner::class)
class TriggersTest {
    @Before fun setUp() {
        ShadowSettings.setCanDrawOverlays(true)
        if (Torch.strobing) Torch.stopStrobe(app)
        if (Torch.on) Torch.toggle(app)
    }

    /**
     * Reads and then removes the saved reason, so each check sees only triggers since the one
     * before.
     */
    private fun pending() = Store.data(app).getString("trigger_reason", null).also {
        Store.data(app).edit().remove("trigger_reason").commit()
    }
    private fun opened() = shadowOf(app).nextStartedActivity

    /**
     * The switches are written before the service starts, so it reads them when it starts.
     */
    private fun triggers(shake: Boolean, power: Boolean) = Store.cfg(app).edit()
        .putBoolean("trigger_shake", shake).putBoolean("trigger_power", power).commit()
        .let { Robolectric.buildService(TriggerService::class.java).create().startCommand(0, 1) }

    @Test fun fourHardShakesFireOnceAndLightOnesNever() {
        val sm = app.getSystemService(SensorManager::class.java)
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        triggers(shake = true, power = false)
        // Real sleep, not looper time, keeps the four events 260 ms apart.
        fun shake(g: Float) = repeat(4) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(floatArrayOf(g, g, 9.8f)).build())
            Thread.sleep(260)
        }
        // The sent vectors have lengths √(15²+15²+9.8²) ≈ 23.4 and √(30²+30²+9.8²) ≈ 43.5 m/s².
        // The first set must not fire and the second must.
        shake(15f)
        assertEquals(null, pending())
        shake(30f)
        assertEquals("هز الموبايل", pending())
        assertEquals("هز الموبايل", opened().getStringExtra("reason"))
    }

    @Test fun fivePowerPressesFireThenRestForFifteenSeconds() {
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, fgType(triggers(shake = false, power = true).get()))
        // Screen off and on alternate, starting with off, so each broadcast counts as one press.
        fun press(n: Int) = repeat(n) { app.sendBroadcast(Intent(if (it % 2 == 0) Intent.ACTION_SCREEN_OFF else Intent.ACTION_SCREEN_ON)); idle() }
        press(4)
        assertEquals(null, pending())
        press(1)
        assertEquals("زر الطاقة", pending())
        // Five more presses straight after a trigger fire nothing, because the watcher rests for a
        // while after firing.
        press(5)
        assertEquals(null, pending())
    }

    @Test fun serviceStopsWithNothingToWatch() {
        val s = triggers(shake = false, power = false)
        // With both switches off, the service has nothing to watch and stops itself.
        assertTrue(shadowOf(s.get()).isStoppedBySelf)
    }

    @Test fun tileAndWidgetOpenTheCountdown() {
        val tile = qsTile()
        tile.onStartListening()
        assertEquals("نجدة SOS", tile.qsTile.label)
        tile.onClick(); idle()
        assertEquals("الإعدادات السريعة", opened().getStringExtra("reason"))
        Store.setActive(app, true)
        // While an alert is active, the tile opens MainActivity instead of a new countdown.
        tile.onClick(); idle()
        assertEquals(MainActivity::class.java.name, opened().component?.className)

        pressWidget(app)
        assertEquals("ويدجت", opened().getStringExtra("reason"))
    }

    @Test fun torchLightsAndStrobesSos() {
        val cm = app.getSystemService(CameraManager::class.java)
        // No camera with a flash is registered yet, so the torch must report unavailable.
        assertFalse(Torch.available(app))
        val cam = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(cam).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(cm).addCamera("0", cam)
        assertTrue(Torch.toggle(app))
        assertTrue(shadowOf(cm).getTorchMode("0"))
        Torch.startStrobe(app)
        val seen = mutableListOf<Boolean>()
        // The torch is sampled every 200 ms, six times. The expected on/off sequence pins the
        // strobe's timing.
        repeat(6) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); seen += shadowOf(cm).getTorchMode("0") }
        assertEquals(listOf(false, true, false, true, false, false), seen)
        Torch.stopStrobe(app)
        assertFalse(Torch.on || shadowOf(cm).getTorchMode("0"))
    }
}
