package com.example.remote_camera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

/**
 * The start command's host (README, "Start"): MainActivity under Robolectric, the app's host here, with the
 * backend stand-in started and APIService pointed at it, as the jobs' tests start it (AppJobs); then a user's
 * steps, one a line, from the file named by the system property `steps` (standard input without it):
 *   tap TEXT     click the node whose text or content description is TEXT
 *   type TEXT    type TEXT into the focused text field (else the first one)
 *   back         press Back
 *   wait MS      let MS milliseconds pass
 *   print        print the screen (every window) as its semantics tree
 *   shot FILE    save a PNG screenshot (only where Robolectric's native graphics loads: x86_64 Linux)
 */
@RunWith(RobolectricTestRunner::class)
class StartApp : AppJobs() {
    /** A first run: no consent yet, and the stand-in with its own data. */
    override fun beforeLaunch() {
        backend.start()
    }

    @Test
    fun run() {
        val steps = System.getProperty("steps")?.let { File(it).readLines() } ?: System.`in`.bufferedReader().readLines()
        for (line in steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val command = line.substringBefore(' ')
            val argument = line.substringAfter(' ', "")
            when (command) {
                // At the start of the text, as a finger on its first word (a link may sit in its middle).
                "tap" -> {
                    val nodes = app.onAllNodes(hasText(argument) or hasContentDescription(argument), useUnmergedTree = true)
                    repeat(100) { if (nodes.fetchSemanticsNodes().isEmpty()) pass(50) }
                    nodes.onFirst().performTouchInput { click(Offset(4f, 4f)) }
                }
                "type" -> {
                    val focused = app.onAllNodes(isFocused() and hasSetTextAction())
                    val field = if (focused.fetchSemanticsNodes().isNotEmpty()) focused else app.onAllNodes(hasSetTextAction())
                    field.onFirst().performTextInput(argument)
                }
                "back" -> back()
                "wait" -> repeat((argument.toLong() / 50).toInt().coerceAtLeast(1)) { pass(50) }
                "print" -> {
                    val roots = app.onAllNodes(isRoot(), useUnmergedTree = true)
                    repeat(roots.fetchSemanticsNodes().size) { println(roots[it].printToString(Int.MAX_VALUE)) }
                }
                "shot" -> if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
                    app.activityRule.scenario.onActivity { saveScreenshot(it.window.decorView, File(argument)) }
                    println("saved $argument")
                } else {
                    println("no screenshot: Robolectric's native graphics loads only on x86_64 Linux")
                }
                else -> println("unknown step: $line")
            }
            app.waitForIdle()
        }
    }

    /** Lets [ms] milliseconds pass for the app: its clock, its main thread and the stand-in. */
    private fun pass(ms: Long) {
        Thread.sleep(ms)
        app.mainClock.advanceTimeBy(ms)
        app.waitForIdle()
    }

    private fun saveScreenshot(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val arch = System.getProperty("os.arch")
            if (System.getProperty("os.name") == "Linux" && (arch == "amd64" || arch == "x86_64")) {
                System.setProperty("robolectric.graphicsMode", "NATIVE")
            }
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
