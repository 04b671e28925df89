package com.prinoria.android.data

import android.content.Context
import com.prinoria.android.BuildConfig
import com.prinoria.android.data.api.PrinoRiaApiService
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The app's one Retrofit service. Its root is SessionManager's custom base URL, else
 * BuildConfig.API_BASE_URL, and it is rebuilt when that root changes.
 */
object PrinoRiaApi {
    private lateinit var session: SessionManager
    private var cache: Cache? = null
    private var root: String? = null
    private var current: PrinoRiaApiService? = null

    fun init(context: Context) {
        session = SessionManager.getInstance(context)
        if (cache == null) cache = Cache(File(context.applicationContext.cacheDir, "http"), 10L * 1024 * 1024)
    }

    /** The API root that the service and the offline replay both use, with one trailing slash. */
    fun baseUrl(context: Context): String = rootOf(SessionManager.getInstance(context))

    private fun rootOf(session: SessionManager): String =
        (session.getCustomBaseUrl() ?: BuildConfig.API_BASE_URL).trimEnd('/') + "/"

    val service: PrinoRiaApiService
        @Synchronized get() {
            val url = rootOf(session)
            current?.takeIf { url == root }?.let { return it }
            val client = OkHttpClient.Builder()
                .cache(cache)
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(45, TimeUnit.SECONDS)
                .addInterceptor { chain ->
                    val token = session.getToken()
                    val request = chain.request().newBuilder()
                    if (!token.isNullOrBlank()) request.header("Authorization", "Bearer $token")
                    chain.proceed(request.build())
                }
                .build()
            return Retrofit.Builder()
                .baseUrl(url)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(PrinoRiaApiService::class.java)
                .also { current = it; root = url }
        }

    fun clearHttpCache() {
        cache?.evictAll()
    }
}
