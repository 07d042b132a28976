package com.dalbemex.najda

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.preference.PreferenceManager

class NajdaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        try { PreferenceManager.setDefaultValues(this, R.xml.settings, false) } catch (_: Exception) {}
        try { Remote.schedule(this) } catch (_: Exception) {}

        if (Build.VERSION.SDK_INT >= 26) {
            val nm = getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(
                NotificationChannel(CH_ALERT, "", NotificationManager.IMPORTANCE_HIGH)
                    .apply { description = "إرسال الإنذار والتتبع المباشر" }
            )
            nm.createNotificationChannel(
                NotificationChannel(CH_TRIGGER, "الاستعداد (هز / زر الطاقة)", NotificationManager.IMPORTANCE_LOW)
            )
            nm.createNotificationChannel(
                NotificationChannel(CH_CHECKIN, "مؤقت طمّنوني", NotificationManager.IMPORTANCE_HIGH)
            )
            nm.createNotificationChannel(
                NotificationChannel(CH_UPDATE, "", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
    }

    companion object {
        const val CH_ALERT = "alert"
        const val CH_CHECKIN = "checkin"
        const val CH_TRIGGER = "trigger"
        const val CH_UPDATE = "update"
    }
}
