package com.dalbemex.najda

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/** يضغط "إرسال" تلقائياً في واتساب إذا الوضع التلقائي مفعل. */
class NajdaA11yService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (!WaQueue.auto || !WaQueue.awaiting) return
        event ?: return
        val pkg = event.packageName?.toString() ?: return
        if (!pkg.startsWith("com.whatsapp")) return
        val root = rootInActiveWindow ?: return

        findSend(root, pkg)?.let { if (click(it)) WaQueue.onSent(applicationContext) }
    }

    private fun findSend(root: AccessibilityNodeInfo, pkg: String): AccessibilityNodeInfo? {
        for (id in listOf("send", "send_btn", "conversation_send")) {
            root.findAccessibilityNodeInfosByViewId(pkg + ":id/" + id)
                .firstOrNull { it.isVisibleToUser }?.let { return it }
        }
        for (desc in listOf("", "", "")) {
            root.findAccessibilityNodeInfosByText(desc)
                .firstOrNull {
                    it.isVisibleToUser &&
                        it.contentDescription?.toString()?.trim().equals(desc, ignoreCase = true)
                }?.let { return it }
        }
        return null
    }

    private fun click(n: AccessibilityNodeInfo?): Boolean {
        var cur = n
        var depth = 0
        while (cur != null && depth < 5) {
            if (cur.isClickable) return cur.performAction(AccessibilityNodeInfo.ACTION_CLICK)
            cur = cur.parent
            depth++
        }
        return false
    }

    override fun onInterrupt() {}
}
