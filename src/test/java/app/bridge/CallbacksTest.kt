/*
 * Robolectric tests of DispatchHandler's callback kinds, each built from a kind number and a
 * wrapped object. They cover key replies, webview replies, dispatch of Dart-created instances with
 * its error triples, reflective instance creation and the payload kind. The shared registrar
 * throws the preset failure or records the dispatch.
 */
package app.bridge

import app.engine.DependencyContainer
import app.engine.KeyEventResponder
import app.messaging.ReplyChannel
import app.webview.MessageCallback
import app.webview.MessageError
import app.webview.MessageGroup
import app.webview.MessageGroupOther
import app.webview.MessageReply
import app.webview.MessageText
import app.webview.PendingCallback
import app.webview.ReferenceRelease
import app.webview.Registrar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CallbacksTest {
    class Plain {
        val made = true
    }

    /**
     * Its initializer throws, so made can read false only if an instance is made without running
     * it.
     */
    class Failing {
        val made = true

        init {
            throw IllegalStateException("refused")
        }
    }

    private val dispatched = ArrayList<Pair<Long, Any>>()
    private var failure: Throwable? = null
    private val registrar = Registrar(object : MessageCallback {
        override fun dispatch(id: Long, instance: Any) {
            failure?.let { throw it }
            dispatched.add(id to instance)
        }
    })

    /**
     * Returns the last reply sent before onMessage returns, or null if none was sent.
     */
    private fun reply(handler: DispatchHandler, message: List<Any?>): Any? {
        var answer: Any? = null
        handler.onMessage(message, object : ReplyChannel {
            override fun send(reply: Any?) {
                answer = reply
            }
        })
        return answer
    }

    @Test
    fun keyEventReplyRespondsOnceWithHandled() {
        val answers = ArrayList<Boolean>()
        // Kind 8 wraps a kind 0 handler around the responder; the test expects one respond call
        // per reply.
        val handler = DispatchHandler(8, DispatchHandler(0, object : KeyEventResponder {
            override fun respond(handled: Boolean) {
                answers.add(handled)
            }
        }))
        handler.onResponse(JSONObject("{\"handled\":true}"))
        // A non-boolean handled value and a null reply both count as not handled.
        handler.onResponse(JSONObject("{\"handled\":\"maybe\"}"))
        handler.onResponse(null)
        assertEquals(listOf(true, false, false), answers)
    }

    @Test
    fun webviewRepliesReportFailuresOnly() {
        val results = ArrayList<Result<Unit>>()
        val release = DispatchHandler(13, ReferenceRelease(5))
        // Each handler gets an error list, a success list holding one null, and a reply that is
        // not a list.
        val newInstance = DispatchHandler(17, PendingCallback { results.add(it) })
        for (handler in listOf(release, newInstance)) {
            handler.onResponse(listOf("code", "message", "details"))
            handler.onResponse(listOf<Any?>(null))
            handler.onResponse("unreachable")
        }

        // Only failures reach results, so every entry casts to MessageError; the non-list reply
        // becomes a channel-error naming the channel.
        val errors = results.map { it.exceptionOrNull() as MessageError }
        assertEquals(listOf("code", "channel-error"), errors.map { it.code })
        assertTrue(errors[1].description!!.contains("webview_flutter_android.ConsoleMessage.pigeon_newInstance"))
        val released = ShadowLog.getLogsForTag("PigeonProxyApiRegistrar").map { it.msg }
        // The release handler only logs: once for the error list and once for the non-list reply.
        assertEquals(2, released.count { it == "Failed to remove Dart strong reference with identifier: 5" })
        assertEquals(2, released.count { it.contains("ConsoleMessage") })
    }

    @Test
    fun dartCreatedInstancesReachTheApi() {
        val group = MessageGroup(registrar)
        val other = MessageGroupOther(registrar)

        // A successful dispatch answers a list holding one null; ids 7 and 8 come from the
        // message's first element.
        assertEquals(listOf(null), reply(DispatchHandler(20, group), listOf(7L)))
        assertEquals(listOf(null), reply(DispatchHandler(21, other), listOf(8L, "hello")))

        assertEquals(listOf(7L, 8L), dispatched.map { it.first })
        assertSame(group, (dispatched[0].second as MessageReply).group)
        assertEquals("hello", (dispatched[1].second as MessageText).text)
    }

    @Test
    fun dispatchFailuresAnswerTheErrorTriple() {
        failure = MessageError("busy", "in use", 3)
        assertEquals(listOf("busy", "in use", 3), reply(DispatchHandler(20, MessageGroup(registrar)), listOf(1L)))

        failure = IllegalStateException("closed")
        val triple = reply(DispatchHandler(21, MessageGroupOther(registrar)), listOf(2L, "x")) as List<*>
        // Any other throwable becomes its simple class name, its toString, and a cause and stack
        // trace string.
        assertEquals(listOf("IllegalStateException", "java.lang.IllegalStateException: closed"), triple.take(2))
        assertTrue(triple[2].toString().startsWith("Cause: null, Stacktrace: java.lang.IllegalStateException: closed"))
    }

    @Test
    fun newInstanceCallsTheConstructorOrSkipsIt() {
        assertTrue((DispatchHandler(4, Plain::class.java.getConstructor()).newInstance() as Plain).made)

        // Kind 4 invokes the Constructor and wraps its exception, keeping refused as the cause.
        val error = runCatching { DispatchHandler(4, Failing::class.java.getConstructor()).newInstance() }.exceptionOrNull()!!
        assertEquals("refused", error.cause!!.message)
        assertTrue(error.message!!.startsWith("Failed to invoke constructor"))

        // Kind 5 gets a Class and skips the constructor, so the initializer never runs and made is
        // false.
        assertEquals(false, (DispatchHandler(5, Failing::class.java).newInstance() as Failing).made)
    }

    @Test
    fun getPayloadAnswersThePayload() {
        // Kind 0 answers its wrapped object whatever container is passed.
        assertSame(registrar, DispatchHandler(0, registrar).getPayload(object : DependencyContainer {}))
    }
}
