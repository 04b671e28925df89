package com.prinoria.android.data

import android.content.Context
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Mutations made while the server could not be reached, kept in SharedPreferences across restarts.
 * Each enqueue schedules OfflineSyncWorker to replay them once a network is connected.
 */
object OfflineMutationQueue {
    private const val PREFS = "prinoria_offline_queue"
    private const val KEY_ITEMS = "items"
    const val WORK_NAME = "offline-sync"
    private val gson = Gson()
    private val listType = object : TypeToken<List<QueuedMutation>>() {}.type

    @Synchronized
    fun read(context: Context): List<QueuedMutation> {
        val raw = prefs(context).getString(KEY_ITEMS, null) ?: return emptyList()
        return runCatching { gson.fromJson<List<QueuedMutation>>(raw, listType) }.getOrNull().orEmpty()
    }

    @Synchronized
    fun enqueue(context: Context, mutation: QueuedMutation) {
        write(context, read(context) + mutation)
        // No manifest merge registers WorkManager's initializer, so the app initialises it here.
        if (!WorkManager.isInitialized()) WorkManager.initialize(context.applicationContext, Configuration.Builder().build())
        val request = OneTimeWorkRequestBuilder<OfflineSyncWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }

    @Synchronized
    fun remove(context: Context, id: String) {
        write(context, read(context).filterNot { it.id == id })
    }

    private fun write(context: Context, items: List<QueuedMutation>) {
        prefs(context).edit().putString(KEY_ITEMS, gson.toJson(items)).commit()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
