package com.dalbemex.najda

import android.content.ComponentName
import android.content.Context
import android.provider.Settings

// هل خدمة واتساب التلقائي (NajdaA11yService) مفعّلة بإمكانية الوصول؟
object A11y {
    fun enabled(c: Context): Boolean {
        val list = Settings.Secure.getString(c.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
        val me = ComponentName(c, NajdaA11yService::class.java)
        return list.split(':').any { ComponentName.unflattenFromString(it) == me }
    }
}
