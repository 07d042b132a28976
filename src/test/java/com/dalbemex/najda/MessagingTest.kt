/*
 * Tests SMS sending and the WhatsApp queue against the Radio stub, which reports each SMS at once
 * as sent or, while Radio.failing is set, as failed. Radio's log and flag and WaQueue are static
 * and outlive a test, so setUp clears them and cancels any queue left running.
 */
package com.dalbemex.najda

import android.Manifest
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Radio

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    @Before fun setUp() { Radio.log.clear(); Radio.failing = false; WaQueue.cancel() }

    /**
     * Moves simulated time on the main looper, so retry and timeout timers fire without real
     * waiting.
     */
    private fun after(secs: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secs))
    /**
     * Reads the phone query parameter of each started activity that has one, which gives the
     * WhatsApp chats opened since the last read.
     */
    private fun chats() = started().mapNotNull { it.data?.getQueryParameter("phone") }

    @Test fun smsNeedsThePermissionAndLogsDelivery() {
        Sms.send(app, "0991", "x")
        assertEquals(listOf("❌ صلاحية SMS غير ممنوحة"), logs())
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        Sms.send(app, "0991", "x"); idle()
        assertEquals("✅ SMS انبعتت إلى 0991", logs().last())
    }

    @Test fun failedSmsIsTriedThreeTimesInAll() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        Radio.failing = true
        Sms.send(app, "0991", "x"); idle()
        // These checks pin the retry delays. The second attempt comes more than 7 but at most 8
        // seconds after the first, and the third within the next 16 seconds. Nothing follows in
        // the next 60, and the log ends with the give-up line after the third failure.
        after(7); assertEquals(1, Radio.log.size)
        after(1); assertEquals(2, Radio.log.size)
        after(16); assertEquals(3, Radio.log.size)
        after(60); assertEquals(3, Radio.log.size)
        assertEquals(listOf("⚠️ فشل SMS إلى 0991 (محاولة 1)", "⚠️ فشل SMS إلى 0991 (محاولة 2)",
            "⚠️ فشل SMS إلى 0991 (محاولة 3)", "❌ توقفت المحاولات إلى 0991"), logs())
    }

    @Test fun aLongSmsFailingInEveryPartIsRetriedOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        Radio.failing = true
        // Sixty repeats make a 300-character message, which goes out as several parts. Radio logs
        // the parts as one entry, so two entries after 8 seconds mean the failing parts together
        // cost one retry, not one per part.
        Sms.send(app, "0991", "نجدة ".repeat(60)); idle()
        after(8)
        assertEquals(2, Radio.log.size)
    }

    @Test fun autoQueuePressesSendAndMovesOnOrSkips() {
        // Listing NajdaA11yService as enabled lets the auto mode (last start argument true) press
        // send by itself.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${NajdaA11yService::class.java.name}")
        var done = false
        WaQueue.start(app, listOf(Contact(name = "A", phone = "0991"), Contact(name = "B", phone = "0992")), "نص", true) { done = true }
        // The leading 0 is replaced by 963, so "0991" opens the chat for 963991.
        assertEquals(listOf("963991"), chats())
        val send = AccessibilityNodeInfo().apply { isVisibleToUser = true; isClickable = true }
        val root = object : AccessibilityNodeInfo() {
            // The fake window offers a send button only under that view id, so finding it by id is
            // enough for the service to click it.
            override fun findAccessibilityNodeInfosByViewId(id: String) = if (id == "com.whatsapp:id/send") listOf(send) else emptyList()
            override fun findAccessibilityNodeInfosByText(t: String) = emptyList<AccessibilityNodeInfo>()
        }
        val a11y = Robolectric.buildService(NajdaA11yService::class.java).create().get()
        shadowOf(a11y).setRootInActiveWindow(root)
        a11y.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).apply { packageName = "com.whatsapp" })
        assertEquals("✅ واتساب انبعت إلى A", logs().last())
        // No chat opens in the first second after A is sent, and B's opens in the second. B's
        // window never sends an event, so 15 seconds later B is skipped and the completion
        // callback runs.
        after(1); assertEquals(emptyList<String>(), chats())
        after(1); assertEquals(listOf("963992"), chats())
        after(15)
        assertEquals("⏭️ ما قدرت أبعت واتساب إلى B", logs().last())
        assertTrue(done)
    }
}
