package com.dalbemex.najda

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

object Net {
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    // عميل بمهلة كلية 7 ثواني للنداءات السريعة
    private val fast: OkHttpClient = http.newBuilder()
        .callTimeout(7, TimeUnit.SECONDS)
        .build()

    // نص تشخيص آخر طلب
    @Volatile var lastDebug: String = ""
    // رمز آخر خطأ من السيرفر
    @Volatile var lastError: String = ""

    // ينفّذ الطلب ويُرجع أول كائن JSON بالرد. إذا تحوّل POST لغير POST بعد إعادة توجيه،
    // يعيد إرسال الطلب الأصلي للرابط الجديد.
    private fun call(req: Request, client: OkHttpClient = http): JSONObject? {
        return try {
            var r = client.newCall(req).execute()
            if (r.priorResponse != null && req.method == "POST" && r.request.method != "POST") {
                val u = r.request.url
                r.close()
                r = client.newCall(req.newBuilder().url(u).build()).execute()
                lastDebug = "↪️ تحويل إلى: $u\n"
            } else lastDebug = ""
            r.use {
                val s = it.body?.string() ?: ""
                lastDebug += "HTTP ${it.code}" + "" + "${it.request.url}\n" + s.take(300)
                val t = s.trim().trimStart(*charArrayOf())
                val start = t.indexOf('{')
                if (start < 0) return null
                JSONObject(t.substring(start))
            }
        } catch (e: Exception) {
            lastDebug += "" + "${e.javaClass.simpleName}: ${e.message}"
            null
        }
    }

    fun post(url: String, body: okhttp3.RequestBody, quick: Boolean = false): JSONObject? =
        call(Request.Builder().url(url).post(body).build(), if (quick) fast else http)

    fun get(url: String): JSONObject? =
        call(Request.Builder().url(url).get().build())

    // نقطة نهاية السيرفر
    private fun endpoint(c: Context): String =
        Store.serverUrl(c).trimEnd(*charArrayOf()) + "/index.php"

    // هل السيرفر مجهّز؟
    fun serverEnabled(c: Context): Boolean =
        Store.serverUrl(c).startsWith("http") && Store.devSecret(c).length > 0

    // عناصر مشتركة لكل نداءات السيرفر: الإجراء + البرنامج + بصمة الجهاز + الرمز السري
    private fun base(c: Context, action: String) = FormBody.Builder()
        .add("action", action)
        .add("app", BuildConfig.APP_KEY)
        .add("device", Store.deviceId(c))
        .add("dsecret", Store.devSecret(c))

    private fun FormBody.Builder.loc(l: android.location.Location?): FormBody.Builder {
        if (l != null) {
            add("lat", l.latitude.toString())
            add("lng", l.longitude.toString())
            add("accuracy", l.accuracy.toString())
        }
        return this
    }

    fun ping(c: Context): JSONObject? =
        post(endpoint(c), base(c, "ping").build(), false)

    // يبدأ جلسة تتبع/إنذار على السيرفر ويُرجع الرد إذا فيه token
    fun startSession(c: Context, msg: String, loc: android.location.Location?, text: String): JSONObject? {
        val form = base(c, "start")
            .add("name", Store.userName(c))
            .add("message", msg)
            .add("text", text)
            .add("battery", Battery.level(c).toString())
            .add("charging", if (Battery.charging(c)) "1" else "0")
            .loc(loc)
            .build()
        val r = post(endpoint(c), form, quick = true)
        if (r == null) { lastError = "noreply"; return null }
        if (r.optBoolean("ok") && r.optString("token").isNotEmpty()) { lastError = ""; return r }
        val e = r.optString("error").ifEmpty { "unknown" }
        lastError = e
        return null
    }

    // وصف مقروء لأخطاء السيرفر
    fun errText(e: String): String = when (e) {
        "config" -> "السيرفر ما لاقي najdaconfig.php"
        "secret" -> "الجهاز مو مسجّل بالسيرفر"
        "blocked" -> "هالجهاز محظور من لوحة التحكم"
        "db" -> "مشكلة بقاعدة البيانات"
        "app" -> "مفتاح التطبيق ما بيطابق app_key بـ najdaconfig.php"
        "rate" -> "تجاوزت حد الإنذارات بالساعة (limit_alerts_per_hour بـ najdaconfig.php)"
        "limit" -> "وصل الحد الأقصى لهالإنذار"
        "session" -> "جلسة التتبع انتهت بالسيرفر"
        "noreply" -> "ما في رد من السيرفر (نت أو رابط)"
        else -> "" + e
    }

    // يحدّث نقطة موقع الجلسة
    fun update(c: Context, loc: android.location.Location): Boolean {
        val form = base(c, "update")
            .add("token", Store.sessToken(c))
            .add("secret", Store.sessSecret(c))
            .add("battery", Battery.level(c).toString())
            .add("charging", if (Battery.charging(c)) "1" else "0")
            .loc(loc)
            .build()
        val r = post(endpoint(c), form, quick = false)
        lastError = when {
            r == null -> "noreply"
            r.optBoolean("ok") -> ""
            else -> r.optString("error").ifEmpty { "unknown" }
        }
        return r != null && r.optBoolean("ok")
    }

    // ينهي الجلسة
    fun stop(c: Context, status: String, text: String = ""): Boolean {
        if (Store.sessToken(c).isEmpty()) return false
        val form = base(c, "stop")
            .add("token", Store.sessToken(c))
            .add("secret", Store.sessSecret(c))
            .add("status", status)
            .add("text", text)
            .build()
        val r = post(endpoint(c), form, quick = false)
        return r != null && r.optBoolean("ok")
    }

    // يرفع ملف صوتي للجلسة
    fun uploadAudio(c: Context, file: File): Boolean {
        if (Store.sessToken(c).isEmpty()) return false
        val body = okhttp3.MultipartBody.Builder()
            .setType(okhttp3.MultipartBody.FORM)
            .addFormDataPart("action", "audio")
            .addFormDataPart("app", BuildConfig.APP_KEY)
            .addFormDataPart("token", Store.sessToken(c))
            .addFormDataPart("secret", Store.sessSecret(c))
            .addFormDataPart(
                "audio", file.name,
                file.asRequestBody("audio/mp4".toMediaType())
            )
            .build()
        val r = post(endpoint(c), body, quick = false)
        return r != null && r.optBoolean("ok")
    }

    // ─── جلب إعدادات السيرفر ───

    fun config(c: Context): JSONObject? =
        call(Request.Builder().url(endpoint(c)).post(FormBody.Builder().add("action", "config").add("app", BuildConfig.APP_KEY).build()).build(), fast)

    // ─── تسجيل الجهاز وربط تليجرام ───

    private fun dev(c: Context, action: String) = base(c, action)   // نفس حقول الجهاز

    fun register(c: Context): JSONObject? =
        post(endpoint(c), dev(c, "register")
            .add("name", Store.userName(c))
            .add("version", BuildConfig.VERSION_CODE.toString())
            .build(), false)

    fun tgList(c: Context): List<Pair<Int, String>>? {
        val r = post(endpoint(c), dev(c, "tg_list").build(), false) ?: return null
        if (!r.optBoolean("ok")) return null
        val arr = r.optJSONArray("list") ?: return emptyList()
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            o.optInt("id") to o.optString("name")
        }
    }

    fun tgUnlink(c: Context, id: Int): Boolean {
        val r = post(endpoint(c), dev(c, "tg_unlink").add("id", id.toString()).build(), false)
        return r != null && r.optBoolean("ok")
    }

    fun tgTest(c: Context, text: String): Int {
        val r = post(endpoint(c), dev(c, "tg_test").add("text", text).build(), false)
        return r?.optInt("sent", 0) ?: 0
    }
}
