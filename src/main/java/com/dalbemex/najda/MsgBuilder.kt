/*
 * Assembles the alert text line by line. The lines are a header with the user name when one is
 * set, the chosen message, and a location link with accuracy or an unavailable note. Then come an
 * optional tracking URL, a battery line when the level is known, and the current time.
 */
package com.dalbemex.najda

import android.content.Context
import android.location.Location
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object MsgBuilder {

    fun alert(c: Context, msg: String, loc: Location?, trackUrl: String?): String {
        val sb = StringBuilder("🚨 نجدة")
        val name = Store.userName(c); if (name.isNotEmpty()) sb.append(" - ").append(name)
        sb.append("\n").append(msg).append("\n")
        if (loc != null) {
            sb.append("📍 الموقع: ").append(Loc.mapsLink(loc))
              .append(" (دقة ").append(loc.accuracy.toInt()).append(" م)\n")
        } else {
            sb.append("📍 الموقع: غير متاح حالياً\n")
        }
        if (trackUrl != null) sb.append("📡 تتبع مباشر: ").append(trackUrl).append("\n")
        val bat = Battery.level(c)
        // A negative level means the battery level is unknown, so the battery line is left out.
        if (bat >= 0) {
            sb.append("🔋 البطارية: ").append(bat).append("%")
            if (Battery.charging(c)) sb.append(" (عم يشحن)")
            sb.append("\n")
        }
        // The timestamp is the last line and has no trailing newline.
        sb.append("🕒 ").append(SimpleDateFormat("HH:mm  yyyy/MM/dd", Locale.US).format(Date()))
        return sb.toString()
    }
}
