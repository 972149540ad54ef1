/*
 * Drives the Firebase core host API end to end through MainActivity's message channel under
 * Robolectric. send prefixes the method with HostApi.CHANNEL_PREFIX and casts the reply to a list:
 * one element on success, the error triple on failure. Resource-backed values come from the test
 * build's string resources.
 */
package app.pigeon

import app.bridge.DispatchHandler
import app.messaging.ReplyChannel
import com.google.android.gms.tasks.TaskCompletionSource
import com.melvilix.learnandplay.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirebaseHostApiTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun send(method: String, message: Any?) = activity.send(HostApi.CHANNEL_PREFIX + method, message) as List<*>

    /**
     * Builds options that differ only in appId; null exercises the validation.
     */
    private fun options(appId: String?) = FirebaseRequest("key", appId, "42", "kids")

    @Test
    fun initializeAppRegistersOnceByName() {
        val first = options("1:42:android:first")
        assertEquals(listOf(first), send("initializeApp", arrayListOf("first", first)))
        // Same name with other options: the reply is still first, the earlier registration.
        assertEquals(listOf(first), send("initializeApp", arrayListOf("first", options("1:42:android:other"))))
        // instances is static, so this registration stays visible to later code in the same
        // process.
        assertSame(first, FirebaseHostApi.instances["first"])
    }

    @Test
    fun initializeAppWithoutAnAppIdAnswersTheErrorList() {
        val reply = send("initializeApp", arrayListOf("broken", options(null)))
        assertEquals("IllegalStateException", reply[0])
        assertEquals("java.lang.IllegalStateException: ApplicationId must be set.", reply[1])
        // Nothing was registered, because validation throws before putIfAbsent.
        assertTrue(reply[2].toString().startsWith("Cause: null, Stacktrace: "))
        assertTrue("broken" !in FirebaseHostApi.instances)
    }

    @Test
    fun initializeCoreListsTheDefaultAppFromTheResources() {
        // The reply wraps one list of Map entries, each mapping a name to its options.
        val apps = send("initializeCore", null).single() as List<*>
        val default = apps.map { it as Map.Entry<*, *> }.single { it.key == "[DEFAULT]" }.value as FirebaseRequest
        assertEquals("1:0:android:local", default.appId)
        assertEquals("local-api-key", default.apiKey)
    }

    @Test
    fun optionsFromResourceAnswersTheResourcesValues() {
        // The expected order follows optionsFromResource's constructor call: apiKey, appId, sender
        // id, project id.
        val options = send("optionsFromResource", null).single() as FirebaseResult
        assertEquals(
            listOf("local-api-key", "1:0:android:local", "0", "melvilix-local"),
            listOf(options.apiKey, options.appId, options.messagingSenderId, options.projectId)
        )
    }

    @Test
    fun voidReplyAnswersNullOrTheErrorList() {
        val replies = ArrayList<Any?>()
        val channel = object : ReplyChannel {
            override fun send(reply: Any?) {
                replies.add(reply)
            }
        }
        val done = TaskCompletionSource()
        // Kind 9 turns the task outcome into a reply: success sends [null] and ignores the value.
        done.task.addOnCompleteListener(DispatchHandler(9, ReplyCallback(ArrayList(), channel, 0)))
        done.setResult("ignored")
        val failed = TaskCompletionSource()
        failed.setException(IllegalArgumentException("no"))
        // Added after the failure, yet the reply still arrives as the error list.
        failed.task.addOnCompleteListener(DispatchHandler(9, ReplyCallback(ArrayList(), channel, 1)))

        assertEquals(listOf(null), replies[0])
        assertEquals(listOf("IllegalArgumentException", "java.lang.IllegalArgumentException: no"), (replies[1] as List<*>).take(2))
    }
}
