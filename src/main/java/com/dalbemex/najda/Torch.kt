package com.dalbemex.najda

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper

// Torch — the phone's own LED, for signalling during an emergency: continuous light,
// or flashing out the SOS Morse pattern (··· −−− ···) so it reads as a distress call.
object Torch {
    /**
     * Runnables are posted to the main looper, so the strobe ticks and stopStrobe's removal all
     * run on the main thread.
     */
    private val h = Handler(Looper.getMainLooper())
    var on = false
        private set
    var strobing = false
        private set
    private var step = 0

    // S O S, in milliseconds — positive = light on, negative = light off.
    private val SOS = listOf(200, -200, 200, -200, 200, -600, 600, -200, 600, -200, 600, -600, 200, -200, 200, -200, 200, -1400)

    /**
     * Returns null when no camera reports a flash or when the camera lookup throws.
     */
    private fun camId(c: Context): String? = runCatching {
        val cm = c.getSystemService(CameraManager::class.java) ?: return null
        return cm.cameraIdList.firstOrNull { cm.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true }
    }.getOrNull()

    fun available(c: Context) = camId(c) != null

    private fun set(c: Context, v: Boolean): Boolean {
        val id = camId(c) ?: return false
        // A failed setTorchMode gives false, and toggle() then leaves `on` unchanged.
        return runCatching { c.getSystemService(CameraManager::class.java)!!.setTorchMode(id, v); true }.getOrDefault(false)
    }

    // On/off toggle. Stops any strobe first.
    fun toggle(c: Context): Boolean {
        stopStrobe(c)
        val want = !on
        if (set(c, want)) on = want
        return on
    }

    // SOS strobe until stopStrobe().
    fun startStrobe(c: Context) {
        if (strobing) return
        // The repeating runnable keeps only the application context, not the caller's.
        val app = c.applicationContext
        strobing = true
        step = 0
        val tick = object : Runnable {
            override fun run() {
                if (!strobing) return
                // The index wraps, so the pattern repeats; one full cycle is 1600 + 2800 + 2400 =
                // 6800 ms.
                val v = SOS[step % SOS.size]
                set(app, v > 0)
                step++
                h.postDelayed(this, kotlin.math.abs(v).toLong())
            }
        }
        h.post(tick)
    }

    fun stopStrobe(c: Context) {
        if (!strobing) return
        strobing = false
        // A null token drops every pending post on h, including the next tick.
        h.removeCallbacksAndMessages(null)
        set(c.applicationContext, false)
        on = false
    }
}
