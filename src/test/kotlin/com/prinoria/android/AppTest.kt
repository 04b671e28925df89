package com.prinoria.android

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performTextReplacement
import com.prinoria.android.data.PrinoRiaApi
import com.prinoria.android.data.SessionManager
import com.prinoria.android.data.api.PrinoRiaApiService
import com.prinoria.android.data.model.LoginRequest
import com.prinoria.android.stub.StubBackend
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.ContinuationInterceptor
import org.junit.After
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Runs MainActivity against a fresh stub backend on 127.0.0.1, reached through the sign-in form's
 * server address. The app's singletons are reset first, since Robolectric keeps statics between tests.
 */
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
abstract class AppTest {
    val stub = StubBackend()

    @get:Rule(order = 0)
    val fresh = object : ExternalResource() {
        override fun before() {
            // Compose's AndroidUiDispatcher.Main outlives a test with its Choreographer and pending-dispatch
            // state, while Robolectric resets the looper and clock between tests (robolectric#7055): renew them.
            val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            fun field(target: Any, name: String) = target.javaClass.getDeclaredField(name).apply { isAccessible = true }
            field(dispatcher, "choreographer").set(dispatcher, Choreographer.getInstance())
            field(dispatcher.frameClock, "choreographer").set(dispatcher.frameClock, Choreographer.getInstance())
            field(dispatcher, "scheduledTrampolineDispatch").set(dispatcher, false)
            field(dispatcher, "scheduledFrameDispatch").set(dispatcher, false)
            (field(dispatcher, "toRunTrampolined").get(dispatcher) as ArrayDeque<*>).clear()
            (field(dispatcher, "toRunOnFrame").get(dispatcher) as MutableList<*>).clear()
            stub.start()
            SessionManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
            for (name in listOf("root", "current", "cache")) {
                PrinoRiaApi::class.java.getDeclaredField(name).apply { isAccessible = true }.set(PrinoRiaApi, null)
            }
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stopStub() = stub.stop()

    fun waitFor(text: String, substring: Boolean = false, timeout: Long = 10_000) = try {
        compose.waitUntilAtLeastOneExists(hasText(text, substring = substring), timeout)
    } catch (e: Throwable) {
        println(compose.onAllNodes(androidx.compose.ui.test.isRoot()).let { roots -> (0 until roots.fetchSemanticsNodes().size).joinToString("\n") { roots[it].printToString() } })
        throw e
    }

    fun field(label: String): SemanticsNodeInteraction =
        compose.onNode(hasSetTextAction() and hasText(label))

    fun type(label: String, text: String) = field(label).performTextReplacement(text)

    /** Clicks the one node with this text or content description (through its click action: injected
     *  touches can miss once a text field has focus under Robolectric). */
    fun click(text: String) {
        val node = hasText(text) or hasContentDescription(text)
        compose.waitUntilAtLeastOneExists(node, 10_000)
        compose.onNode(node).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /** Signs in through the form; the first sign-in of an identifier registers it at the stub. */
    fun signIn(identifier: String, password: String = "secret") {
        type("Server address (optional)", stub.apiRoot)
        type("Email or phone", identifier)
        type("Password", password)
        click("Sign in")
        waitFor("Your trips")
    }

    /** The service as another user, for setting up what that user did elsewhere. */
    fun otherUser(identifier: String, password: String = "secret"): PrinoRiaApiService {
        val plain = Retrofit.Builder().baseUrl(stub.apiRoot).addConverterFactory(GsonConverterFactory.create()).build()
        val token = runBlocking { plain.create(PrinoRiaApiService::class.java).login(LoginRequest(identifier, password)).body()!!.accessToken }
        return Retrofit.Builder().baseUrl(stub.apiRoot)
            .client(okhttp3.OkHttpClient.Builder().addInterceptor { it.proceed(it.request().newBuilder().header("Authorization", "Bearer $token").build()) }.build())
            .addConverterFactory(GsonConverterFactory.create()).build().create(PrinoRiaApiService::class.java)
    }
}
