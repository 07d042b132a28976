package com.dalbemex.najda

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity

// أساس كل الشاشات: يطبّق حجم الخط اللي اختاره المستخدم (FontSize).
open class BaseActivity : AppCompatActivity() {
    override fun attachBaseContext(base: Context) {
        val conf = Configuration(base.resources.configuration)
        conf.fontScale *= FontSize.scale(base)
        super.attachBaseContext(base.createConfigurationContext(conf))
    }
}
