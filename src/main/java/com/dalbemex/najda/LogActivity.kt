/*
 * Lists stored log entries with their timestamps, using the container, rows and confirm dialog
 * inherited from BaseListActivity. Refresh redraws the list, and clear empties the store only
 * after confirmation.
 */
package com.dalbemex.najda

import android.os.Bundle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LogActivity : BaseListActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hint.text = "كل شي صار وقت الإنذار: الرسائل اللي انبعتت أو فشلت، الموقع، التسجيل…"
        btnA.text = "↻ تحديث"; btnB.text = "🗑️ مسح السجل"
        btnA.setOnClickListener { render() }
        btnB.setOnClickListener { confirm("مسح السجل؟") { Store.clearLog(this); render() } }
        render()
    }

    private fun render() {
        container.removeAllViews()
        val fmt = SimpleDateFormat("yyyy/MM/dd  HH:mm:ss", Locale.US)
        // asReversed shows the entries in reverse of their stored order.
        val logs = Store.logs(this).asReversed()
        // An empty log shows a single placeholder row instead of nothing.
        if (logs.isEmpty()) row("السجل فاضي", "", null, null)
        logs.forEach { (ts, msg) -> row(msg, fmt.format(Date(ts)), null, null) }
    }
}
