/*
 * Turns hard shakes or rapid screen on/off bursts into a single emergency trigger while running as
 * a foreground service. onStartCommand posts the ongoing notification listing the enabled methods,
 * then apply() registers or unregisters the accelerometer listener and screen receiver to match
 * Store settings, and stops the service when neither is enabled. Each method keeps timestamps
 * pruned to a sliding window, and both go through fire(), which shares one 15-second debounce.
 * sync() starts or stops the service from outside using the same two settings.
 */
package com.dalbemex.najda

import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.IBinder
import kotlin.math.sqrt

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service that listens for the user's FAST trigger gestures:
 *  • Shake the phone hard  • Press the power button 5× rapidly
 * When triggered it hands off to Triggers.fire.
 * Runs only while at least one trigger method is enabled.
 */
class TriggerService : Service(), SensorEventListener {

    private var sm: SensorManager? = null
    /**
     * Measured in multiples of gravity, and overwritten from Store on every apply().
     */
    private var threshold = 2.7f
    private val shakes = ArrayList<Long>()
    private val screens = ArrayList<Long>()
    private var lastFire = 0L
    /**
     * These flags let apply() run on every start command without registering twice, and let
     * onDestroy() unregister only what was registered.
     */
    private var sensorOn = false
    private var rxOn = false

    override fun onBind(i: Intent?): IBinder? = null

    override fun onStartCommand(i: Intent?, f: Int, s: Int): Int {
        val parts = ArrayList<String>()
        if (Store.shake(this)) parts += "هز الموبايل"
        if (Store.power(this)) parts += "زر الطاقة 5 مرات"
        val n = NotificationCompat.Builder(this, "trigger")
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("نجدة جاهز")
            .setContentText("التفعيل السريع: ${parts.joinToString(" • ")}")
            .setOngoing(true).setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(PendingIntent.getActivity(this, 3, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
            .build()
        // The special-use type is passed only from API 34; older versions get 0.
        val type = if (Build.VERSION.SDK_INT >= 34) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
        startFg(12, n, type)
        apply()
        return START_STICKY
    }

    private fun apply() {
        threshold = Store.shakeLevel(this)
        if (Store.shake(this) && !sensorOn) {
            sm = getSystemService(Context.SENSOR_SERVICE) as SensorManager
            // sensorOn turns true only if an accelerometer exists, so on a device without one each
            // later apply() tries again.
            sm?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let { sm!!.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME); sensorOn = true }
        } else if (!Store.shake(this) && sensorOn) { sm?.unregisterListener(this); sensorOn = false }

        if (Store.power(this) && !rxOn) {
            val f = IntentFilter().apply { addAction(Intent.ACTION_SCREEN_OFF); addAction(Intent.ACTION_SCREEN_ON) }
            ContextCompat.registerReceiver(this, screenRx, f, ContextCompat.RECEIVER_NOT_EXPORTED)
            rxOn = true
        } else if (!Store.power(this) && rxOn) { try { unregisterReceiver(screenRx) } catch (_: Exception) {}; rxOn = false }

        // This runs after startFg, so the service is already in the foreground when it stops
        // itself.
        if (!Store.shake(this) && !Store.power(this)) stopSelf()   // nothing to watch
    }

    override fun onSensorChanged(e: SensorEvent) {
        val g = SensorManager.GRAVITY_EARTH
        val ax = e.values[0]; val ay = e.values[1]; val az = e.values[2]
        // A phone at rest reads about 1.0, so the default threshold of 2.7 needs roughly 2.7 g of
        // force.
        val acc = sqrt(ax * ax + ay * ay + az * az) / g
        if (acc < threshold) return
        val now = System.currentTimeMillis()
        // Readings within 250 ms of the last peak belong to the same shake. For example, hits at
        // 0, 100 and 300 ms record only 0 and 300.
        if (shakes.isEmpty() || now - shakes.last() > 250) shakes.add(now)   // count distinct shake peaks
        shakes.removeAll { now - it > 2000 }
        // Four separate peaks within 2 seconds fire the trigger, and clearing the list starts
        // counting from zero again.
        if (shakes.size >= 4) { shakes.clear(); fire("هز الموبايل") }
    }
    override fun onAccuracyChanged(s: Sensor?, acc: Int) {}

    private val screenRx = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            val now = System.currentTimeMillis()
            // Screen-off and screen-on events are counted alike, so five events in 4 seconds (such
            // as at 0, 500, 1000, 1500 and 2000 ms) fire the trigger.
            screens.add(now)
            screens.removeAll { now - it > 4000 }
            if (screens.size >= 5) { screens.clear(); fire("زر الطاقة") }
        }
    }

    private fun fire(reason: String) {
        val now = System.currentTimeMillis()
        // Both triggers share this window, and since lastFire starts at 0 the first trigger always
        // passes.
        if (now - lastFire < 15_000) return            // debounce
        lastFire = now
        Triggers.fire(this, reason)
    }

    override fun onDestroy() {
        if (sensorOn) sm?.unregisterListener(this)
        if (rxOn) try { unregisterReceiver(screenRx) } catch (_: Exception) {}
        super.onDestroy()
    }

    companion object {
        fun sync(c: Context) {
            val intent = Intent(c, TriggerService::class.java)
            try {
                // Any exception from starting or stopping is swallowed, so sync() silently does
                // nothing if the start is refused.
                if (Store.shake(c) || Store.power(c)) ContextCompat.startForegroundService(c, intent)
                else c.stopService(intent)
            } catch (_: Exception) {}
        }
    }
}
