/*
 * Keeps the login session and app settings in one private SharedPreferences file: the token, the
 * current user as Gson JSON, a dark theme flag and a base URL override. getInstance hands out one
 * process-wide instance bound to the application context. Every write goes through apply(), which
 * saves to disk in the background while later reads in the same process already see the new value.
 */
package com.prinoria.android.data

import android.content.Context
import com.prinoria.android.data.model.User
import com.google.gson.Gson

class SessionManager(context: Context) {
    private val prefs = context.getSharedPreferences("prinoria_session", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    /**
     * Passing null removes the key, so getToken then returns null.
     */
    fun setToken(token: String?) {
        prefs.edit().apply {
            if (token == null) {
                remove(KEY_TOKEN)
            } else {
                putString(KEY_TOKEN, token)
            }
        }.apply()
    }

    /** Stored user, or null if missing, unparsable or lacking an id or name. */
    fun getCurrentUser(): User? {
        val raw = prefs.getString(KEY_USER, null) ?: return null
        return try {
            val u = gson.fromJson(raw, User::class.java)
            u?.takeIf { !it.id.isNullOrBlank() && !it.name.isNullOrBlank() }
        } catch (_: Exception) {
            null
        }
    }

    fun setCurrentUser(user: User?) {
        prefs.edit().apply {
            if (user == null) {
                remove(KEY_USER)
            } else {
                putString(KEY_USER, gson.toJson(user))
            }
        }.apply()
    }

    /** User-chosen theme override. Defaults to false. */
    fun isDarkTheme(): Boolean = prefs.getBoolean(KEY_THEME, false)

    fun setDarkTheme(dark: Boolean) {
        prefs.edit().putBoolean(KEY_THEME, dark).apply()
    }

    /** Optional base URL override; null if none is set. */
    fun getCustomBaseUrl(): String? = prefs.getString(KEY_BASE_URL, null)

    /**
     * A blank string counts as no override, so passing "  " clears the stored URL instead of
     * saving it.
     */
    fun setCustomBaseUrl(url: String?) {
        prefs.edit().apply {
            if (url.isNullOrBlank()) {
                remove(KEY_BASE_URL)
            } else {
                putString(KEY_BASE_URL, url)
            }
        }.apply()
    }

    /**
     * Logging out removes only the token and user, so the theme and base URL survive.
     */
    fun clear() {
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_USER)
            .apply()
    }

    /**
     * A stored but blank token counts as logged out.
     */
    val isLoggedIn: Boolean
        get() = !getToken().isNullOrBlank()

    companion object {
        private const val KEY_TOKEN = "jwt_token"
        private const val KEY_USER = "current_user"
        private const val KEY_THEME = "dark_theme"
        private const val KEY_BASE_URL = "custom_base_url"
        // @Volatile lets other threads see the instance as soon as it is assigned.
        @Volatile private var INSTANCE: SessionManager? = null

        fun getInstance(context: Context): SessionManager =
            INSTANCE ?: synchronized(this) {
                // The second check inside the lock stops two racing threads from each building an
                // instance, and applicationContext keeps the singleton from holding an Activity.
                INSTANCE ?: SessionManager(context.applicationContext).also { INSTANCE = it }
            }
    }
}
