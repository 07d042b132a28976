package com.dalbemex.najda

import android.os.Bundle
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

class ContactsActivity : BaseListActivity() {
    private var list = mutableListOf<Contact>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hint.text = "الأرقام اللي بتوصلها رسالة الإنذار. اختار لكل رقم: SMS، واتساب، أو اتصال تلقائي (أول رقم معلّم عليه اتصال)."
        btnA.text = "➕ رقم جديد"; btnB.text = "تم ✔"
        btnA.setOnClickListener { edit(-1) }
        btnB.setOnClickListener { finish() }
        render()
    }

    private fun render() {
        list = Store.contacts(this)
        container.removeAllViews()
        if (list.isEmpty()) row("ما في أرقام لسا", "", null, null)
        list.forEachIndexed { i, ct ->
            val flags = listOfNotNull("📩 SMS".takeIf { ct.sms }, "💬 واتساب".takeIf { ct.whatsapp }, "📞 اتصال".takeIf { ct.call })
            row(
                title = ct.name.ifEmpty { ct.phone },
                sub = ct.phone + if (flags.isEmpty()) "" else "  •  " + flags.joinToString(" "),
                onClick = { edit(i) },
                onDel = { confirm("حذف ${ct.name.ifEmpty { ct.phone }}؟") { list.removeAt(i); Store.saveContacts(this, list); render() } },
                onStar = { edit(i) }
            )
        }
    }

    /** -1 = رقم جديد. رقم بلا أرقام ما بينحفظ. */
    private fun edit(index: Int) {
        val v = layoutInflater.inflate(R.layout.dialog_contact, null)
        val name = v.findViewById<EditText>(R.id.etName); val phone = v.findViewById<EditText>(R.id.etPhone)
        val sms = v.findViewById<CheckBox>(R.id.cbSms); val wa = v.findViewById<CheckBox>(R.id.cbWa)
        val call = v.findViewById<CheckBox>(R.id.cbCall)
        list.getOrNull(index)?.let {
            name.setText(it.name); phone.setText(it.phone)
            sms.isChecked = it.sms; wa.isChecked = it.whatsapp; call.isChecked = it.call
        }
        AlertDialog.Builder(this)
            .setTitle(if (index < 0) "رقم جديد" else "تعديل الرقم")
            .setView(v)
            .setPositiveButton("حفظ") { _, _ ->
                val p = phone.text.toString().trim()
                if (Phone.forSms(p).isEmpty()) {
                    Toast.makeText(this, "لازم تكتب رقم الموبايل", Toast.LENGTH_LONG).show(); return@setPositiveButton
                }
                val n = name.text.toString().trim()
                if (index < 0) list.add(Contact(name = n, phone = p, sms = sms.isChecked, whatsapp = wa.isChecked, call = call.isChecked))
                else list[index].apply { this.name = n; this.phone = p; this.sms = sms.isChecked; whatsapp = wa.isChecked; this.call = call.isChecked }
                Store.saveContacts(this, list); render()
            }
            .setNegativeButton("إلغاء", null).show()
    }
}
