/*
 * Robolectric tests of the main screen: the first-run redirect to the permissions checklist, the
 * setup-warning banner, the dial buttons, the chosen message, the font-size menu and the manual
 * WhatsApp queue button. Each test builds a MainActivity and changes stored preferences,
 * permissions or queue state. Where the screen must notice a change made behind its back, the main
 * looper then runs five simulated seconds before the views or Store values are checked.
 */
package com.dalbemex.najda

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private fun warn(a: MainActivity) = a.findViewById<TextView>(R.id.tvWarn)

    /**
     * The second MainActivity, built in the same test, must start nothing. So the first launch has
     * to leave a mark that keeps the checklist from opening again.
     */
    @Test fun firstRunOpensTheChecklistOnce() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(PermissionsActivity::class.java.name, shadowOf(first).nextStartedActivity.component?.className)
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(null, shadowOf(again).nextStartedActivity)
    }

    @Test fun bannerListsWhatIsMissingUntilNothingIs() {
        val a = main()
        assertTrue(warn(a).text.contains("ما في أرقام موثوقة، صلاحية SMS، صلاحية الموقع"))
        // Each step below removes one missing item. Only after all of them does the banner have
        // nothing left to list.
        contacts(Contact(name = "A", phone = "1"))
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION)
        ShadowSettings.setCanDrawOverlays(true)
        Store.cfg(app).edit().putString("wa_mode", "manual").commit()
        // Every other requirement is met by this point, so the banner must name only the blocked
        // state. The expected text also ends with the tap hint, so the banner doubles as a link to
        // finish setup.
        Store.data(app).edit().putBoolean("blocked", true).commit()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("⚠️ ناقص للتجهيز: هالجهاز محظور من لوحة التحكم (الـ SMS شغالة عادي)\nاكبس هون لتكمّل.", warn(a).text)
        // Expecting GONE here shows that a stored dev_secret is also part of setup. It also shows
        // that an empty list hides the banner rather than showing blank text.
        Store.data(app).edit().putBoolean("blocked", false).putString("dev_secret", "s").commit()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(View.GONE, warn(a).visibility)
    }

    /**
     * B is added after A but has call=true, and it must head row 0. Row 1's second button is a
     * fixed service button. So contacts and service numbers share one grid of two-button rows, and
     * two contacts plus services fill exactly two rows.
     */
    @Test fun dialButtonsPutTheCallContactFirstInRowsOfTwo() {
        contacts(Contact(name = "A", phone = "1"), Contact(name = "B", phone = "2", call = true))
        val rows = main().findViewById<ViewGroup>(R.id.emContainer)
        assertEquals(2, rows.childCount)
        assertEquals("🆘 B", ((rows.getChildAt(0) as ViewGroup).getChildAt(0) as Button).text)
        assertEquals("🚒 الإطفاء", ((rows.getChildAt(1) as ViewGroup).getChildAt(1) as Button).text)
    }

    @Test fun choosingAMessageKeepsIt() {
        val rg = main().findViewById<RadioGroup>(R.id.rgMessages)
        // Clicking the third radio child must store index 2 and return DEFAULT_MESSAGES[2]. This
        // means the radio order follows DEFAULT_MESSAGES when nothing else is stored.
        rg.getChildAt(2).performClick()
        assertEquals(2, Store.selectedIndex(app))
        assertEquals(Store.DEFAULT_MESSAGES[2], Store.selectedMessage(app))
    }

    @Test fun fontMenuScalesEveryScreenUpToALimit() {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val before = c.get().findViewById<TextView>(R.id.tvCheckin).textSize
        // The larger size shows only after recreate(), so the scale is read when the screen is
        // built, not applied to views that already exist.
        c.get().onOptionsItemSelected(RoboMenuItem(R.id.font_up)); c.recreate()
        assertTrue(c.get().findViewById<TextView>(R.id.tvCheckin).textSize > before)
        // Seven presses in all must stop at 1.6. The press that cannot go higher shows the limit
        // toast instead of changing the scale.
        repeat(6) { c.get().onOptionsItemSelected(RoboMenuItem(R.id.font_up)) }
        assertEquals(1.6f, FontSize.scale(app))
        assertEquals("هاد أكبر حجم", ShadowToast.getTextOfLatestToast())
    }

    @Test fun manualWhatsAppQueueShowsTheNextButton() {
        val a = main()
        // The fourth argument false gives the manual mode. The next button then names the
        // following contact, B, while A's chat is the one already opened.
        WaQueue.start(app, listOf(Contact(name = "A", phone = "1"), Contact(name = "B", phone = "2")), "t", false) {}
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val next = a.findViewById<Button>(R.id.btnWaNext)
        assertEquals("واتساب: إرسال للتالي (B)", next.text)
        // The first click moves on to B and the second passes the last contact, after which the
        // queue must report it is no longer running.
        next.performClick(); next.performClick()
        assertFalse(WaQueue.isRunning())
    }
}
