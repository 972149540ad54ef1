/*
 * Manual driver that builds MainActivity, plays each call from the calls system property through
 * it and prints the outcome. Method-channel calls go through invokeMethod, and any other channel
 * is treated as a pigeon call and sent as a raw message. After the calls, the main looper idles
 * briefly so posted work can finish before the final state is printed.
 */
package com.melvilix.learnandplay

import android.net.Uri
import android.os.Looper
import android.os.Process
import android.speech.tts.TextToSpeech
import app.channel.MethodHandler
import app.pigeon.FirebaseRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import java.io.File
import java.time.Duration

/**
 * The start (README): MainActivity under Robolectric, with this class as the Dart side. It sends
 * each call of -Dcalls ("channel method argument", calls apart by '|', an argument @path read from
 * that file) through the stand-in engine and prints each reply and what the host shows. It is not
 * part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The host's speech engine says it is ready, which Robolectric's never does by itself.
        shadowOf(activity.tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        var spoken: String? = null
        // Blank pieces are dropped, so a trailing '|' or an empty property runs nothing.
        for ((index, call) in System.getProperty("calls", "").split('|').filter { it.isNotBlank() }.withIndex()) {
            // The limit of 3 keeps spaces in the argument: "a b c d" gives channel a, method b and
            // argument "c d".
            val parts = call.trim().split(Regex("\\s+"), 3)
            val (channel, method) = parts
            val argument = parts.getOrNull(2)?.let { if (it.startsWith("@")) File(it.substring(1)).readText().trim() else it }
            val reply = if (activity.messenger[channel] is MethodHandler) {
                activity.invokeMethod(channel, method, argument)
            } else {
                // A pigeon call: initializeApp's argument is "appName,apiKey,appId,messagingSenderId,projectId".
                val fields = argument?.split(',')?.map { it.ifEmpty { null } }
                val message = fields?.let { arrayListOf(it[0], FirebaseRequest(it[1], it[2], it[3], it[4])) }
                activity.send("$channel.$method", message) as List<*>?
            }
            // A null reply prints as not implemented; one element is a success, and more is the
            // error list.
            println("$channel $method -> " + when {
                reply == null -> "not implemented"
                reply.size == 1 -> "success: ${reply[0]}"
                else -> "error: ${reply[0]}: ${reply[1]}"
            })
            val value = reply?.singleOrNull()
            if (value is String && value.startsWith("content://")) {
                // Each image gets its own file, named by its call index.
                val file = File("target/start/saved-$index.png").absoluteFile.apply { parentFile.mkdirs() }
                activity.contentResolver.openInputStream(Uri.parse(value))!!.use { file.writeBytes(it.readBytes()) }
                println("  saved image: $file")
            }
            val text = shadowOf(activity.tts).lastSpokenText
            // Prints speech only when it differs from the last printed text.
            if (text != spoken) {
                spoken = text
                println("  spoken: $text")
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        println("activity finished: ${activity.isFinishing}; process ended: ${ShadowProcess.wasKilled(Process.myPid())}")
    }
}
