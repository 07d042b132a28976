package com.dalbemex.najda

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

// موبايلات بتسكّر التطبيقات بالخلفية إلا إذا انسمح إلها بالتشغيل التلقائي.
object Autostart {
    private class Brand(val name: String, val pkg: String, val cls: String)
    private val brands = mapOf(
        "xiaomi" to Brand("شاومي", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        "oppo" to Brand("أوبو", "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        "vivo" to Brand("فيفو", "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
        "huawei" to Brand("هواوي", "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"))
    private fun brand() = brands[Build.MANUFACTURER.lowercase()]

    fun needed(): Boolean = brand() != null
    fun brandName(): String = brand()?.name ?: Build.MANUFACTURER

    fun steps(): String = "1) اكبس «فتح الإعدادات».\n2) لاقي «نجدة» بقائمة التشغيل التلقائي وفعّلها.\n" +
        "3) إذا في «توفير البطارية» للتطبيق، اختار «بلا قيود»."

    /** شاشة التشغيل التلقائي للشركة، وإذا ما انفتحت: معلومات التطبيق. */
    fun open(c: Context) {
        val b = brand()
        try {
            c.startActivity(Intent().setClassName(b!!.pkg, b.cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
            try {
                c.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + c.packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: Exception) {}
        }
    }

    fun done(c: Context): Boolean = Store.data(c).getBoolean("autostart_done", false)
    fun markDone(c: Context) { Store.data(c).edit().putBoolean("autostart_done", true).apply() }
}
