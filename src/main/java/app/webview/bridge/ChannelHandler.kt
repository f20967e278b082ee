/*
 * Routes many unrelated callbacks through one class: the kind given at construction picks the
 * branch each interface method takes, and target supplies the object that branch acts on. Player
 * and analytics listener events, codec output and creation, view matching and EnumSet construction
 * are passed on to the matching target object. Channel replies and incoming messages unpack
 * list-shaped payloads, call a WebView or platform API, and answer with a one-element result list
 * or a wrapped error. Named method calls drive privacy status, page and action tracking, and a
 * media tracker whose state lives in static MainActivity fields, so the order of those calls
 * matters.
 */
package app.webview.bridge

import analytics.AnalyticsListener
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.util.Log
import android.view.Surface
import android.view.View
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebStorage
import codec.CodecCounters
import codec.CodecRequest
import com.adobe.marketing.mobile.Media
import com.adobe.marketing.mobile.MobileCore
import com.adobe.marketing.mobile.MobilePrivacyStatus
import com.sikmi.radiru_app.MainActivity
import json.JsonConstructionException
import jsoninternal.InstanceFactory
import keyevent.KeyEventDispatcher
import keyevent.PendingKeyEvent
import media.MediaMetadata
import media.OutputConfig
import media.Player
import media.Tracks
import media.VideoSize
import mediautil.Consumer
import mediautil.ListenerSet
import org.json.JSONException
import org.json.JSONObject
import pathprovider.PathProviderHost
import pathprovider.PathProviderMessages
import pigeon.PigeonUtils
import plugin.BasicMessageChannel
import plugin.ChannelReply
import plugin.MethodCall
import plugin.MethodChannel
import prefs.Preferences
import renderer.CodecAdapter
import renderer.CodecInfo
import renderer.CodecRenderer
import renderer.OutputTarget
import source.LoadEventInfo
import source.MediaLoadData
import urllauncher.UrlLauncher
import urllauncher.UrlLauncherMessages
import viewutil.ViewTree
import webkit.ChannelError
import webkit.InstanceReference
import webkit.PendingCallback
import webkit.ReplyAdapter
import webkit.SslErrorType
import webkit.ValueCallbackAdapter
import webkit.WebViewPoint
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.EnumSet
import java.util.Locale

/**
 * Shared callback that serves several listener and channel interfaces; [kind] selects the behaviour
 * and [target] holds the object it works on.
 */
class ChannelHandler(@JvmField val kind: Int, @JvmField val target: Any?) :
    MethodChannel.MethodCallHandler,
    ListenerSet.Event<Any?>,
    Consumer<Any?>,
    CodecRenderer.CodecFactory,
    BasicMessageChannel.Reply<Any?>,
    BasicMessageChannel.MessageHandler<Any?>,
    ViewTree.ViewVisitor,
    InstanceFactory<Any?> {

    /**
     * The event time is not stored; kind and target pass straight through, so the caller decides
     * which invoke branch runs.
     */
    constructor(eventTime: AnalyticsListener.EventTime, target: Any?, kind: Int) : this(kind, target)

    /**
     * Fixes kind to 9, which falls to the else branch of invoke; neither the event time nor the
     * timestamp is kept.
     */
    constructor(eventTime: AnalyticsListener.EventTime, target: Any?, timestamp: Long) : this(9, target)

    /**
     * Fixes kind to 7 and keeps only mediaLoadData as target, so invoke forwards it to
     * onMediaLoadData; the load info, error and canceled flag are not stored.
     */
    constructor(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        error: IOException,
        canceled: Boolean
    ) : this(7, mediaLoadData)

    /**
     * Hands the output target either a Surface or an OutputConfig; target must hold the type that
     * matches kind, or the cast throws ClassCastException.
     */
    override fun accept(value: Any?) {
        val output = value as OutputTarget
        when (kind) {
            // Only kind 10 means a Surface; every other kind treats target as an OutputConfig.
            10 -> output.setOutputSurface(target as Surface)
            else -> output.setOutputConfig(target as OutputConfig)
        }
    }

    /**
     * Dispatches one listener event: the listener is cast to the interface the kind implies, and
     * target is passed as the event payload.
     */
    override fun invoke(listener: Any?) {
        when (kind) {
            3 -> (listener as Player.Listener).onTracksChanged(target as Tracks)
            4 -> (listener as Player.Listener).onMediaMetadataChanged(target as MediaMetadata)
            // Kind 5 only casts the listener and calls nothing on it, as does the else branch for
            // kinds such as 9.
            5 -> listener as AnalyticsListener
            6 -> (listener as AnalyticsListener).onCodecCounters(target as CodecCounters)
            7 -> (listener as AnalyticsListener).onMediaLoadData(target as MediaLoadData)
            8 -> (listener as AnalyticsListener).onVideoSizeChanged(target as VideoSize)
            else -> listener as AnalyticsListener
        }
    }

    /** Matches views that are instances of any of the classes held in [target]. */
    override fun visit(view: View): Boolean {
        // target is expected to be an Array of Class objects; the cast is unchecked, so any other
        // array type fails only when its elements are used.
        @Suppress("UNCHECKED_CAST")
        for (type in target as Array<Class<*>>) {
            // Uses isInstance, so subclasses match too; for example, a class array holding View
            // matches every view.
            if (type.isInstance(view)) {
                return true
            }
        }
        // Reached when no class matches, including when the array is empty.
        return false
    }

    /**
     * Wraps the index and configuration in a CodecRequest and delegates to the static factory
     * helper, with target acting as the underlying codec factory.
     */
    override fun createCodec(info: CodecInfo, configuration: CodecAdapter.Configuration, index: Int): Any? {
        val request = CodecRequest(index, configuration)
        return CodecRenderer.createCodecWith(info, configuration, index, target as CodecRenderer.CodecFactory, request)
    }

    /**
     * Handles the answer to a message sent earlier; the kind decides whether the answer resolves a
     * key event, a strong-reference removal, or a generic result callback.
     */
    override fun reply(message: Any?) {
        when (kind) {
            // Key event reply: handled stays false unless the message is a JSONObject with a
            // boolean "handled" field.
            13 -> {
                var handled = false
                // A null message means no responder answered, so the event is reported as not
                // handled.
                if (message != null) {
                    try {
                        handled = (message as JSONObject).getBoolean("handled")
                    } catch (e: JSONException) {
                        // Malformed JSON is logged and treated as not handled instead of being
                        // rethrown, so the responder callback below still runs.
                        Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
                    }
                }
                ((target as PendingKeyEvent).responseHandler as KeyEventDispatcher.Responder.Callback).onHandled(handled)
            }
            // Strong-reference removal reply: nothing is passed back to a caller; failures only
            // produce a log entry naming the identifier.
            17 -> {
                val identifier = (target as InstanceReference).identifier
                // A List reply follows the error convention below; any other value, including
                // null, counts as a failed connection.
                if (message is List<*>) {
                    // Lists of one element or fewer count as success and are ignored.
                    if (message.size > 1) {
                        val code = message[0] as String
                        val errorMessage = message[1] as String
                        // details may be null, so it is cast to a nullable String.
                        val details = message[2] as String?
                        Result.failure<Unit>(ChannelError(code, errorMessage, details))
                        Log.e(
                            "PigeonProxyApiRegistrar",
                            "Failed to remove Dart strong reference with identifier: $identifier"
                        )
                    }
                } else {
                    // Reached when the reply is not a List, for example when the channel returned
                    // null.
                    Result.failure<Unit>(
                        ChannelError(
                            "channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference'.",
                            ""
                        )
                    )
                    // Logs the same message as the error-list case, so both failure paths look
                    // alike in the log.
                    Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier")
                }
            }
            else -> {
                // Generic reply: the pending callback receives exactly one Result for each reply.
                val callback = (target as PendingCallback).callback
                // Reply convention: a list of size greater than one is an error triple of code,
                // message and details; a shorter list is success; anything that is not a List is a
                // connection failure.
                if (message is List<*>) {
                    // For example, ["bad-arg", "x missing", null] becomes a failure with code
                    // "bad-arg", while an empty list or [null] becomes success.
                    if (message.size > 1) {
                        // Position 0 holds the error code and position 1 the human-readable
                        // message.
                        val code = message[0] as String
                        val errorMessage = message[1] as String
                        // details may be null, so it is cast to a nullable String.
                        val details = message[2] as String?
                        callback(Result.failure(ChannelError(code, errorMessage, details)))
                    } else {
                        // The list's contents are not read on success; the callback receives Unit.
                        callback(Result.success(Unit))
                    }
                } else {
                    // A non-list reply such as null is reported as a channel-error with empty
                    // details.
                    callback(
                        Result.failure(
                            ChannelError(
                                "channel-error",
                                "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebChromeClient.onJsAlert'.",
                                ""
                            )
                        )
                    )
                }
            }
        }
    }

    /**
     * Builds an empty EnumSet for a declared generic type: target must be a ParameterizedType
     * whose first type argument is a concrete Class.
     */
    @Suppress("UNCHECKED_CAST")
    override fun construct(): Any {
        // target must be a java.lang.reflect.Type; any other object makes this cast throw before
        // the checks below run.
        val type = target as Type
        // A raw EnumSet carries no element type, so no set can be created and a
        // JsonConstructionException is thrown.
        if (type !is ParameterizedType) {
            throw JsonConstructionException("Invalid EnumSet type: $type")
        }
        // For EnumSet<Color>, for example, this is Color.class; a wildcard or type variable is not
        // a Class and is rejected below.
        val elementType = type.actualTypeArguments[0]
        if (elementType !is Class<*>) {
            throw JsonConstructionException("Invalid EnumSet type: $type")
        }
        // The element class is only known at runtime; the cast just satisfies the enum bound.
        return EnumSet.noneOf(elementType as Class<Thread.State>)
    }

    /**
     * Serves an incoming channel message: arguments are read from a list, one API is called, and
     * the reply is a one-element list holding the result or null, or the wrapped error.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onMessage(message: Any?, reply: ChannelReply) {
        // The kind fixes which single operation this handler serves; each kind is tied to one
        // channel.
        when (kind) {
            // Replies with the app's cache directory path; any failure, such as a missing context,
            // is wrapped instead of thrown.
            15 -> {
                val host = target as PathProviderHost
                var list = ArrayList<Any?>()
                try {
                    // Inserts at index 0 so the result sits alone in the reply list.
                    list.add(0, host.context.cacheDir.path)
                } catch (e: Throwable) {
                    // The wrapped error list replaces the result list, so the reply holds either
                    // the path or the error, never both.
                    list = PathProviderMessages.wrapError(e)
                }
                reply.reply(list)
            }
            // Opens a URL in an external activity: args[0] is the URL and args[1] the extra
            // request headers.
            16 -> {
                val launcher = target as UrlLauncher
                var list = ArrayList<Any?>()
                // The argument casts sit outside the try, so a malformed message throws here
                // instead of being wrapped into the reply.
                val args = message as ArrayList<Any?>
                val url = args[0] as String
                val headers = args[1] as Map<String, String>
                try {
                    // Without an attached activity nothing can be started, so a
                    // NoActivityException is thrown and then wrapped by the outer catch.
                    if (launcher.activity == null) {
                        throw UrlLauncherMessages.NoActivityException()
                    }
                    // The headers travel as a Bundle in the browser headers extra, which the
                    // receiving browser may read.
                    val intent = Intent("android.intent.action.VIEW").setData(Uri.parse(url))
                        .putExtra("com.android.browser.headers", UrlLauncher.headersToBundle(headers))
                    // A missing handler for the URL yields false instead of an error; other
                    // exceptions still reach the outer catch and are wrapped.
                    val opened = try {
                        launcher.activity!!.startActivity(intent)
                        true
                    } catch (e: ActivityNotFoundException) {
                        false
                    }
                    // The reply is [true] when an activity was started and [false] when none could
                    // handle the intent.
                    list.add(0, opened)
                } catch (e: Throwable) {
                    // Replaces the result list so the reply carries only the wrapped error.
                    list = UrlLauncherMessages.wrapError(e)
                }
                reply.reply(list)
            }
            // Clears all cookies; the reply is not sent here but later, through the adapters, when
            // the cookie manager reports completion.
            18 -> {
                val args = message as List<Any?>
                val manager = args[0] as CookieManager
                // ReplyAdapter links the channel reply to the value callback passed to
                // removeAllCookies.
                val callback = ReplyAdapter(reply, 0)
                manager.removeAllCookies(ValueCallbackAdapter(callback))
            }
            // Tells the WebChrome client that the custom view was hidden; the reply is [null] on
            // success.
            19 -> {
                val args = message as List<Any?>
                val callback = args[0] as WebChromeClient.CustomViewCallback
                val list: List<Any?> = try {
                    callback.onCustomViewHidden()
                    listOf(null)
                } catch (e: Throwable) {
                    PigeonUtils.wrapError(e)
                }
                reply.reply(list)
            }
            // Cancels the pending HTTP authentication request; the reply is [null] on success.
            20 -> {
                val args = message as List<Any?>
                val handler = args[0] as HttpAuthHandler
                val list: List<Any?> = try {
                    handler.cancel()
                    listOf(null)
                } catch (e: Throwable) {
                    PigeonUtils.wrapError(e)
                }
                reply.reply(list)
            }
            // Replies with the certificate's not-before date as epoch milliseconds.
            21 -> {
                val args = message as List<Any?>
                val certificate = args[0] as SslCertificate
                val list: List<Any?> = try {
                    val validNotBeforeDate = certificate.validNotBeforeDate
                    // A null date gives [null] rather than an error.
                    listOf(validNotBeforeDate?.time)
                } catch (e: Throwable) {
                    PigeonUtils.wrapError(e)
                }
                reply.reply(list)
            }
            // Replies with the distinguished name string of the given name object.
            22 -> {
                val args = message as List<Any?>
                val name = args[0] as SslCertificate.DName
                val list: List<Any?> = try {
                    listOf(name.dName)
                } catch (e: Throwable) {
                    PigeonUtils.wrapError(e)
                }
                reply.reply(list)
            }
            // Converts the error's primary code into the SslErrorType enum used by the channel.
            23 -> {
                val args = message as List<Any?>
                val error = args[0] as SslError
                val list: List<Any?> = try {
                    // The numbers follow Android's SslError constants, from 0 for not yet valid up
                    // to 5 for invalid.
                    val errorType = when (error.primaryError) {
                        0 -> SslErrorType.NOT_YET_VALID
                        1 -> SslErrorType.EXPIRED
                        2 -> SslErrorType.ID_MISMATCH
                        3 -> SslErrorType.UNTRUSTED
                        4 -> SslErrorType.DATE_INVALID
                        // Any other code, such as 6, maps to UNKNOWN instead of failing.
                        5 -> SslErrorType.INVALID
                        else -> SslErrorType.UNKNOWN
                    }
                    listOf(errorType)
                } catch (e: Throwable) {
                    PigeonUtils.wrapError(e)
                }
                reply.reply(list)
            }
            // Lets the WebView continue loading despite the certificate error; the reply is
            // [null].
            24 -> {
                val args = message as List<Any?>
                val handler = args[0] as SslErrorHandler
                val list: List<Any?> = try {
                    handler.proceed()
                    listOf(null)
                } catch (e: Throwable) {
                    PigeonUtils.wrapError(e)
                }
                reply.reply(list)
            }
            // Replies with the view's current scroll offsets as a single point; for example,
            // scrollX 0 and scrollY 120 give a point of (0, 120).
            25 -> {
                val args = message as List<Any?>
                val view = args[0] as View
                val list: List<Any?> = try {
                    listOf(WebViewPoint(view.scrollX, view.scrollY))
                } catch (e: Throwable) {
                    PigeonUtils.wrapError(e)
                }
                reply.reply(list)
            }
            else -> {
                // Every kind not listed above is handled as a WebStorage call that deletes all web
                // storage data.
                val args = message as List<Any?>
                val storage = args[0] as WebStorage
                val list: List<Any?> = try {
                    storage.deleteAllData()
                    listOf(null)
                } catch (e: Throwable) {
                    PigeonUtils.wrapError(e)
                }
                reply.reply(list)
            }
        }
    }

    /**
     * Serves named method calls from the channel; each handled name answers result exactly once
     * and returns, so notImplemented at the end is reached only for a null or unknown method name.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val method = call.method
        if (method != null) {
            // target is cast for every call, so this handler must be built with the activity as
            // target.
            val activity = target as MainActivity
            val arguments = call.arguments
            when (method) {
                "opt_out" -> {
                    // Switches the analytics SDK's privacy status to opt-out and answers true.
                    MobileCore.setPrivacyStatus(MobilePrivacyStatus.OPT_OUT)
                    result.success(true)
                    return
                }
                "set_media_info" -> {
                    // A new media item resets both flags, so later track_play calls do not reopen
                    // a session.
                    MainActivity.isPaused = false
                    MainActivity.isSessionEnded = false
                    // Arguments must be a HashMap; anything else is rejected through the activity.
                    val map = arguments as? HashMap<*, *>
                    if (map != null) {
                        // Only the exact string "live" keeps live mode; a missing value, or one
                        // like "LIVE", becomes "vod".
                        val streamType = if ((map["streamType"] as? String ?: "") != "live") "vod" else "live"
                        val length = map["length"] as? String ?: "0.0"
                        val movieName = map["movieName"] as? String ?: ""
                        val mediaId = map["mediaId"] as? String
                        val mediaInfo = Media.createMediaObject(
                            movieName,
                            mediaId ?: "",
                            length.toDouble(),
                            streamType,
                            Media.MediaType.Video
                        )
                        // Stored statically so track_play can restart a session with it after
                        // track_sessionEnd.
                        MainActivity.mediaInfo = mediaInfo
                        val currentTracker = MainActivity.mediaTracker
                        // The tracker is created once and reused; an existing one has its current
                        // session ended before the new session begins.
                        if (currentTracker == null) {
                            MainActivity.mediaTracker = Media.createTracker()
                        } else {
                            currentTracker.trackSessionEnd()
                        }
                        MainActivity.mediaTracker?.beginSession(mediaInfo)
                        // The playhead defaults to 0.0 when time is absent; like length, it must
                        // parse as a Double.
                        val time = map["time"] as? String ?: "0.0"
                        MainActivity.mediaTracker?.updateCurrentPlayhead(time.toDouble())
                        val isPlay = map["isPlay"] as? String
                        // Any non-empty isPlay string starts play tracking; an absent or empty
                        // value leaves the session unplayed.
                        if ((isPlay ?: "").length > 0) {
                            MainActivity.mediaTracker?.trackPlay()
                        }
                        result.success(true)
                        return
                    }
                    activity.rejectArguments(call, result)
                    return
                }
                "opt_in" -> {
                    MobileCore.setPrivacyStatus(MobilePrivacyStatus.OPT_IN)
                    result.success(true)
                    return
                }
                "screen" -> {
                    val map = arguments as? HashMap<*, *>
                    // Formats local time and weekday in US English, for example "3:05 PM|Monday".
                    val format: DateFormat = SimpleDateFormat("h:mm a|EEEE", Locale.US)
                    if (map != null) {
                        val screenName = map["screenName"] as? String ?: ""
                        // The page name is the screen name prefixed with "radio:"; a missing
                        // screenName gives just "radio:".
                        val page = "radio:$screenName"
                        val pageTitle = map["pageTitle"] as? String ?: ""
                        val pageUrl = "http://netradio.example/radio/$screenName"
                        // The splash screen starts a new visit, so its referer is cleared to null.
                        if (screenName == "splash") {
                            MainActivity.lastPageUrl = null
                        }
                        // A linked map keeps the keys in insertion order when the context data is
                        // sent.
                        val contextData = linkedMapOf(
                            "ev_page" to page,
                            "ev_layer1" to "radio",
                            "ev_layer2" to page,
                            "ev_layer3" to page,
                            "ev_layer4" to page,
                            "ev_time_yohbi" to format.format(Date()),
                            "ev_push_permit" to activity.pushPermissionStatus(),
                            "pr_page" to page,
                            "pr_page_title" to pageTitle,
                            "pr_layer1" to "radio",
                            "pr_layer2" to page,
                            "pr_layer3" to page,
                            "pr_layer4" to page,
                            "pr_url_and_parm" to pageUrl,
                            "pr_url" to pageUrl,
                            "pr_referer" to MainActivity.lastPageUrl,
                            "pr_domain_id" to "netradio.example",
                            "pr_site" to "netradio.example",
                            "pr_sdr_ver" to "7.7.0",
                            "pr_container01" to (map["prop56"] as? String)
                        )
                        // A missing stateName is passed as null to trackState.
                        val stateName = map["stateName"] as? String
                        MobileCore.trackState(stateName, contextData)
                        // Both the in-memory value and the preferences entry are updated, so the
                        // next screen call uses this URL as its referer.
                        MainActivity.lastPageUrl = pageUrl
                        Preferences.getDefault(activity).edit().putString("lastPrUrl", pageUrl).apply()
                        result.success(true)
                        return
                    }
                    activity.rejectArguments(call, result)
                    return
                }
                "track_sessionEnd" -> {
                    // Flags the session as ended so the next track_play begins a new session with
                    // the stored media info.
                    MainActivity.isSessionEnded = true
                    MainActivity.mediaTracker?.trackSessionEnd()
                    result.success(true)
                    return
                }
                "media_start_event" -> {
                    val map = arguments as? HashMap<*, *>
                    val format: DateFormat = SimpleDateFormat("h:mm a|EEEE", Locale.US)
                    if (map != null) {
                        val screenName = map["screenName"] as? String
                        // A missing screenName gives the page "radio:".
                        val page = "radio:" + (screenName ?: "")
                        val actionName = map["actionName"] as? String ?: ""
                        // The action id is the action name prefixed with "[radio]"; for example,
                        // "play" becomes "[radio]play".
                        val actionId = "[radio]$actionName"
                        val movieId = map["movieId"] as? String ?: ""
                        // An action name of "" is sent when none was supplied.
                        MobileCore.trackAction(
                            actionName,
                            linkedMapOf(
                                "ev_page" to page,
                                "ev_layer1" to "radio",
                                "ev_layer2" to page,
                                "ev_layer3" to page,
                                "ev_layer4" to page,
                                "ev_time_yohbi" to format.format(Date()),
                                "ev_push_permit" to activity.pushPermissionStatus(),
                                "ev_action_id" to actionId,
                                "ce_action" to "1",
                                "pr_domain_id" to "netradio.example",
                                "pr_site" to "netradio.example",
                                "pr_sdr_ver" to "7.7.0",
                                "ev_vod_contents_id" to movieId,
                                "pr_action_id" to actionId
                            )
                        )
                        result.success(true)
                        return
                    }
                    activity.rejectArguments(call, result)
                    return
                }
                "proxy_settings" -> {
                    // Reads the JVM proxy system properties; both must be present and the port
                    // must parse as an Int.
                    val host = System.getProperty("http.proxyHost")
                    val port = System.getProperty("http.proxyPort")?.toIntOrNull()
                    if (host != null && port != null) {
                        result.success(mapOf("host" to host, "port" to port))
                        return
                    }
                    // An empty map is the answer when no usable proxy is set, for example when the
                    // port text is not numeric.
                    result.success(emptyMap<String, Any>())
                    return
                }
                "track_complete" -> {
                    // Does nothing when no tracker exists yet, but still answers true.
                    MainActivity.mediaTracker?.trackComplete()
                    result.success(true)
                    return
                }
                "custom_event" -> {
                    val map = arguments as? HashMap<*, *>
                    val format: DateFormat = SimpleDateFormat("h:mm a|EEEE", Locale.US)
                    if (map != null) {
                        val screenName = map["screenName"] as? String ?: ""
                        val page = "radio:$screenName"
                        val actionName = map["actionName"] as? String
                        val actionId = "[radio]" + (actionName ?: "")
                        val prop57 = map["prop57"] as? String
                        // On series_detail the value goes to ev_vod_contents_id instead of pr_container02.
                        val container02 = if (screenName == "series_detail") null else prop57
                        val contextData = linkedMapOf(
                            "ev_page" to page,
                            "ev_layer1" to "radio",
                            "ev_layer2" to page,
                            "ev_layer3" to page,
                            "ev_layer4" to page,
                            "ev_time_yohbi" to format.format(Date()),
                            "ev_push_permit" to activity.pushPermissionStatus(),
                            "ev_action_id" to actionId,
                            "ce_action" to "1",
                            "pr_domain_id" to "netradio.example",
                            "pr_site" to "netradio.example",
                            "pr_sdr_ver" to "7.7.0",
                            "pr_action_id" to actionId,
                            "pr_container01" to (map["prop56"] as? String),
                            "pr_container02" to container02
                        )
                        if (screenName == "series_detail") {
                            contextData["ev_vod_contents_id"] = map["prop57"] as? String
                        }
                        // The action name is sent as given, so a missing one passes null to
                        // trackAction while the action id above falls back to "[radio]".
                        val action = map["actionName"] as? String
                        MobileCore.trackAction(action, contextData)
                        result.success(true)
                        return
                    }
                    activity.rejectArguments(call, result)
                    return
                }
                "move_to_background" -> {
                    // Moves the whole task to the background instead of finishing the activity.
                    activity.moveTaskToBack(true)
                    result.success(true)
                    return
                }
                "track_play" -> {
                    // After track_sessionEnd, play reopens a session with the stored media info
                    // before tracking play.
                    if (MainActivity.isSessionEnded) {
                        MainActivity.isSessionEnded = false
                        MainActivity.mediaTracker?.beginSession(MainActivity.mediaInfo)
                    }
                    MainActivity.isPaused = false
                    MainActivity.mediaTracker?.trackPlay()
                    result.success(true)
                    return
                }
                "lifecycle_start" -> {
                    MobileCore.startLifecycle()
                    result.success(true)
                    return
                }
                "track_pause" -> {
                    // Only the static flag and the tracker change; no playback is paused here.
                    MainActivity.isPaused = true
                    MainActivity.mediaTracker?.trackPause()
                    result.success(true)
                    return
                }
                "update_current_playhead" -> {
                    // The argument must be a boxed Double; any other value, including an Integer
                    // such as 5, gives a playhead of 0.0.
                    val playhead = arguments as? Double
                    MainActivity.mediaTracker?.updateCurrentPlayhead(playhead ?: 0.0)
                    result.success(true)
                    return
                }
                else -> {}
            }
        }
        // Reached for a null method name or a name matched by no branch above.
        result.notImplemented()
    }
}
