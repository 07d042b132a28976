package com.dalbemex.najda

import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test fun opens() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val warn = a.findViewById<TextView>(R.id.tvWarn).text.toString()
        println(warn)
        assertTrue(warn.contains("ما في أرقام موثوقة"))
    }
}
