package com.dalbemex.najda

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ListScreensTest {
    private inline fun <reified T : BaseListActivity> open() = Robolectric.buildActivity(T::class.java).setup().get()
    private fun BaseListActivity.row(i: Int) = container.getChildAt(i)
    private fun yes() { dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }

    private fun fill(name: String, phone: String, vararg toggle: Int) {
        val d = dialog()
        d.findViewById<EditText>(R.id.etName)!!.setText(name)
        d.findViewById<EditText>(R.id.etPhone)!!.setText(phone)
        toggle.forEach { d.findViewById<CheckBox>(it)!!.performClick() }
        yes()
    }

    @Test fun contactsAddEditDelete() {
        val a = open<ContactsActivity>()
        a.btnA.performClick(); fill("سارة", "0991", R.id.cbCall)
        a.btnA.performClick(); fill("باسل", "0992", R.id.cbWa)
        assertEquals(listOf("سارة 0991 true true true", "باسل 0992 true false false"),
            Store.contacts(app).map { "${it.name} ${it.phone} ${it.sms} ${it.whatsapp} ${it.call}" })
        a.row(1).performClick(); fill("باسل", "0993")
        a.row(0).findViewById<View>(R.id.btnDel).performClick(); yes()
        assertEquals(listOf("باسل 0993"), Store.contacts(app).map { "${it.name} ${it.phone}" })
        assertTrue(texts(a.container).contains("0993  •  📩 SMS"))
    }

    @Test fun contactWithoutAPhoneIsNotSaved() {
        open<ContactsActivity>().btnA.performClick(); fill("سارة", " - ")
        assertTrue(Store.contacts(app).isEmpty())
        assertEquals("لازم تكتب رقم الموبايل", ShadowToast.getTextOfLatestToast())
    }

    @Test fun messagesAddChooseDeleteReset() {
        val a = open<MessagesActivity>()
        a.btnA.performClick()
        edits(dialog().window!!.decorView).single().setText(" مصعد ")
        yes()
        a.row(5).performClick()
        assertEquals("مصعد", Store.selectedMessage(app))
        a.row(0).findViewById<View>(R.id.btnDel).performClick(); yes()
        assertEquals(5, Store.messages(app).size)
        assertEquals("مصعد", Store.selectedMessage(app))
        a.btnB.performClick(); yes()
        assertEquals(Store.DEFAULT_MESSAGES, Store.messages(app))
    }

    private fun edits(v: View): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { edits(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test fun logShowsNewestFirstAndClears() {
        Store.log(app, "أول"); Store.log(app, "تاني")
        val a = open<LogActivity>()
        assertTrue(texts(a.row(0)).startsWith("تاني"))
        a.btnB.performClick(); yes()
        assertTrue(texts(a.row(0)).startsWith("السجل فاضي"))
        assertTrue(Store.logs(app).isEmpty())
    }

    @Test fun checklistRowsFixWhatIsMissing() {
        val a = open<PermissionsActivity>()
        assertTrue(texts(a.row(1)).startsWith("❌ 📩 إرسال SMS"))
        a.row(1).performClick()
        val req = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.SEND_SMS), req.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(texts(a.row(1)).startsWith("✅"))
        a.row(0).performClick()
        assertEquals(ContactsActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        a.btnA.performClick()
        assertTrue(shadowOf(a).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.CALL_PHONE))
    }
}
