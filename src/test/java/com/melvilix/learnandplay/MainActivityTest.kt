/*
 * Drives MainActivity under Robolectric through its method channel, as the Dart side would, and
 * checks the replies and their side effects. Each call goes through FlutterActivity.invokeMethod,
 * which gives [value], [code, message, details] or null. Saved images come back as a content URI
 * and are read back through the content resolver. The text-to-speech tests fire the engine's init
 * listener by hand, which controls when the engine becomes ready.
 */
package com.melvilix.learnandplay

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.speech.tts.TextToSpeech
import android.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import java.io.ByteArrayOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs create, start and resume, so onCreate has registered the channel handlers
     * before any test calls them.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()

    private fun call(method: String, argument: Any?) = activity.invokeMethod(activity.channelName, method, argument)

    /**
     * Accepts only a one-element success reply: an error reply makes single() throw and a null
     * reply makes !! throw, so either one fails the test.
     */
    private fun saved(reply: List<Any?>?): ByteArray {
        val uri = reply!!.single() as String
        assertTrue(uri, uri.startsWith("content://"))
        return activity.contentResolver.openInputStream(Uri.parse(uri))!!.use { it.readBytes() }
    }

    private fun dataUrl(bytes: ByteArray) = "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)

    @Test
    fun saveImageStampsTheLogoTopLeft() {
        // A plain white 300x300 image, so a non-white pixel near the top-left corner can only come
        // from the stamp, while (200, 200) stays white.
        val white = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val png = ByteArrayOutputStream().also { white.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

        val bytes = saved(call("saveImage", dataUrl(png)))

        val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertNotEquals(Color.WHITE, image.getPixel(40, 30))
        assertEquals(Color.WHITE, image.getPixel(200, 200))
    }

    @Test
    fun saveImageRejectsBlankAndUnmarkedData() {
        assertEquals(listOf("INVALID_IMAGE", "Image data is empty.", null), call("saveImage", " "))
        // Blank text is refused as INVALID_IMAGE, while a data URL without the ;base64 marker gets
        // SAVE_FAILED.
        assertEquals(listOf("SAVE_FAILED", "Image data is not a valid PNG.", null), call("saveImage", "data:image/png,AAAA"))
    }

    @Test
    fun saveRawImageKeepsTheBytes() {
        val bytes = byteArrayOf(1, 2, 3, 4, 5)
        // Five bytes that are no image must come back unchanged, which shows that saveRawImage
        // neither decodes nor stamps them.
        assertArrayEquals(bytes, saved(call("saveRawImage", dataUrl(bytes))))
    }

    @Test
    fun speakWordSpeaksAtOnceWhenTheEngineIsReady() {
        // Reporting SUCCESS first lets the word be spoken during the call itself.
        shadowOf(activity.tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(listOf(null), call("speakWord", "apple"))
        assertEquals("apple", shadowOf(activity.tts).lastSpokenText)
    }

    @Test
    fun speakWordKeepsTheWordUntilTheEngineIsReady() {
        call("speakWord", "apple")
        val tts = shadowOf(activity.tts)
        assertNull(tts.lastSpokenText)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("apple", tts.lastSpokenText)
    }

    @Test
    fun pauseDropsTheKeptWordAndDestroyShutsTheEngineDown() {
        call("speakWord", "apple")
        val tts = shadowOf(activity.tts)
        // Pausing while the word is still held drops it, so the later SUCCESS speaks nothing.
        controller.pause()
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertNull(tts.lastSpokenText)
        controller.stop().destroy()
        assertTrue(tts.isShutdown)
        assertNull(activity.tts)
    }

    @Test
    fun closeAppFinishesAndEndsTheProcess200msLater() {
        assertEquals(listOf(null), call("closeApp", null))
        assertTrue(activity.isFinishing)
        // Idling 199 ms and then 1 ms more shows that the process is killed exactly 200 ms after
        // the call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199))
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // An unknown method makes the handler send sendUnsupported, which invokeMethod turns into
        // null.
        assertNull(call("shareImage", "x"))
    }
}
