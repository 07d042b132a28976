package com.dalbemex.najda

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// نتيجة إرسال كل جزء من الـ SMS → Sms.onResult (تسجيل أو إعادة محاولة).
class SmsSentReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) = Sms.onResult(c, i, resultCode)
}
