/*
 * Pulls the remote configuration and registers the device. sync runs on the IO dispatcher: it
 * copies the config fields into Store.data, registers the device, and records either the pairing
 * data or the blocked flag. It then reschedules SyncWorker and calls Updater.notifyIfNew. schedule
 * re-enqueues the periodic work only when the refresh period differs from the last one it saved.
 * tgLink builds a Telegram start link from the saved bot name and pair code.
 */
package com.dalbemex.najda

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.util.concurrent.TimeUnit

object Remote {

    /** جلب الإعدادات + تسجيل الجهاز (وإعادة التسجيل إن رُفض السر). */
    suspend fun sync(c: Context): Boolean = withContext(Dispatchers.IO) {
        val ctx = c.applicationContext
        // Returns false without writing anything when the config is missing or does not carry
        // ok=true.
        val cfg = Net.config(ctx) ?: return@withContext false
        if (!cfg.optBoolean("ok")) return@withContext false

        val ed = Store.data(ctx).edit()
        // Trailing slashes are stripped, and a value not starting with http is skipped, so a bad
        // or empty value keeps the previous srv_url.
        cfg.optString("server_url").trimEnd('/').takeIf { it.startsWith("http") }?.let {
            ed.putString("srv_url", it)
        }
        ed.putString("tg_bot", cfg.optString("tg_bot"))
        ed.putInt("cfg_refresh", cfg.optInt("refresh_hours", 6))
        ed.putBoolean("cfg_flash", cfg.optBoolean("flashlight", true))
        ed.putString("cfg_numbers", (cfg.optJSONArray("numbers") ?: JSONArray()).toString())
        ed.putLong("cfg_v", cfg.optLong("v"))
        Updater.save(ed, cfg.optJSONObject("update"))
        ed.putLong("cfg_synced", System.currentTimeMillis())
        // commit writes synchronously, so the config is saved before registration starts.
        ed.commit()

        var reg = Net.register(ctx)
        // السر مرفوض → صفّر هوية الجهاز وأعد التسجيل
        if (reg?.optString("error") == "secret") {
            Store.resetDevice(ctx)
            // There is only one retry; if the secret is rejected again, neither branch below
            // matches and nothing is stored.
            reg = Net.register(ctx)
        }
        when {
            reg?.optBoolean("ok") == true -> {
                // An empty dsecret leaves the stored secret unchanged.
                val newSecret = reg.optString("dsecret").ifEmpty { null }
                if (newSecret != null) Store.setDevSecret(ctx, newSecret)
                Store.data(ctx).edit()
                    .putString("pair_code", reg.optString("code"))
                    .putInt("tg_links", reg.optInt("tg_links"))
                    .putBoolean("blocked", false)
                    .apply()
            }
            reg?.optString("error") == "blocked" -> {
                Store.data(ctx).edit().putBoolean("blocked", true).apply()
            }
        }
        schedule(ctx)
        Updater.notifyIfNew(ctx)
        // True only means the config was applied; a failed registration still returns true.
        true
    }

    /** جدولة مزامنة دورية حسب refresh_hours (تُعاد جدولتها كلما تغيرت الفترة). */
    fun schedule(c: Context) {
        val hours = Store.refreshHours(c)
        // sched_h defaults to 0, so the first call enqueues; after that, UPDATE changes the period
        // of the existing najda_sync work.
        if (Store.data(c).getInt("sched_h", 0) == hours) return
        val req = PeriodicWorkRequest.Builder(SyncWorker::class.java, hours.toLong(), TimeUnit.HOURS)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .build()
        WorkManager.getInstance(c).enqueueUniquePeriodicWork(
            "najda_sync", ExistingPeriodicWorkPolicy.UPDATE, req
        )
        Store.data(c).edit().putInt("sched_h", hours).apply()
    }

    fun tgLink(c: Context): String? {
        val bot = Store.tgBot(c); val code = Store.pairCode(c)
        if (bot.isEmpty() || code.isEmpty()) return null
        return "https://t.me/$bot?start=$code"
    }
}
