/*
 * One object stands in for many unrelated callbacks. Each interface method switches on the integer
 * kind and casts payload to the type that branch expects, so a wrong pairing of kind and payload
 * ends in a ClassCastException. The run branches do SQLite upkeep on a DataStore inside
 * transactions. newInstance builds objects either by constructor or by allocator, handleReply and
 * onResponse turn asynchronous results into channel replies or error reports, and onMessage
 * decodes list messages and encodes the outcome. onMethodCall ignores kind and serves calls
 * against MainActivity, and the two constructor values are the only state, never reassigned.
 */
package app.bridge

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.Log
import app.channel.MessageHandler
import app.channel.MethodHandler
import app.channel.MethodResult
import app.channel.ReplyHandler
import app.collections.ListUtils
import app.engine.DependencyContainer
import app.engine.KeyEventResponder
import app.factory.PayloadFactory
import app.guard.TransactionBlock
import app.logging.MessageLog
import app.messaging.ReplyChannel
import app.metrics.DropReason
import app.metrics.DropRecord
import app.persistence.ContextQuery
import app.persistence.DataStore
import app.persistence.DataStoreReader
import app.pigeon.FirebaseRequest
import app.pigeon.FirebaseResult
import app.pigeon.ReplyCallback
import app.reflection.InstanceFactory
import app.report.MetricsBuilder
import app.tasks.CompletionListener
import app.tasks.ReplyResult
import app.transport.DeliveryTarget
import app.webview.MessageCallback
import app.webview.MessageError
import app.webview.MessageGroup
import app.webview.MessageGroupOther
import app.webview.MessageReply
import app.webview.MessageText
import app.webview.PendingCallback
import app.webview.ReferenceRelease
import com.google.gson.internal.UnsafeAllocator
import com.google.gson.internal.reflect.ReflectionHelper
import com.melvilix.learnandplay.MainActivity
import io.flutter.plugin.common.MethodCall
import org.json.JSONException
import org.json.JSONObject
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException

/**
 * Shared callback object; [kind] selects which behaviour each interface method runs
 * on [payload].
 */
class DispatchHandler(
    @JvmField val kind: Int,
    @JvmField val payload: Any?
) : TransactionBlock, InstanceFactory, MethodHandler, ReplyHandler, CompletionListener, PayloadFactory, MessageHandler {

    /**
     * Returns the stored payload as is; neither the container nor kind affects the result.
     */
    override fun getPayload(container: DependencyContainer): Any? {
        return payload
    }

    /**
     * Runs one database job chosen by kind: 0 reads drop counts, 1 purges expired events, 2 resets
     * drop metrics, and any other kind schedules delivery targets. Each database branch commits
     * only if its body finishes without throwing, because setTransactionSuccessful comes last
     * inside the try and endTransaction sits in finally.
     */
    override fun run(): Any? {
        when (kind) {
            0 -> {
                val dataStore = payload as DataStore
                val builder = MetricsBuilder()
                builder.range = null
                // The builder starts with an empty item list and no range, totals or name, so
                // everything it ends up holding comes from the reader walking the query rows.
                builder.items = ArrayList()
                builder.totals = null
                builder.name = ""
                // Empty map handed to the reader together with the builder; nothing else touches
                // it in this method.
                val sourceMap = HashMap<Any?, Any?>()
                val sqLiteDatabase: SQLiteDatabase = dataStore.openDatabase()
                sqLiteDatabase.beginTransaction()
                try {
                    val cursor: Cursor = sqLiteDatabase.rawQuery(
                        "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                        arrayOf<String>()
                    )
                    // useCursor walks the rows through a DataStoreReader, and its return is cast
                    // to a nullable DropRecord. The record is returned only after the transaction
                    // is marked successful, and the finally block still ends the transaction
                    // before the value leaves the method.
                    val record = DataStore.useCursor(
                        cursor,
                        DataStoreReader(dataStore, sourceMap, builder, 2)
                    ) as DropRecord?
                    sqLiteDatabase.setTransactionSuccessful()
                    return record
                } finally {
                    sqLiteDatabase.endTransaction()
                }
            }

            1 -> {
                val dataStoreDelete = payload as DataStore
                // The cutoff is the current clock time minus the configured maximum event age. For
                // example, a clock of 1_000_000 ms and a maximum age of 600_000 ms gives 400_000,
                // so only events stamped strictly before 400_000 are counted and removed.
                val expirationTimestamp = dataStoreDelete.clock.time() - dataStoreDelete.config.maxEventAge
                val db: SQLiteDatabase = dataStoreDelete.openDatabase()
                db.beginTransaction()
                return try {
                    // One parameter array feeds both the count query and the delete, so within
                    // this transaction the rows recorded as dropped are the same rows that get
                    // deleted.
                    val parameters = arrayOf(expirationTimestamp.toString())
                    val c: Cursor = db.rawQuery(
                        "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                        parameters
                    )
                    try {
                        // Each row is one transport with its number of expired events; a NULL
                        // transport_name comes back as null and is passed on unchanged to
                        // recordDrop with the MESSAGE_TOO_OLD reason.
                        while (c.moveToNext()) {
                            val count: Int = c.getInt(0)
                            val transportDestination: String? = c.getString(1)
                            dataStoreDelete.recordDrop(
                                count,
                                DropReason.MESSAGE_TOO_OLD,
                                transportDestination
                            )
                        }
                    } finally {
                        // The cursor is closed before the delete runs, even if recordDrop throws
                        // partway through the rows.
                        c.close()
                    }
                    // delete returns the number of removed rows, which becomes the value of the
                    // try expression and so the method's result; with no expired events it is 0.
                    val result: Int = db.delete("events", "timestamp_ms < ?", parameters)
                    db.setTransactionSuccessful()
                    result
                } finally {
                    db.endTransaction()
                }
            }

            2 -> {
                // Here the payload wraps the DataStore in its store field instead of being the
                // store itself.
                val holder = payload as MetricsHolder
                val dataStore = holder.store as DataStore
                val db: SQLiteDatabase = dataStore.openDatabase()
                db.beginTransaction()
                try {
                    // Clearing the dropped-event table and stamping the upload time share one
                    // transaction, so either both take effect or neither does.
                    db.compileStatement("DELETE FROM log_event_dropped").execute()
                    // With no WHERE clause, every row of global_log_event_state gets the current
                    // clock time as its last_metrics_upload_ms.
                    db.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + dataStore.clock.time())
                        .execute()
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                return null
            }

            else -> {
                val holder = payload as GetWebViewFragmentHostCallback
                // The store's inTransaction runs a ContextQuery of 0, and its result is treated as
                // an iterable of DeliveryTarget. Each target is handed to the holder's scheduler
                // with the values 1 and false, and an empty result schedules nothing.
                for (target in (holder.store as DataStore).inTransaction(ContextQuery(0)) as Iterable<DeliveryTarget>) {
                    holder.scheduler.schedule(target, 1, false)
                }
                return null
            }
        }
    }

    /**
     * Creates an instance without arguments: kind 4 calls a stored no-arg Constructor, and any
     * other kind allocates the stored Class through Gson's UnsafeAllocator. Every failure surfaces
     * as a RuntimeException, so callers need to handle only that type.
     */
    override fun newInstance(): Any? {
        when (kind) {
            4 -> {
                val constructor: Constructor<*> = payload as Constructor<*>
                try {
                    return constructor.newInstance()
                } catch (e: InstantiationException) {
                    throw RuntimeException(
                        ("Failed to invoke constructor '" + ReflectionHelper.constructorToString(constructor)
                                ) + "' with no args", e
                    )
                } catch (e: InvocationTargetException) {
                    // InvocationTargetException is unwrapped, so the exception thrown inside the
                    // constructor itself becomes the cause instead of the reflective wrapper.
                    throw RuntimeException(
                        ("Failed to invoke constructor '" + ReflectionHelper.constructorToString(constructor)
                                ) + "' with no args", e.cause
                    )
                } catch (e: IllegalAccessException) {
                    // Access failures are wrapped with the original exception kept as the cause.
                    throw RuntimeException(
                        "Unexpected IllegalAccessException occurred (Gson 2.12.0). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.",
                        e
                    )
                }
            }

            else -> {
                val type = payload as Class<*>
                try {
                    // UnsafeAllocator creates the object without running any constructor, so
                    // fields start at JVM defaults such as null, 0 or false rather than values set
                    // by initialisers.
                    return UnsafeAllocator.INSTANCE.newInstance(type)
                } catch (exception: Exception) {
                    // Any allocation failure is reported with the type in the message and the
                    // original exception as the cause.
                    throw RuntimeException(
                        "Unable to create instance of " + type + ". Registering an InstanceCreator" + " or a TypeAdapter for this type, or adding a no-args constructor may" + " fix this problem.",
                        exception
                    )
                }
            }
        }
    }

    /**
     * Forwards a finished task to the ReplyCallback held in payload. On success a value is
     * inserted at index 0 of callback.results and the whole list is sent through callback.reply;
     * on failure callback.fail gets the task's failure. Kind 9 always inserts null, while other
     * kinds insert the task value cast according to callback.variant.
     */
    override fun handleReply(task: ReplyResult) {
        val callback = payload as ReplyCallback
        when (kind) {
            9 -> {
                if (task.succeeded()) {
                    when (callback.variant) {
                        0 -> {
                            val results = callback.results
                            // Inserting at index 0 shifts existing entries right, so the sent list
                            // always begins with the result slot; the list is mutated in place, so
                            // a second call on the same callback would insert again.
                            results.add(0, null)
                            callback.reply.send(results)
                        }

                        1 -> {
                            val results = callback.results
                            results.add(0, null)
                            callback.reply.send(results)
                        }

                        else -> {
                            val results = callback.results
                            results.add(0, null)
                            callback.reply.send(results)
                        }
                    }
                } else {
                    // A failed task leaves the results list untouched and hands the task's failure
                    // to the callback instead.
                    callback.fail(task.failure())
                }
            }

            else -> {
                if (task.succeeded()) {
                    // The value is read only after success is confirmed.
                    val replyValue: Any? = task.value()
                    when (callback.variant) {
                        // Variant 3 expects a FirebaseRequest, variant 4 a list, and any other
                        // variant a FirebaseResult. The nullable casts let a null value through,
                        // but a value of another type throws ClassCastException before anything is
                        // sent.
                        3 -> {
                            val results = callback.results
                            val requestResult = replyValue as FirebaseRequest?
                            results.add(0, requestResult)
                            callback.reply.send(results)
                        }

                        4 -> {
                            val results = callback.results
                            val list = replyValue as List<*>?
                            results.add(0, list)
                            callback.reply.send(results)
                        }

                        else -> {
                            val results = callback.results
                            val response = replyValue as FirebaseResult?
                            results.add(0, response)
                            callback.reply.send(results)
                        }
                    }
                } else {
                    callback.fail(task.failure())
                }
            }
        }
    }

    /**
     * Handles a reply arriving from a channel: kind 8 reports a key-event result, kind 13 logs a
     * failed reference removal, and the remaining kinds report failures for the class named in
     * each branch's tag. Replies use the list encoding that onMessage produces: a one-element list
     * means success, a longer list carries code, message and details, and anything that is not a
     * list means the channel could not be reached.
     */
    override fun onResponse(`val`: Any?) {
        when (kind) {
            8 -> {
                // Kind 8 nests another DispatchHandler whose own payload is the KeyEventResponder,
                // so two casts are needed to reach it.
                val responderHolder = payload as DispatchHandler
                // Defaults to not handled. A null reply, or JSON whose handled field is missing or
                // not a boolean, leaves it false; in the JSON case the parse error is only logged,
                // and the responder is still answered.
                var handledValue = false
                if (`val` != null) {
                    try {
                        handledValue = (`val` as JSONObject).getBoolean("handled")
                    } catch (e: JSONException) {
                        Log.e(
                            "KeyEventChannel", ("Unable to unpack JSON message: " + e)
                        )
                    }
                }
                (responderHolder.payload as KeyEventResponder).respond(handledValue)
            }

            13 -> {
                // The identifier is read first so both failure paths can name it in the log.
                val identifier = (payload as ReferenceRelease).identifier
                if (`val` is List<*>) {
                    // A one-element list is a success and produces no log; a longer list is an
                    // error reply whose entries are code, message and optional details.
                    if (`val`.size > 1) {
                        val error: String = `val`.get(0) as String
                        val errorMessage: String = `val`.get(1) as String
                        val stackTrace: String? = `val`.get(2) as String?
                        Result.failure<Unit>(MessageError(error, errorMessage, stackTrace))
                        Log.e(
                            "PigeonProxyApiRegistrar",
                            "Failed to remove Dart strong reference with identifier: " + identifier
                        )
                    }
                } else {
                    // A non-list reply, including null, means the channel itself failed, so a
                    // channel-error is built and the identifier is logged just as for an error
                    // reply.
                    Result.failure<Unit>(
                        MessageError(
                            "channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference'.",
                            ""
                        )
                    )
                    Log.e(
                        "PigeonProxyApiRegistrar",
                        "Failed to remove Dart strong reference with identifier: " + identifier
                    )
                }
            }

            // Kinds 14 to 28 share one shape and differ only in the class tag and channel name. An
            // error reply goes to MessageLog.reportError with the decoded MessageError, and a
            // missing or non-list reply goes to reportChannelError naming the channel, both with
            // the pending callback.
            14 -> {
                val callback = (payload as PendingCallback).callback
                if (`val` is List<*>) {
                    // A one-element list is success and needs no action.
                    if (`val`.size > 1) {
                        val error: String = `val`.get(0) as String
                        val errorMessage: String = `val`.get(1) as String
                        // Details may be null, which the nullable cast permits, while code and
                        // message must be strings.
                        val stackTrace: String? = `val`.get(2) as String?
                        MessageLog.reportError(MessageError(error, errorMessage, stackTrace), "AndroidMessage", callback)
                    }
                } else {
                    MessageLog.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.AndroidMessage.pigeon_newInstance'.",
                        "",
                        "AndroidMessage",
                        callback
                    )
                }
            }

            // Kind 15 decodes exactly like kind 14 but reports under the Certificate tag and
            // channel.
            15 -> {
                val callback = (payload as PendingCallback).callback
                if (`val` is List<*>) {
                    if (`val`.size > 1) {
                        val error: String = `val`.get(0) as String
                        val errorMessage: String = `val`.get(1) as String
                        val stackTrace: String? = `val`.get(2) as String?
                        MessageLog.reportError(MessageError(error, errorMessage, stackTrace), "Certificate", callback)
                    }
                } else {
                    MessageLog.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.Certificate.pigeon_newInstance'.",
                        "",
                        "Certificate",
                        callback
                    )
                }
            }

            16 -> {
                val callback = (payload as PendingCallback).callback
                if (`val` is List<*>) {
                    if (`val`.size > 1) {
                        val error: String = `val`.get(0) as String
                        val errorMessage: String = `val`.get(1) as String
                        val stackTrace: String? = `val`.get(2) as String?
                        MessageLog.reportError(MessageError(error, errorMessage, stackTrace), "ClientCertRequest", callback)
                    }
                } else {
                    MessageLog.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.ClientCertRequest.pigeon_newInstance'.",
                        "",
                        "ClientCertRequest",
                        callback
                    )
                }
            }

            17 -> {
                val callback = (payload as PendingCallback).callback
                if (`val` is List<*>) {
                    if (`val`.size > 1) {
                        val error: String = `val`.get(0) as String
                        val errorMessage: String = `val`.get(1) as String
                        val stackTrace: String? = `val`.get(2) as String?
                        MessageLog.reportError(MessageError(error, errorMessage, stackTrace), "ConsoleMessage", callback)
                    }
                } else {
                    MessageLog.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.ConsoleMessage.pigeon_newInstance'.",
                        "",
                        "ConsoleMessage",
                        callback
                    )
                }
            }

            18 -> {
                val callback = (payload as PendingCallback).callback
                if (`val` is List<*>) {
                    if (`val`.size > 1) {
                        val error: String = `val`.get(0) as String
                        val errorMessage: String = `val`.get(1) as String
                        val stackTrace: String? = `val`.get(2) as String?
                        MessageLog.reportError(MessageError(error, errorMessage, stackTrace), "CookieManager", callback)
                    }
                } else {
                    MessageLog.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.CookieManager.pigeon_newInstance'.",
                        "",
                        "CookieManager",
                        callback
                    )
                }
            }

            // Kind 19 uses the same decoding with the CustomViewCallback tag.
            19 -> {
                val callback = (payload as PendingCallback).callback
                if (`val` is List<*>) {
                    if (`val`.size > 1) {
                        val error: String = `val`.get(0) as String
                        val errorMessage: String = `val`.get(1) as String
                        val stackTrace: String? = `val`.get(2) as String?
                        MessageLog.reportError(MessageError(error, errorMessage, stackTrace), "CustomViewCallback", callback)
                    }
                } else {
                    MessageLog.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.CustomViewCallback.pigeon_newInstance'.",
                        "",
                        "CustomViewCallback",
                        callback
                    )
                }
            }

            21 -> {
                val callback = (payload as PendingCallback).callback
                if (`val` is List<*>) {
                    if (`val`.size > 1) {
                        val error: String = `val`.get(0) as String
                        val errorMessage: String = `val`.get(1) as String
                        val stackTrace: String? = `val`.get(2) as String?
                        MessageLog.reportError(MessageError(error, errorMessage, stackTrace), "FileChooserParams", callback)
                    }
                } else {
                    MessageLog.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.FileChooserParams.pigeon_newInstance'.",
                        "",
                        "FileChooserParams",
                        callback
                    )
                }
            }

            22 -> {
                val callback = (payload as PendingCallback).callback
                if (`val` is List<*>) {
                    if (`val`.size > 1) {
                        val error: String = `val`.get(0) as String
                        val errorMessage: String = `val`.get(1) as String
                        val stackTrace: String? = `val`.get(2) as String?
                        MessageLog.reportError(MessageError(error, errorMessage, stackTrace), "FlutterAssetManager", callback)
                    }
                } else {
                    MessageLog.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.FlutterAssetManager.pigeon_newInstance'.",
                        "",
                        "FlutterAssetManager",
                        callback
                    )
                }
            }

            23 -> {
                val callback = (payload as PendingCallback).callback
                if (`val` is List<*>) {
                    if (`val`.size > 1) {
                        val error: String = `val`.get(0) as String
                        val errorMessage: String = `val`.get(1) as String
                        val stackTrace: String? = `val`.get(2) as String?
                        MessageLog.reportError(MessageError(error, errorMessage, stackTrace), "GeolocationPermissionsCallback", callback)
                    }
                } else {
                    MessageLog.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.GeolocationPermissionsCallback.pigeon_newInstance'.",
                        "",
                        "GeolocationPermissionsCallback",
                        callback
                    )
                }
            }

            // Kind 24 uses the same decoding with the HttpAuthHandler tag.
            24 -> {
                val callback = (payload as PendingCallback).callback
                if (`val` is List<*>) {
                    if (`val`.size > 1) {
                        val error: String = `val`.get(0) as String
                        val errorMessage: String = `val`.get(1) as String
                        val stackTrace: String? = `val`.get(2) as String?
                        MessageLog.reportError(MessageError(error, errorMessage, stackTrace), "HttpAuthHandler", callback)
                    }
                } else {
                    MessageLog.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.HttpAuthHandler.pigeon_newInstance'.",
                        "",
                        "HttpAuthHandler",
                        callback
                    )
                }
            }

            26 -> {
                val callback = (payload as PendingCallback).callback
                if (`val` is List<*>) {
                    if (`val`.size > 1) {
                        val error: String = `val`.get(0) as String
                        val errorMessage: String = `val`.get(1) as String
                        val stackTrace: String? = `val`.get(2) as String?
                        MessageLog.reportError(MessageError(error, errorMessage, stackTrace), "PermissionRequest", callback)
                    }
                } else {
                    MessageLog.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PermissionRequest.pigeon_newInstance'.",
                        "",
                        "PermissionRequest",
                        callback
                    )
                }
            }

            27 -> {
                val callback = (payload as PendingCallback).callback
                if (`val` is List<*>) {
                    if (`val`.size > 1) {
                        val error: String = `val`.get(0) as String
                        val errorMessage: String = `val`.get(1) as String
                        val stackTrace: String? = `val`.get(2) as String?
                        MessageLog.reportError(MessageError(error, errorMessage, stackTrace), "PrivateKey", callback)
                    }
                } else {
                    MessageLog.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PrivateKey.pigeon_newInstance'.",
                        "",
                        "PrivateKey",
                        callback
                    )
                }
            }

            28 -> {
                val callback = (payload as PendingCallback).callback
                if (`val` is List<*>) {
                    if (`val`.size > 1) {
                        val error: String = `val`.get(0) as String
                        val errorMessage: String = `val`.get(1) as String
                        val stackTrace: String? = `val`.get(2) as String?
                        MessageLog.reportError(MessageError(error, errorMessage, stackTrace), "SslCertificate", callback)
                    }
                } else {
                    MessageLog.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.SslCertificate.pigeon_newInstance'.",
                        "",
                        "SslCertificate",
                        callback
                    )
                }
            }

            else -> {
                // Kinds 20 and 25 have no branch of their own here, so in this method they fall to
                // this SslCertificateDName branch along with any other unlisted kind.
                val callback = (payload as PendingCallback).callback
                if (`val` is List<*>) {
                    if (`val`.size > 1) {
                        val error: String = `val`.get(0) as String
                        val errorMessage: String = `val`.get(1) as String
                        val stackTrace: String? = `val`.get(2) as String?
                        MessageLog.reportError(MessageError(error, errorMessage, stackTrace), "SslCertificateDName", callback)
                    }
                } else {
                    MessageLog.reportChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.pigeon_newInstance'.",
                        "",
                        "SslCertificateDName",
                        callback
                    )
                }
            }
        }
    }

    /**
     * Receives a list message and calls the registrar's MessageCallback with the Long id from
     * index 0 and a reply object. It answers with a list: [null] on success, [code, description,
     * details] for a MessageError, or [class name, toString, cause and stack trace] for any other
     * Throwable. Kind 20 builds a MessageReply, while other kinds also read a String at index 1
     * and build a MessageText.
     */
    override fun onMessage(message: Any?, reply: ReplyChannel) {
        when (kind) {
            20 -> {
                val handler = payload as MessageGroup
                // The casts run before the try, so the message must be a list whose first element
                // is a Long; otherwise the exception leaves this method and no reply is sent.
                val list = message as List<Any?>
                val id = list[0] as Long
                var wrapped: List<*>
                try {
                    (handler.registrar.api as MessageCallback).dispatch(id, MessageReply(handler))
                    wrapped = listOf(null)
                } catch (exception: Throwable) {
                    wrapped = if (exception is MessageError) {
                        ListUtils.of(exception.code, exception.description, exception.details)
                    } else {
                        ListUtils.of(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            ("Cause: " + exception.cause
                                    ) + ", Stacktrace: " + Log.getStackTraceString(exception)
                        )
                    }
                }
                // A single send after the try covers both success and failure.
                reply.send(wrapped)
            }

            else -> {
                val handler = payload as MessageGroupOther
                val list = message as List<Any?>
                val id = list[0] as Long
                // Index 1 must be a non-null String; null or another type fails this cast before
                // dispatch is reached.
                val messageContent = list[1] as String
                var wrapped: List<*>
                try {
                    (handler.registrar.api as MessageCallback).dispatch(id, MessageText(messageContent, handler))
                    wrapped = listOf(null)
                } catch (exception: Throwable) {
                    // Errors are encoded exactly as in the kind 20 branch.
                    wrapped = if (exception is MessageError) {
                        ListUtils.of(exception.code, exception.description, exception.details)
                    } else {
                        ListUtils.of(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            ("Cause: " + exception.cause
                                    ) + ", Stacktrace: " + Log.getStackTraceString(exception)
                        )
                    }
                }
                reply.send(wrapped)
            }
        }
    }

    /**
     * Handles named method calls for MainActivity and ignores kind. Every handled name returns
     * after replying, so only unknown names reach sendUnsupported at the end.
     */
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        val activity = payload as MainActivity
        val argument = call.arguments
        when (call.method) {
            "saveImage" -> {
                // A safe cast turns a non-string argument into null, so it gets the same
                // INVALID_IMAGE error as an empty or blank string.
                val imageBase64 = argument as? String
                if (imageBase64 == null || imageBase64.isBlank()) {
                    result.sendError("INVALID_IMAGE", "Image data is empty.", null)
                    return
                }
                try {
                    // Whatever saveBase64Image returns is sent back as the success value. Any
                    // Exception becomes SAVE_FAILED, falling back to a fixed text when the
                    // exception has no message.
                    result.sendSuccess(activity.saveBase64Image(imageBase64, "melvilix_coloring", true))
                } catch (error: Exception) {
                    result.sendError("SAVE_FAILED", error.message ?: "Could not save image.", null)
                }
                return
            }
            "saveRawImage" -> {
                // Same checks as saveImage; only the string and flag arguments passed to
                // saveBase64Image differ.
                val imageBase64 = argument as? String
                if (imageBase64 == null || imageBase64.isBlank()) {
                    result.sendError("INVALID_IMAGE", "Image data is empty.", null)
                    return
                }
                try {
                    result.sendSuccess(activity.saveBase64Image(imageBase64, "melvilix_mmqr", false))
                } catch (error: Exception) {
                    result.sendError("SAVE_FAILED", error.message ?: "Could not save image.", null)
                }
                return
            }
            "speakWord" -> {
                val word = argument as? String
                // A missing or blank word is not an error: the call succeeds and nothing is
                // spoken.
                if (word == null || word.isBlank()) {
                    result.sendSuccess(null)
                    return
                }
                val tts = activity.tts
                // Speaking needs both the ready flag and a non-null engine.
                if (activity.ttsReady && tts != null) {
                    // QUEUE_FLUSH drops anything still queued or speaking, so a new word
                    // interrupts the previous one; the last argument is the utterance id.
                    tts.speak(word, TextToSpeech.QUEUE_FLUSH, null, "kids-world-word")
                } else {
                    // Speech engine not ready yet; keep the word for later.
                    activity.pendingSpeech = word
                }
                // Success is sent whether the word was spoken or only kept in pendingSpeech, which
                // holds just the latest word because each call overwrites it.
                result.sendSuccess(null)
                return
            }
            "closeApp" -> {
                // The reply goes out before the activity is finished so the caller still receives
                // it.
                result.sendSuccess(null)
                // finishAndRemoveTask closes the activity and removes its task from the
                // recent-apps list.
                activity.finishAndRemoveTask()
                // A DeferredTask of kind 1 is posted to the main thread to run 200 ms after the
                // finish request.
                Handler(Looper.getMainLooper()).postDelayed(DeferredTask(1), 200L)
                return
            }
        }
        // Reached only for method names not matched above.
        result.sendUnsupported()
    }
}
