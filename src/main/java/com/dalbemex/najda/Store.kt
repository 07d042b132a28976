/*
 * Keeps the app's persisted state in two SharedPreferences stores: a private "najda_data" file for
 * contacts, messages, identity, session data and the log, and the default preference store for
 * settings the user edits. Lists are kept as JSON array strings that are parsed again on every
 * read, and parse errors are swallowed so callers get partial, empty or default lists instead of
 * exceptions. Settings reads go through cfgString, cfgBoolean and cfgInt, which fall back to the
 * default on blank or wrongly typed values, and callers then clamp numbers into fixed ranges. Most
 * writes use apply; setDevSecret and resetDevice use commit so the write has finished before they
 * return.
 */
package com.dalbemex.najda

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// الإعدادات والرسائل والأرقام وبيانات الجلسة (SharedPreferences خاصة).
object Store {
    const val DEFAULT_SERVER = "https://server.example/najda"
    fun data(c: Context): SharedPreferences = c.getSharedPreferences("najda_data", Context.MODE_PRIVATE)
    fun cfg(c: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(c)

    // ---- جهات التواصل والرسائل ----
    val DEFAULT_MESSAGES = listOf(
        "أنا بخطر وبحاجة مساعدة فوراً!",
        "صار معي حادث، رجاءً اتصلوا فيني أو تعالوا لعندي.",
        "أنا بحاجة لمساعدة طبية عاجلة.",
        "حدا عم يلاحقني، تابعوا موقعي.",
        "اتصلوا فيني فوراً، الموضوع ضروري.")

    /**
     * Missing flags default to sms and wa on and call off. An entry without an id gets a new
     * random UUID on each read, and that id is not written back, so it changes between calls until
     * saveContacts runs. A parse error stops the loop and returns the entries read so far.
     */
    fun contacts(c: Context): MutableList<Contact> {
        val list = mutableListOf<Contact>()
        try {
            val arr = JSONArray(data(c).getString("contacts", "[]"))
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                list.add(Contact(
                    o.optString("id", UUID.randomUUID().toString()),
                    o.optString("name"), o.optString("phone"),
                    o.optBoolean("sms", true), o.optBoolean("wa", true),
                    o.optBoolean("call", false)))
            }
        } catch (_: Exception) {}
        return list
    }

    /**
     * Replaces the whole stored list, and the key names, including "wa" for the whatsapp field,
     * must match the ones contacts() reads.
     */
    fun saveContacts(c: Context, list: List<Contact>) {
        val arr = JSONArray()
        for (x in list) arr.put(JSONObject()
            .put("id", x.id).put("name", x.name).put("phone", x.phone)
            .put("sms", x.sms).put("wa", x.whatsapp).put("call", x.call))
        data(c).edit().putString("contacts", arr.toString()).apply()
    }

    fun messages(c: Context): MutableList<String> {
        // A null value means nothing was ever saved; toMutableList returns a fresh copy, so
        // callers can edit the result without touching DEFAULT_MESSAGES.
        val raw = data(c).getString("messages", null) ?: return DEFAULT_MESSAGES.toMutableList()
        val list = mutableListOf<String>()
        try {
            val a = JSONArray(raw)
            for (i in 0 until a.length()) list.add(a.getString(i))
        } catch (_: Exception) {}
        // A saved empty array, or data that fails before any element is read, also falls back to
        // the defaults, so the returned list is never empty.
        return if (list.isEmpty()) DEFAULT_MESSAGES.toMutableList() else list
    }

    fun saveMessages(c: Context, list: List<String>) {
        val a = JSONArray(); list.forEach { a.put(it) }
        data(c).edit().putString("messages", a.toString()).apply()
    }

    /**
     * The stored index is not adjusted when messages are edited or removed, so it may point past
     * the end.
     */
    fun selectedIndex(c: Context): Int = data(c).getInt("sel_msg", 0)
    fun setSelectedIndex(c: Context, i: Int) = data(c).edit().putInt("sel_msg", i).apply()
    fun selectedMessage(c: Context): String {
        val l = messages(c); val i = selectedIndex(c)
        // An out-of-range index, e.g. 7 with 5 messages, falls back to the first message; first()
        // cannot throw because messages() never returns an empty list.
        return if (i in 0..l.lastIndex) l[i] else l.first()
    }

    // اسم المستخدم من الإعدادات (فارغ إن لم يُحدَّد)
    fun userName(c: Context): String = cfgString(c, "user_name", "")

    /**
     * An absent or empty stored URL uses DEFAULT_SERVER, and every trailing slash is stripped, so
     * a value ending in "//" loses both and callers can append paths that start with "/".
     */
    fun serverUrl(c: Context): String {
        val u = data(c).getString("srv_url", null)
            ?.takeIf { it.isNotEmpty() } ?: DEFAULT_SERVER
        return u.trimEnd('/')
    }
    fun devSecret(c: Context): String = data(c).getString("dev_secret", "") ?: ""
    /**
     * commit writes synchronously and returns whether the value was saved, which the caller
     * receives as the Boolean result.
     */
    fun setDevSecret(c: Context, s: String): Boolean = data(c).edit().putString("dev_secret", s).commit()

    // إعادة ضبط هوية الجهاز - ينشئ device_id جديد ويحذف dev_secret وpair_code
    fun resetDevice(c: Context) {
        // The new device_id and the removal of the secret and pair code are committed together, so
        // they are on disk before the caller continues.
        data(c).edit()
            .putString("device_id", UUID.randomUUID().toString())
            .remove("dev_secret").remove("pair_code").commit()
    }

    // معرّف بوت تيليجرام
    fun tgBot(c: Context): String = data(c).getString("tg_bot", "") ?: ""

    fun pairCode(c: Context): String = data(c).getString("pair_code", "") ?: ""

    // الفلاش (مفعّل افتراضياً)
    fun flashlight(c: Context): Boolean = data(c).getBoolean("cfg_flash", true)
    // فترة المزامنة بالساعات (1–72) ووقت آخر مزامنة
    fun refreshHours(c: Context): Int = data(c).getInt("cfg_refresh", 6).coerceIn(1, 72)
    fun lastSync(c: Context): Long = data(c).getLong("cfg_synced", 0L)

    // أرقام الطوارئ
    data class EmNumber(val name: String, val number: String, val icon: String)
    /**
     * Used both when nothing is stored and when the stored JSON fails to parse.
     */
    private val DEFAULT_NUMBERS = listOf(
        EmNumber("الإسعاف", "110", "🚑"),
        EmNumber("الشرطة", "112", "👮"),
        EmNumber("الإطفاء", "113", "🚒")
    )
    fun emergencyNumbers(c: Context): List<EmNumber> {
        val raw = data(c).getString("cfg_numbers", null) ?: return DEFAULT_NUMBERS
        val list = mutableListOf<EmNumber>()
        try {
            val a = JSONArray(raw)
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                val num = o.optString("number")
                // Entries without a number are dropped, and a missing or empty icon becomes the
                // phone emoji. Unlike messages(), a stored list with no usable entries returns an
                // empty list rather than the defaults.
                if (num.isNotEmpty())
                    list.add(EmNumber(o.optString("name"), num, o.optString("icon", "📞").ifEmpty { "📞" }))
            }
        } catch (_: Exception) { return DEFAULT_NUMBERS }
        return list
    }

    // ---- إعدادات محلية عدّلها المستخدم (SharedPreferences الافتراضي) ----
    // رمز البلد (أرقام فقط بلا أصفار بادئة)
    fun countryCode(c: Context): String {
        // Non-digits are removed first, then leading zeros: "+00 44" becomes "0044", then "44".
        // Input with no other digits falls back to "963".
        val raw = cfgString(c, "country_code", "963").filter { it.isDigit() }.trimStart('0')
        return raw.ifEmpty { "963" }
    }
    /**
     * A stored "90" is clamped to 60, and a non-numeric value gives 5.
     */
    fun countdown(c: Context) = cfgInt(c, "countdown", 5).coerceIn(0, 60)
    fun waMode(c: Context) = cfgString(c, "wa_mode", "auto")
    fun waPackage(c: Context) = cfgString(c, "wa_package", "com.whatsapp")
    fun shake(c: Context) = cfgBoolean(c, "trigger_shake", false)
    fun shakeLevel(c: Context) = cfgString(c, "shake_level", "2.7").toFloatOrNull() ?: 2.7f
    fun power(c: Context) = cfgBoolean(c, "trigger_power", false)
    fun recordAudio(c: Context) = cfgBoolean(c, "record_audio", true)
    // مدة تسجيل الصوت بالثواني (10–120)
    fun recordSecs(c: Context) = cfgInt(c, "record_secs", 30).coerceIn(10, 120)
    fun autoCall(c: Context) = cfgBoolean(c, "auto_call", true)
    fun trackInterval(c: Context) = cfgInt(c, "track_interval", 30).coerceIn(10, 600)
    // مدة وضع التنبيه بالساعات (1–24)؛ تُستخدم لحساب alert_end
    fun trackHours(c: Context) = cfgInt(c, "track_hours", 4).coerceIn(1, 24)
    /**
     * A non-numeric stored value gives -1, the same as the default.
     */
    fun simSub(c: Context) = cfgString(c, "sim_sub", "-1").toIntOrNull() ?: -1
    fun safeMsg(c: Context) = cfgString(c, "safe_msg", "✅ أنا بخير الآن، شكراً لاهتمامكم. تم إيقاف الإنذار.")
    // مدة الفحص التلقائي بالدقائق (5–1440، الافتراضي 60)
    fun checkinMinutes(c: Context) = cfgInt(c, "checkin_minutes", 60).coerceIn(5, 1440)

    // هل وضع التنبيه فعّال؟
    fun isActive(c: Context) = data(c).getBoolean("active", false)
    fun setActive(c: Context, v: Boolean) {
        val e = data(c).edit().putBoolean("active", v)
        // With trackHours of 4 the end is now + 14,400,000 ms. Deactivating leaves alert_end
        // unchanged.
        if (v) e.putLong("alert_end", System.currentTimeMillis() + trackHours(c) * 3_600_000L)
        e.apply()
    }

    // نهاية وقت وضع التنبيه (epoch ms)، تُحفظ عند التفعيل.
    fun alertEnd(c: Context) = data(c).getLong("alert_end", 0L)

    // ---- جلسة التتبّع ----
    fun sessToken(c: Context) = data(c).getString("sess_token", "") ?: ""
    fun sessSecret(c: Context) = data(c).getString("sess_secret", "") ?: ""
    /**
     * An empty stored URL is treated as absent and returns null.
     */
    fun sessUrl(c: Context) = data(c).getString("sess_url", null)?.takeIf { it.isNotEmpty() }
    fun saveSession(c: Context, token: String, secret: String, url: String) {
        data(c).edit().putString("sess_token", token).putString("sess_secret", secret)
            .putString("sess_url", url).apply()
    }
    fun clearSession(c: Context) {
        // Also removes tg_live, which is not read anywhere in Store.
        data(c).edit().remove("sess_token").remove("sess_secret").remove("sess_url").remove("tg_live").apply()
    }

    // ---- الهوية ----
    fun deviceId(c: Context): String {
        val p = data(c)
        var id = p.getString("device_id", null)
        // The id is created on first use and persisted, and later calls return the same value
        // until resetDevice replaces it.
        if (id == null) { id = UUID.randomUUID().toString(); p.edit().putString("device_id", id).apply() }
        return id
    }

    // ---- السجلّ المحلي ----
    @Synchronized
    fun log(c: Context, text: String) {
        // @Synchronized on an object member locks Store, so concurrent log calls do not lose
        // entries during this read-modify-write. Only the newest 300 entries are kept: with 301
        // the copy starts at index 1. Failures are swallowed, so logging never throws.
        try {
            val p = data(c); val arr = JSONArray(p.getString("log", "[]"))
            arr.put(JSONObject().put("t", System.currentTimeMillis()).put("m", text))
            val trimmed = JSONArray()
            for (i in maxOf(0, arr.length() - 300) until arr.length()) trimmed.put(arr.get(i))
            p.edit().putString("log", trimmed.toString()).apply()
        } catch (_: Exception) {}
    }

    /**
     * Entries come back oldest first, in the order log appended them.
     */
    fun logs(c: Context): List<Pair<Long, String>> {
        val out = mutableListOf<Pair<Long, String>>()
        try {
            val arr = JSONArray(data(c).getString("log", "[]"))
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i); out.add(o.optLong("t") to o.optString("m"))
            }
        } catch (_: Exception) {}
        return out
    }

    /**
     * Writing "[]" instead of removing the key reads back as an empty log either way.
     */
    fun clearLog(c: Context) { data(c).edit().putString("log", "[]").apply() }

    // ---- قراءة آمنة للإعدادات النصية ----
    private fun cfgString(c: Context, key: String, def: String): String =
        try { cfg(c).getString(key, def)?.trim().orEmpty().ifEmpty { def } } catch (_: Exception) { def }

    /**
     * getBoolean throws ClassCastException when the key holds another type, and that case returns
     * def.
     */
    private fun cfgBoolean(c: Context, key: String, def: Boolean): Boolean =
        try { cfg(c).getBoolean(key, def) } catch (_: Exception) { def }

    /**
     * Values are read as trimmed strings, so a blank value, a non-numeric one, or one stored with
     * a non-string type (the exception is caught inside cfgString) all give def.
     */
    private fun cfgInt(c: Context, key: String, def: Int): Int =
        cfgString(c, key, def.toString()).toIntOrNull() ?: def

}
