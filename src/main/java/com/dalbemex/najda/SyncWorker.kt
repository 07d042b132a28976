/*
 * Runs Remote.sync under WorkManager and reports success whenever it returns, so a returned result
 * never asks for a retry.
 */
package com.dalbemex.najda

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

// مزامنة دورية مع الخادم عبر Remote.sync
class SyncWorker(ctx: Context, p: WorkerParameters) : CoroutineWorker(ctx, p) {
    override suspend fun doWork(): Result {
        Remote.sync(applicationContext)
        return Result.success()
    }
}
