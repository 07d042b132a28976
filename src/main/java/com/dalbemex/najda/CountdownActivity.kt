package com.dalbemex.najda

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

/** عدّاد الإلغاء قبل الإنذار: إلغاء، إرسال هلق، أو إرسال لما يخلص. بيظهر فوق شاشة القفل (المنيفست). */
class CountdownActivity : BaseActivity() {
    private val h = Handler(Looper.getMainLooper())
    private var left = 0
    private var reason = ""
    private lateinit var tvCount: TextView
    private val tick = object : Runnable {
        override fun run() {
            if (left <= 0) { send(); return }
            tvCount.text = left.toString()
            vibrate(this@CountdownActivity, 100)
            left--
            h.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_countdown)
        reason = intent.getStringExtra("reason") ?: "زر التطبيق"
        if (Store.isActive(this)) {
            Toast.makeText(this, "الإنذار شغال أصلاً", Toast.LENGTH_SHORT).show(); finish(); return
        }
        left = intent.getIntExtra("seconds", Store.countdown(this))
        tvCount = findViewById(R.id.tvCount)
        findViewById<TextView>(R.id.tvReason).text = "السبب: $reason"
        findViewById<Button>(R.id.btnCancel).setOnClickListener { cancel() }
        findViewById<Button>(R.id.btnNow).setOnClickListener { send() }
        tick.run()
    }

    override fun onDestroy() { h.removeCallbacks(tick); super.onDestroy() }

    private fun cancel() {
        h.removeCallbacks(tick)
        Triggers.clearPending(this)
        Store.log(this, "❎ انلغى الإنذار من العدّاد ($reason)")
        finish()
    }

    private fun send() {
        h.removeCallbacks(tick)
        // clearPending first, so the fallback alarm of a fast trigger does not send a second time.
        Triggers.clearPending(this)
        if (!Store.isActive(this)) EmergencyService.start(this, reason)
        finish()
    }
}
