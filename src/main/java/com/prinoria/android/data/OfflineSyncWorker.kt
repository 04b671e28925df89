/*
 * Replays queued offline API mutations in a background job, sending one HTTP request per queued
 * item in queue order with the stored bearer token. Each item's id goes out as the Idempotency-Key
 * header. An item leaves the queue once its outcome is settled. The run stops at a 401 with
 * failure, or at a network error or other status with retry, and leaves that item and the ones
 * after it queued. The HTTP cache is cleared only after a full pass.
 */
package com.prinoria.android.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

class OfflineSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Without a token nothing is sent and the queue is left as it is.
        val token = SessionManager.getInstance(applicationContext).getToken() ?: return@withContext Result.failure()

        val client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .build()

        val jsonMt = "application/json; charset=utf-8".toMediaType()

        OfflineMutationQueue.read(applicationContext).forEach { item ->
            val targetUrl = "${PrinoRiaApi.baseUrl(applicationContext).trimEnd('/')}/${item.path.trimStart('/')}"
            val body = item.jsonBody?.toRequestBody(jsonMt)
            // GET and DELETE carry no body; other methods get the JSON body or an empty one,
            // because OkHttp rejects a null body for POST, PUT and PATCH.
            val req = Request.Builder()
                .url(targetUrl)
                .header("Authorization", "Bearer $token")
                .header("Idempotency-Key", item.id)
                .header("Accept", "application/json")
                .method(
                    item.method,
                    if (item.method == "GET" || item.method == "DELETE") null else body ?: ByteArray(0).toRequestBody(),
                )
                .build()

            try {
                client.newCall(req).execute().use { r ->
                    when {
                        // A DELETE answered with 404 counts as done, since the target is already
                        // gone.
                        r.isSuccessful || (item.method == "DELETE" && r.code == 404) ->
                            OfflineMutationQueue.remove(applicationContext, item.id)
                        // A refused token stops the run; a refused mutation is dropped so later ones still sync.
                        r.code == 401 -> return@withContext Result.failure()
                        // Other client errors are dropped rather than retried, because resending
                        // the same request would fail again.
                        r.code in 400..499 -> OfflineMutationQueue.remove(applicationContext, item.id)
                        else -> return@withContext Result.retry()
                    }
                }
            } catch (_: Exception) {
                // Items already removed stay removed, so a retry resumes from this item.
                return@withContext Result.retry()
            }
        }

        // Clearing the cache afterwards keeps later reads from being served cached responses from
        // before the sync.
        PrinoRiaApi.clearHttpCache()
        Result.success()
    }
}
