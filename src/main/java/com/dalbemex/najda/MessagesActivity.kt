/*
 * Lets the user add, edit, delete and pick the default alert message. Every change writes the
 * whole list back through Store, then render rebuilds all rows and reloads the list from Store.
 * Row callbacks capture row indexes, which stay valid because each change is followed by a fresh
 * render.
 */
package com.dalbemex.najda

import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

class MessagesActivity : BaseListActivity() {
    /**
     * Indexes used by edit and delete refer to this list as it was last rendered.
     */
    private var list = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hint.text = "اكبس على رسالة لتصير هي الافتراضية. الموقع والبطارية ورابط التتبع بينضافوا تلقائياً تحت النص."
        btnA.text = "➕ رسالة جديدة"; btnB.text = "↺ الافتراضيات"
        btnA.setOnClickListener { edit(-1) }
        btnB.setOnClickListener { confirm("ترجيع الرسائل الافتراضية؟") {
            // Resetting also selects the first default message, so the selection cannot point past
            // the new list.
            Store.saveMessages(this, Store.DEFAULT_MESSAGES); Store.setSelectedIndex(this, 0); render()
        }}
        render()
    }

    private fun render() {
        list = Store.messages(this)
        val selected = Store.selectedIndex(this)
        container.removeAllViews()
        list.forEachIndexed { i, msg ->
            row(
                title = msg,
                sub = if (i == selected) "⭐ الرسالة المختارة" else "",
                onClick = { edit(i) },
                onDel = if (list.size > 1) ({
                    confirm("حذف الرسالة؟") {
                        // Example: with three messages and index 2 selected, deleting index 0
                        // moves the selection to 1. Deleting index 2 itself leaves selection 2
                        // past the end, so it resets to 0.
                        list.removeAt(i); Store.saveMessages(this, list)
                        // A selection after the removed message moves back with it. When removal
                        // leaves the stored selection past the end, it falls back to the first message.
                        if (i < selected) Store.setSelectedIndex(this, selected - 1)
                        else if (selected >= list.size) Store.setSelectedIndex(this, 0)
                        render()
                    }
                }) else null,
                onStar = { Store.setSelectedIndex(this, i); render() }
            )
        }
    }

    private fun edit(index: Int) {
        val inp = EditText(this).apply {
            minLines = 3; setPadding(40, 30, 40, 30)
            // An index of -1 means a new message, which opens with an empty field.
            if (index >= 0) setText(list[index])
        }
        AlertDialog.Builder(this)
            .setTitle(if (index < 0) "رسالة جديدة" else "تعديل الرسالة")
            .setView(inp)
            .setPositiveButton("حفظ") { _, _ ->
                val t = inp.text.toString().trim()
                // Blank or whitespace-only text is dropped. The dialog closes without saving.
                if (t.isEmpty()) return@setPositiveButton
                if (index < 0) list.add(t) else list[index] = t
                Store.saveMessages(this, list); render()
            }
            .setNegativeButton("إلغاء", null).show()
    }
}
