/*
 * Small Android helpers: a permission check, a one-shot vibration chosen by SDK level, and a
 * foreground-service start that falls back to simpler calls when one throws. Each stands alone;
 * vibrate and startFg swallow exceptions instead of passing them on.
 */
package com.dalbemex.najda

import android.app.Service
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.content.ContextCompat

fun hasPerm(c: Context, p: String): Boolean =
    ContextCompat.checkSelfPermission(c, p) == PackageManager.PERMISSION_GRANTED

fun vibrate(c: Context, ms: Long = 400) {
    try {
        // API 31 and up gets the vibrator from VibratorManager; older levels use the deprecated
        // VIBRATOR_SERVICE lookup.
        val v: Vibrator = if (Build.VERSION.SDK_INT >= 31)
            c.getSystemService(VibratorManager::class.java).defaultVibrator
        else
            @Suppress("DEPRECATION") c.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
        else @Suppress("DEPRECATION") v.vibrate(ms)
    } catch (_: Exception) {}
}

/**
 * يبدأ إشعار الخدمة بـ type مناسب. لو المنيفست ما يطلبه أو النظام رفضه،
 * يرجع للصيغة العادية ما تكسر.
 */
fun Service.startFg(id: Int, n: android.app.Notification, type: Int) {
    try {
        // A type of 0 means no service type, so the untyped form is used; below API 29 the typed
        // overload doesn't exist.
        if (Build.VERSION.SDK_INT >= 29 && type != 0) startForeground(id, n, type)
        else startForeground(id, n)
    } catch (_: Exception) {
        try {
            // Fallback order is the special-use type on API 34 and up, then the untyped call,
            // whose failure is ignored.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(id, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
                return
            }
        } catch (_: Exception) {}
        try { startForeground(id, n) } catch (_: Exception) {}
    }
}
