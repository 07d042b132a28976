/*
 * Robolectric tests of the settings screen. Each test builds SettingsActivity and takes the
 * SettingsFragment placed at android.R.id.content. It clicks preferences by key and checks toasts,
 * dialogs, started intents and the Panel and Radio stubs. setUp starts a fresh Panel and clears
 * Radio's static log, SIM list and failure flag, and tearDown stops the Panel.
 */
package com.dalbemex.najda

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import androidx.preference.ListPreference
import androidx.preference.Preference
import java.net.URL
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.shadows.ShadowToast
import stubs.Panel
import stubs.Radio

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var p: Panel
    @Before fun setUp() { p = panel(); Radio.log.clear(); Radio.subs.clear(); Radio.failing = false }
    @After fun tearDown() = p.stop()

    /**
     * Each call builds a new activity, so preferences filled at creation show the state at that
     * moment. This is why tests call screen() again after changing permissions or the
     * manufacturer.
     */
    private fun screen() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        .supportFragmentManager.findFragmentById(android.R.id.content) as SettingsFragment
    private fun SettingsFragment.click(key: String) = findPreference<Preference>(key)!!.performClick()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Actions that reach the panel finish later, so the toast is polled. Only its start is
     * compared, because the text can carry trailing detail.
     */
    private fun toastSays(t: String) = until { toast()?.startsWith(t) == true }
    /**
     * ShadowDialog keeps every dialog ever shown in the test. So the caller passes how many
     * appeared before, and the helper waits until one more has appeared.
     */
    private fun newDialog(shown: Int) = until { ShadowDialog.getShownDialogs().size > shown }.let { dialog() }

    @Test fun serverButtonsReportThePanel() {
        val s = screen()
        s.click("sync_now")
        toastSays("✅ تحدّثت")
        assertTrue(s.findPreference<Preference>("sync_now")!!.summary!!.startsWith("آخر تحديث: "))
        s.click("test_server")
        // The test_server dialog must open with the success line. After app_key is changed on the
        // panel, a second click must open a new dialog naming the app-key error.
        assertTrue(newDialog(0).texts().trim().startsWith("✅ السيرفر شغال"))
        p.conf["app_key"] = "other"
        s.click("test_server")
        assertTrue(newDialog(1).texts().trim().startsWith("❌ مفتاح التطبيق"))
    }

    @Test fun telegramLinkShareListTestAndUnlink() {
        val s = screen()
        s.click("tg_link")
        val link = newDialog(0).also { assertTrue(it.texts().contains("https://t.me/NajdaPanelBot?start=" + Store.pairCode(app))) }
        link.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        // The share goes through a chooser, so the shared intent sits inside EXTRA_INTENT.
        val shared = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("?start=" + Store.pairCode(app)))
        // This plays a friend opening the pair link: the panel's /tg endpoint links "Ali" to this
        // pair code, so the later test message reaches one person.
        URL(p.url + "/tg?code=" + Store.pairCode(app) + "&name=Ali").readText()
        s.click("test_tg")
        toastSays("✅ انبعتت لـ 1 شخص")
        s.click("tg_list")
        val list = newDialog(1)
        assertEquals("1 شخص مربوط", s.findPreference<Preference>("tg_list")!!.summary)
        // Tapping row 0 asks to confirm unlinking Ali. Confirming must leave the panel with no
        // links at all.
        list.listView.performItemClick(null, 0, 0); idle()
        assertTrue(dialog().texts().contains("إلغاء ربط Ali؟"))
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        toastSays("انلغى الربط ✔")
        assertEquals(0, p.links.values.sumOf { it.size })
    }

    @Test fun testSmsGoesToTheFirstSmsContact() {
        val s = screen()
        // The checks come in this order: first a contact marked for SMS, then the permission. Only
        // after both is anything sent.
        s.click("test_sms"); assertEquals("ما في رقم معلّم عليه SMS", toast())
        contacts(Contact(name = "A", phone = "0991", sms = false), Contact(name = "B", phone = "0992"))
        s.click("test_sms"); assertEquals("امنح صلاحية SMS أولاً", toast())
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        // A has sms=false, so the test SMS goes to B, the first contact marked for SMS. Its log
        // entry starts with B's number.
        s.click("test_sms"); assertEquals("انبعتت لـ B، شوف السجل للنتيجة", toast())
        assertTrue(Radio.log.single().startsWith("0992: 🧪"))
    }

    @Test fun triggerSwitchesStartAndStopTheWatcher() {
        val s = screen()
        // The same switch is clicked twice. The first click starts TriggerService and the second
        // stops it.
        s.click("trigger_shake"); idle()
        assertEquals(TriggerService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        s.click("trigger_shake"); idle()
        assertEquals(TriggerService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test fun simChoiceListsTheActiveSims() {
        // Without READ_PHONE_STATE, the SIM list cannot be read, and the summary asks for that
        // permission instead.
        assertEquals("امنح صلاحية «حالة الهاتف» لتختار الشريحة", screen().findPreference<ListPreference>("sim_sub")!!.summary)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(android.telephony.SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(4).setSimSlotIndex(1).setDisplayName("Work").setCarrierName("MTN").buildSubscriptionInfo())
        val sim = screen().findPreference<ListPreference>("sim_sub")!!
        // Sub 4 sits in slot index 1 and is listed as "2", so slots are shown counting from 1,
        // with display name and carrier. The default entry comes first with value "-1", and
        // picking "4" makes Sms.send use sub 4.
        assertArrayEquals(arrayOf("الافتراضية", "شريحة 2: Work MTN"), sim.entries.map { it.toString() }.toTypedArray())
        assertArrayEquals(arrayOf("-1", "4"), sim.entryValues.map { it.toString() }.toTypedArray())
        sim.value = "4"
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        Sms.send(app, "0991", "x")
        assertEquals(listOf(4), Radio.subs)
    }

    @Test fun autostartShowsOnBrandsThatNeedItAndPrivacyOpensThePanel() {
        // Under Robolectric's default manufacturer the autostart entry stays hidden. Only a brand
        // that needs it, here Xiaomi, shows it.
        assertTrue(!screen().findPreference<Preference>("autostart")!!.isVisible)
        ShadowBuild.setManufacturer("Xiaomi")
        val s = screen()
        assertEquals("شاومي — مهم للهز وزر الطاقة", s.findPreference<Preference>("autostart")!!.summary)
        s.click("autostart")
        assertEquals("com.miui.securitycenter", shadowOf(app).nextStartedActivity.component?.packageName)
        // Opening the brand's autostart screen also marks the step as done.
        assertTrue(Autostart.done(app))
        s.click("privacy")
        assertEquals(p.url + "/?p=privacy", shadowOf(app).nextStartedActivity.data.toString())
    }
}
