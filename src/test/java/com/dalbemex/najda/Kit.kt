package com.dalbemex.najda

import android.app.Application
import android.os.Looper
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Panel

// Shared test helpers.
val app: Application get() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until cond holds; work on other threads gets real time. */
fun until(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 8000
    while (!cond()) { idle(); check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
}

fun logs() = Store.logs(app).map { it.second }

/** The activities started since the last look. */
fun started() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

/** The foreground type the service passed, which its manifest entry must declare. */
fun fgType(s: android.app.Service): Int = s.foregroundServiceType.also {
    org.junit.Assert.assertEquals(it, it and app.packageManager.getServiceInfo(android.content.ComponentName(app, s.javaClass), 0).foregroundServiceType)
}

fun contacts(vararg c: Contact) = Store.saveContacts(app, c.toList())

/** A control-panel stand-in with the app pointed at it, and WorkManager as the host gives it. */
fun panel(): Panel {
    WorkManagerTestInitHelper.initializeTestWorkManager(app)
    return Panel().also { Store.data(app).edit().putString("srv_url", it.url).commit() }
}

/** The dialog shown last, and every text on it. */
fun dialog() = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog

fun texts(v: android.view.View): String = when (v) {
    is android.view.ViewGroup -> (0 until v.childCount).joinToString("\n") { texts(v.getChildAt(it)) }
    is android.widget.TextView -> v.text.toString()
    else -> ""
}

fun android.app.Dialog.texts() = texts(window!!.decorView)

/** MainActivity past its first-run redirect. */
fun main(i: android.content.Intent? = null): MainActivity {
    Store.data(app).edit().putBoolean("setup_shown", true).commit()
    return org.robolectric.Robolectric.buildActivity(MainActivity::class.java, i).setup().get()
}
