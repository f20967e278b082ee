/*
 * Acts as one shared adapter for many unrelated callback interfaces: each overridden method casts
 * the fixed `target` to the one type that callback needs, and `dispatch` and `handleMessage` also
 * branch on the fixed `kind`. A mismatched `kind`/`target` pair fails with a ClassCastException at
 * the cast, not earlier. `handleMessage` serves host-side channel calls by reading arguments from
 * the message list by position, running one action and replying with a one-element list or a
 * wrapped error. `handleReply` turns a Dart-side reply into a `ReplyResult` for the pending
 * JavaScript confirm callback. Beyond `kind` and `target`, both set at construction and never
 * reassigned, no state is kept.
 */
package app.webview.bridge

import loader.ItemLoader
import loader.LoadedItem

import subtitle.CueEncoding
import subtitle.SubtitleWriter
import subtitle.TimedCues

import playback.PlaybackInfo
import playback.PlaybackSnapshot
import playback.PlayerInterface
import playback.TrackGroupInfo

import text.CueBatch

import util.Consumer
import util.ListenerList
import util.MathHelpers

import android.net.http.SslCertificate
import android.os.Build
import android.webkit.ClientCertRequest
import android.webkit.CookieManager
import android.webkit.PermissionRequest

import analytics.AnalyticsCallback

import collect.FrozenList
import collect.ListBuilders

import com.adobe.marketing.mobile.AdobeCallback
import com.adobe.marketing.mobile.MobileCore
import com.sikmi.radiru_app.MainActivity

import errors.ErrorWrapper

import extractor.Seeker
import extractor.StreamMetadata

import functions.Transform

import messaging.MessageChannel
import messaging.ReplySink

import pigeon.HostApi
import pigeon.PigeonUtils

import prefs.Preferences

import results.Failures

import selection.TrackChooser

import source.Source
import source.SourceItem
import source.SourceRegistry
import source.SourceTable

import java.io.IOException
import java.util.Arrays

import webview.ApiError
import webview.AssetManagerApi
import webview.ClientCertRequestApi
import webview.ClientProxyApi
import webview.CookieManagerApi
import webview.CookieManagerProxyApi
import webview.DNameApi
import webview.FlutterAssetManager
import webview.HandlerProxyApi
import webview.InstanceManager
import webview.JsConfirmRequest
import webview.PermissionRequestApi
import webview.ProxyApiRegistrar
import webview.ReplyResult
import webview.SslCertificateApi
import webview.WebChromeClientProxyApi

/** Shared callback whose behaviour for several callbacks is chosen by [kind]. */
class WebViewPigeonHandler(
    val kind: Int,
    val target: Any,
) : AdobeCallback<Any?>,
    Transform,
    Consumer,
    ListenerList.Event,
    SourceTable.ItemCallback,
    SourceTable.ItemResolver,
    MessageChannel.ReplyListener,
    TrackChooser.TrackInfo.Factory,
    MessageChannel.MessageListener,
    Seeker.TimestampConverter {
    /**
     * Pins `kind` to 7 and makes `playbackInfo` the target, while `eventInfo` is not used. Kind 7
     * has no case of its own in `dispatch`, so it reaches the else branch and hands `playbackInfo`
     * to `AnalyticsCallback.onPlaybackInfo`.
     */
    constructor(
        eventInfo: AnalyticsCallback.EventInfo,
        playbackInfo: PlaybackInfo,
    ) : this(7, playbackInfo)

    /**
     * Requires `target` to be the MainActivity. The stored "initFlg" preference is read and passed
     * into the AdobeInitHandler given to `MobileCore.d`, after `MobileCore.a()` has been called.
     */
    override fun call(value: Any?) {
        val tracker = MainActivity.mediaTracker
        MobileCore.a()
        // The default of true applies whenever the key has never been written, so a fresh install
        // reads true.
        val isFirstUse = Preferences.getDefault(target as MainActivity).getBoolean("initFlg", true)
        MobileCore.d(AdobeInitHandler(isFirstUse))
    }

    /**
     * Every incoming cue set is encoded and appended to `writer.samples`, whatever its time. It is
     * only written out right away when it passes the seek-time check below.
     */
    override fun accept(value: Any?) {
        val eventData = value as TimedCues
        val writer = target as SubtitleWriter
        val sampleSignedInfo = SubtitleWriter.Sample(
            eventData.startTimeUs,
            CueEncoding.encode(eventData.cues, eventData.durationUs),
        )
        writer.samples.add(sampleSignedInfo)
        val windowStartTimeUs = writer.seekTimeUs
        // The check is bypassed when `seekTimeUs` holds Long.MIN_VALUE + 1. Otherwise only cues at
        // or after it are written: with `seekTimeUs` 5_000_000, a cue at 4_000_000 is stored but
        // not written, and one at 5_000_000 is written.
        if (windowStartTimeUs == -9223372036854775807L || eventData.startTimeUs >= windowStartTimeUs) {
            writer.write(sampleSignedInfo)
        }
    }

    /**
     * The cast of `target` only asserts that it is an ItemLoader. The value is returned unchanged,
     * and a null input passes through as null.
     */
    override fun apply(value: Any?): Any? {
        target as ItemLoader
        val cachingKey = value as LoadedItem?
        return cachingKey
    }

    /**
     * Kinds 4, 5 and 6 treat `block` as a PlayerInterface.Listener and each send a different
     * payload taken from `target`. Every other kind, including 7, treats `block` as an
     * AnalyticsCallback.
     */
    override fun dispatch(block: Any?) {
        when (kind) {
            4 -> {
                block as PlayerInterface.Listener
                block.onPlayerUpdate((target as androidx.media3.exoplayer.d_2).M)
            }

            5 -> {
                block as PlayerInterface.Listener
                block.onTextUpdate(target as CueBatch)
            }

            6 -> {
                block as PlayerInterface.Listener
                block.onSnapshot(target as PlaybackSnapshot)
            }

            else -> {
                block as AnalyticsCallback
                block.onPlaybackInfo(target as PlaybackInfo)
            }
        }
    }

    /**
     * Passes the item straight to the Consumer held as `target`, and `caller` is ignored.
     */
    override fun forward(
        item: SourceItem,
        caller: Source.Caller,
    ) {
        target as Consumer
        target.accept(item)
    }

    /**
     * Converts a time in microseconds into a sample index as position × sampleRate / 1_000_000.
     * For example, 2_500_000 at 44100 gives 110250. The multiplication runs before the division,
     * so the fraction is truncated only once, at the end. The result then goes through
     * `MathHelpers.clamp` with bounds 0 and totalSamples − 1.
     */
    override fun clampPosition(position: Long): Long {
        target as StreamMetadata
        return MathHelpers.clamp(
            position * target.sampleRate / 1000000L,
            0L,
            target.totalSamples - 1L,
        )
    }

    /**
     * Builds one CandidateTrack per track index in `group`, pairing index i with support value
     * `tracks[i]` and the selection parameters held in `target`. `tracks` must have at least
     * `group.length` entries, and a zero-length group yields an empty list.
     */
    override fun createTracks(
        rendererIndex: Int,
        group: TrackGroupInfo,
        tracks: IntArray,
    ): FrozenList<*>? {
        val factory = ListBuilders.EMPTY
        val trackGroups = ListBuilders.Builder<TrackChooser.CandidateTrack>()
        for (i in 0..<group.length) {
            val support = tracks[i]
            val info = target as TrackChooser.Parameters
            val trackType = TrackChooser.CandidateTrack(rendererIndex, group, i, info, support)
            trackGroups.add(trackType)
        }
        return trackGroups.build()
    }

    /**
     * `index` is ignored. The FrozenList held in `target` is handed with `caller` to
     * `registry.resolve`, and its result is returned as is.
     */
    override fun resolveSource(
        registry: SourceRegistry,
        caller: Source.Caller,
        index: Int,
    ): Any? {
        val factory = registry.resolve(
            caller,
            target as FrozenList<*>,
        )
        return factory
    }

    /**
     * The reply protocol works as follows. A list longer than one element carries code, message
     * and details, and is turned into a failure. A one-element list holds the Boolean answer, and
     * a null element becomes a "null-error". Anything that is not a list, including null, means
     * the channel could not be reached. Each path completes the confirm callback exactly once.
     */
    override fun handleReply(reply: Any?) {
        val channel = (target as JsConfirmRequest).callback
        if (reply is List<*>) {
            if (reply.size > 1) {
                val error = Failures.of(
                    ApiError(
                        reply[0] as String,
                        reply[1] as String,
                        reply[2] as String?,
                    ),
                )
                channel.invoke(ReplyResult(error))
            } else if (reply[0] == null) {
                val error = com.adobe.marketing.mobile.a_2.l(
                    "null-error",
                    "Flutter api returned null value for non-null return value.",
                    "",
                )
                channel.invoke(ReplyResult(error))
            } else {
                channel.invoke(ReplyResult(reply[0] as Boolean))
            }
        } else {
            val error = com.adobe.marketing.mobile.a_2.l(
                "channel-error",
                "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebChromeClient.onJsConfirm'.",
                "",
            )
            channel.invoke(ReplyResult(error))
        }
    }

    /**
     * Each branch casts `target` and its arguments outside the try, so a malformed message throws
     * before any reply is sent. Inside the try, success replies with a list holding the result, or
     * `listOf(null)` for actions without one. A thrown exception is turned into an error reply
     * instead.
     */
    override fun handleMessage(
        message: Any?,
        reply: ReplySink,
    ) {
        when (kind) {
            10 -> {
                val cookieManager = target as HostApi
                // Kind 10 alone uses `PigeonUtils.wrapError` rather than `ErrorWrapper.wrap`,
                // replacing the whole list when the query throws.
                var wrapped: ArrayList<Any?> = ArrayList()
                try {
                    wrapped.add(0, cookieManager.query())
                } catch (exception: Throwable) {
                    wrapped = PigeonUtils.wrapError(exception)
                }
                reply.reply(wrapped)
            }

            12 -> {
                val api = target as InstanceManager
                var wrapped: Any?
                try {
                    // Empties all four tracking collections. If one clear throws, the ones cleared
                    // before it stay empty and the error is replied.
                    api.identifiers.clear()
                    api.weakInstances.clear()
                    api.strongInstances.clear()
                    api.pendingReferences.clear()
                    wrapped = listOf(null)
                } catch (exception: Throwable) {
                    wrapped = ErrorWrapper.wrap(exception)
                }
                reply.reply(wrapped)
            }

            13 -> {
                val api = target as ClientCertRequestApi
                val request = message as List<*>
                val client = request[0] as ClientCertRequest
                var wrapped: Any?
                try {
                    client.ignore()
                    wrapped = listOf(null)
                } catch (exception: Throwable) {
                    wrapped = ErrorWrapper.wrap(exception)
                }
                reply.reply(wrapped)
            }

            14 -> {
                val api: CookieManagerApi = target as CookieManagerProxyApi
                val request = message as List<*>
                // Registers the process-wide CookieManager under the identifier chosen by the Dart
                // side. Later calls that carry this identifier then resolve to that singleton.
                val views = request[0] as Long
                var wrapped: Any?
                try {
                    (api.registrar as ProxyApiRegistrar).instanceManager.addInstance(views, CookieManager.getInstance())
                    wrapped = listOf(null)
                } catch (exception: Throwable) {
                    wrapped = ErrorWrapper.wrap(exception)
                }
                reply.reply(wrapped)
            }

            15 -> {
                val api = target as HandlerProxyApi
                val request = message as List<*>
                // Creates a new HandlerProxyApi.Impl bound to this API and registers it under the
                // identifier supplied in the message.
                val nativeApiData = request[0] as Long
                var wrapped: Any?
                try {
                    (api.registrar as ProxyApiRegistrar).instanceManager.addInstance(
                        nativeApiData,
                        HandlerProxyApi.Impl(api),
                    )
                    wrapped = listOf(null)
                } catch (exception: Throwable) {
                    wrapped = ErrorWrapper.wrap(exception)
                }
                reply.reply(wrapped)
            }

            16 -> {
                val api = target as AssetManagerApi
                val request = message as List<*>
                val responseApi = request[0] as FlutterAssetManager
                val path = request[1] as String
                var wrapped: Any?
                try {
                    val fileList: List<String>
                    try {
                        // `AssetManager.list` may return null, and that case is replied as an
                        // empty list rather than an error.
                        val files = responseApi.assetManager.list(path)
                        if (files == null) {
                            fileList = ArrayList()
                        } else {
                            fileList = Arrays.asList(*files)
                        }
                    } catch (e: IOException) {
                        // The IOException is rethrown without its original type, so the outer
                        // catch wraps a RuntimeException that keeps only the message.
                        throw RuntimeException(e.message)
                    }
                    wrapped = listOf(fileList)
                } catch (exception: Throwable) {
                    wrapped = ErrorWrapper.wrap(exception)
                }
                reply.reply(wrapped)
            }

            17 -> {
                val api = target as PermissionRequestApi
                val request = message as List<*>
                val webChromeApi = request[0] as PermissionRequest
                var wrapped: Any?
                try {
                    // Denies the whole permission request. The `api` cast only asserts the target
                    // type.
                    webChromeApi.deny()
                    wrapped = listOf(null)
                } catch (exception: Throwable) {
                    wrapped = ErrorWrapper.wrap(exception)
                }
                reply.reply(wrapped)
            }

            18 -> {
                val api = target as SslCertificateApi
                val request = message as List<*>
                val certificate = request[0] as SslCertificate
                var wrapped: Any?
                try {
                    // The DName object itself goes back in the reply, not a string form of it.
                    wrapped = listOf(certificate.issuedTo)
                } catch (exception: Throwable) {
                    wrapped = ErrorWrapper.wrap(exception)
                }
                reply.reply(wrapped)
            }

            19 -> {
                val api = target as DNameApi
                val request = message as List<*>
                val val_t = request[0] as SslCertificate.DName
                var wrapped: Any?
                try {
                    val responseJson = val_t.uName
                    wrapped = listOf(responseJson)
                } catch (exception: Throwable) {
                    wrapped = ErrorWrapper.wrap(exception)
                }
                reply.reply(wrapped)
            }

            21 -> {
                val api = target as WebChromeClientProxyApi
                val request = message as List<*>
                val client = request[0] as WebChromeClientProxyApi.WebChromeClientImpl
                val enabled = request[1] as Boolean
                var wrapped: Any?
                try {
                    // Stores the Boolean from the second argument on the given client instance.
                    client.flagValue = enabled
                    wrapped = listOf(null)
                } catch (exception: Throwable) {
                    wrapped = ErrorWrapper.wrap(exception)
                }
                reply.reply(wrapped)
            }

            else -> {
                // Any kind not matched above ends up here, so an unrecognised kind is handled as
                // creation of a client under `request[0]`.
                val api = target as ClientProxyApi
                val request = message as List<*>
                val identifier = request[0] as Long
                var wrapped: Any?
                try {
                    val instanceManager = (api.registrar as ProxyApiRegistrar).instanceManager
                    // Newer platforms get the full client implementation, older ones the compatibility one.
                    instanceManager.addInstance(
                        identifier,
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ClientProxyApi.Impl(api) else ClientProxyApi.CompatImpl(api),
                    )
                    wrapped = listOf(null)
                } catch (exception: Throwable) {
                    wrapped = ErrorWrapper.wrap(exception)
                }
                reply.reply(wrapped)
            }
        }
    }
}
