package com.dalbemex.najda

import android.content.Context

// حجم الخط بكل الشاشات: مضاعف فوق خط النظام (0.8–1.6).
object FontSize {
    fun scale(c: Context): Float = Store.data(c).getFloat("font_scale", 1f)

    /** يرجع false عند الحد الأكبر أو الأصغر. */
    fun change(c: Context, delta: Float): Boolean {
        val next = Math.round((scale(c) + delta) * 10) / 10f
        if (next < 0.8f || next > 1.6f) return false
        return Store.data(c).edit().putFloat("font_scale", next).commit()
    }
}
