package com.dalbemex.najda

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

// شاشة قائمة: سطر شرح، زرّين، وصفوف (السجل، الرسائل، الصلاحيات، الأرقام).
open class BaseListActivity : BaseActivity() {
    lateinit var hint: TextView
    lateinit var btnA: Button
    lateinit var btnB: Button
    lateinit var container: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        hint = findViewById(R.id.tvHint)
        btnA = findViewById(R.id.btnA)
        btnB = findViewById(R.id.btnB)
        container = findViewById(R.id.container)
    }

    /** onClick = زر التعديل، onDel = زر الحذف، onStar = كبسة على الصف نفسه. أي واحد null بيختفي. */
    fun row(title: String, sub: String, onClick: (() -> Unit)?, onDel: (() -> Unit)?, onStar: (() -> Unit)? = null) {
        val v = layoutInflater.inflate(R.layout.item_row, container, false)
        v.findViewById<TextView>(R.id.tvTitle).text = title
        v.findViewById<TextView>(R.id.tvSub).apply { text = sub; visibility = if (sub.isEmpty()) View.GONE else View.VISIBLE }
        v.findViewById<Button>(R.id.btnEdit).apply {
            visibility = if (onClick == null) View.GONE else View.VISIBLE
            setOnClickListener { onClick?.invoke() }
        }
        v.findViewById<Button>(R.id.btnDel).apply {
            visibility = if (onDel == null) View.GONE else View.VISIBLE
            setOnClickListener { onDel?.invoke() }
        }
        if (onStar != null) v.setOnClickListener { onStar() }
        container.addView(v)
    }

    fun confirm(msg: String, yes: () -> Unit) {
        AlertDialog.Builder(this).setMessage(msg)
            .setPositiveButton("نعم") { _, _ -> yes() }
            .setNegativeButton("لا", null).show()
    }

    fun hasPerm(p: String): Boolean = hasPerm(this, p)
}
