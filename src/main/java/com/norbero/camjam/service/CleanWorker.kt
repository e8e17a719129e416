package com.norbero.camjam.service

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.norbero.camjam.montage.MontagePlanStore
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Housekeeping when a series starts: drops the other series that hold no take (no plan, or a plan
 * without shots) and, in the series that stay, staged smoothing files older than a day.
 */
@HiltWorker
class CleanWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted parameters: WorkerParameters,
    private val planStore: MontagePlanStore,
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val current = inputData.getString(KEY_DIRNAME)
        val sessions = planStore.sessionDir("").listFiles()?.filter { it.isDirectory }.orEmpty()
        val (empty, kept) = sessions.partition {
            it.name != current && planStore.load(it.name)?.shots.isNullOrEmpty()
        }
        empty.forEach {
            Timber.d("series %s holds no take, dropped", it.name)
            it.deleteRecursively()
        }
        Smoother.sweepTemps(kept)
        Result.success()
    }

    companion object {
        private const val KEY_DIRNAME = "dirname"

        /** Queues a sweep that spares the series [dirname]. */
        fun sweep(context: Context, dirname: String) {
            val request = OneTimeWorkRequestBuilder<CleanWorker>()
                .setInputData(workDataOf(KEY_DIRNAME to dirname)).build()
            WorkManager.getInstance(context).enqueueUniqueWork("clean", ExistingWorkPolicy.REPLACE, request)
        }
    }
}
