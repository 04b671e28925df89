package com.prinoria.android.live

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.prinoria.android.MainActivity
import com.prinoria.android.data.OfflineMutationQueue
import com.prinoria.android.captureWindow
import com.prinoria.android.stub.StubBackend
import com.prinoria.android.writePng
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * Not a test (surefire skips it: the name doesn't end in Test). Started by a person through
 * LiveAppMain (plain main -> JUnitCore -> RobolectricTestRunner; see README): starts the stub backend, prints its
 * API address, launches MainActivity and runs the commands read from stdin, each once the app is idle.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val stub = StubBackend(System.getProperty("stub.port", "0").toInt()).start()
        // The host decides when the network is there: the sync's constraint is met at "stub start".
        WorkManagerTestInitHelper.initializeTestWorkManager(compose.activity, Configuration.Builder().build())
        println("[live] stub API: ${stub.apiRoot}")
        println("[live] commands: click TEXT|#N | type LABEL TEXT | pick PATH | back | dump | shot NAME | wait TEXT | stub stop|start | quit")
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val command = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "")
            println("[live] > $line")
            try {
                compose.waitForIdle()
                when (command) {
                    // "#N" is the node id that dump prints, for controls with neither text nor description.
                    "click" -> (if (arg.startsWith("#")) compose.onAllNodes(SemanticsMatcher("#") { it.id == arg.drop(1).toInt() })
                        else compose.onAllNodes(hasClickAction() and (hasText(arg) or hasContentDescription(arg))))[0]
                        .performSemanticsAction(SemanticsActions.OnClick)
                    "type" -> {
                        // LABEL may be quoted when it holds spaces: type "Email or phone" ana@example.com.
                        // Of several fields with that label, the first empty one is filled.
                        val label = if (arg.startsWith('"')) arg.drop(1).substringBefore('"') else arg.substringBefore(' ')
                        val text = arg.removePrefix(if (arg.startsWith('"')) "\"$label\"" else label).trim()
                        val fields = compose.onAllNodes(hasSetTextAction() and hasText(label))
                        val empty = fields.fetchSemanticsNodes().indexOfFirst {
                            it.config.getOrNull(SemanticsProperties.EditableText)?.text.isNullOrEmpty()
                        }
                        fields[maxOf(empty, 0)].performTextReplacement(text)
                    }
                    "pick" -> {
                        val shadow = shadowOf(compose.activity)
                        val started = shadow.nextStartedActivityForResult ?: error("nothing is waiting for a file")
                        val result = if (started.intent.action == MediaStore.ACTION_IMAGE_CAPTURE) {
                            Intent().putExtra("data", BitmapFactory.decodeFile(arg))
                        } else {
                            Intent().setData(Uri.fromFile(File(arg)))
                        }
                        shadow.receiveResult(started.intent, Activity.RESULT_OK, result)
                    }
                    "back" -> compose.activity.onBackPressedDispatcher.onBackPressed()
                    "dump" -> compose.onAllNodes(isRoot()).let { roots ->
                        repeat(roots.fetchSemanticsNodes().size) { println(roots[it].printToString()) }
                    }
                    "shot" -> println("[live] wrote " + compose.activity.captureWindow().writePng("target/live/${arg.ifBlank { "screen" }}.png").path)
                    "wait" -> compose.waitUntil(20_000) {
                        // Advances the app's clock too, so delayed work (a sync's retry backoff) comes due.
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                        compose.onAllNodes(hasText(arg, substring = true)).fetchSemanticsNodes().isNotEmpty()
                    }
                    "stub" -> if (arg == "stop") stub.stop() else {
                        stub.start()
                        // As the device would: the network is back, so the queued sync may run.
                        val workManager = WorkManager.getInstance(compose.activity)
                        workManager.getWorkInfosForUniqueWork(OfflineMutationQueue.WORK_NAME).get().filterNot { it.state.isFinished }
                            .forEach { WorkManagerTestInitHelper.getTestDriver(compose.activity)!!.setAllConstraintsMet(it.id) }
                    }
                    "quit" -> break
                    else -> println("[live] unknown command: $command")
                }
                compose.waitForIdle()
            } catch (e: Throwable) {
                println("[live] failed: ${e.message?.lineSequence()?.firstOrNull()}")
            }
        }
        stub.stop()
        println("[live] stopping")
    }
}

object LiveAppMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(LiveApp::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
