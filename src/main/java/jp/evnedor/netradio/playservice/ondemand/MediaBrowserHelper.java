/*
 * onStart creates the browser and connects. When the connection arrives, mConnectionCallback
 * builds a controller from the session token and attaches every registered callback.
 * registerCallback attaches at once if a controller already exists, otherwise the callback waits
 * in the list. onStop or a suspended connection unregisters the callbacks and drops the
 * controller, but keeps the list, so the next connection attaches the same callbacks again.
 * getTransportControls works only while a controller exists.
 */
package jp.evnedor.netradio.playservice.ondemand;

import android.content.ComponentName;
import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Client side of the on-demand playback service. Between onStart() and onStop() it keeps a
 * connection to the service and forwards the session's events to the registered callbacks.
 */
public class MediaBrowserHelper {
    private final Context mContext;
    private final Class<? extends MediaBrowserServiceCompat> mServiceClass;
    /**
     * Never emptied; releaseController only unregisters the entries from the controller, so every
     * callback outlives reconnects.
     */
    private final List<MediaControllerCompat.Callback> mCallbackList = new ArrayList<MediaControllerCompat.Callback>();
    private MediaBrowserCompat mMediaBrowser;
    private MediaControllerCompat mMediaController;

    public MediaBrowserHelper(Context context, Class<? extends MediaBrowserServiceCompat> serviceClass) {
        mContext = context;
        mServiceClass = serviceClass;
    }

    public void registerCallback(MediaControllerCompat.Callback callback) {
        mCallbackList.add(callback);
        // Before the connection is made, the callback only waits in the list; onConnected attaches
        // it later.
        if (mMediaController != null) {
            attach(callback);
        }
    }

    public void onStart() {
        // Makes repeated onStart calls do nothing while a browser exists, so only one connection
        // is opened.
        if (mMediaBrowser == null) {
            mMediaBrowser = new MediaBrowserCompat(mContext, new ComponentName(mContext, mServiceClass),
                    mConnectionCallback, null);
            mMediaBrowser.connect();
        }
    }

    public void onStop() {
        // The controller is released first so its callbacks are unregistered before the browser
        // disconnects; clearing mMediaBrowser lets the next onStart build a new one.
        releaseController();
        if (mMediaBrowser != null) {
            mMediaBrowser.disconnect();
            mMediaBrowser = null;
        }
    }

    /**
     * @throws IllegalStateException while not connected to the service
     */
    public MediaControllerCompat.TransportControls getTransportControls() {
        if (mMediaController == null) {
            throw new IllegalStateException("not connected to the media service");
        }
        return mMediaController.getTransportControls();
    }

    // Registers the callback and replays the current state, so a reconnecting client is brought
    // up to date at once.
    private void attach(MediaControllerCompat.Callback callback) {
        // Needs a non-null controller; both callers make sure of that before calling.
        mMediaController.registerCallback(callback);
        MediaMetadataCompat metadata = mMediaController.getMetadata();
        if (metadata != null) {
            callback.onMetadataChanged(metadata);
        }
        PlaybackStateCompat state = mMediaController.getPlaybackState();
        if (state != null) {
            callback.onPlaybackStateChanged(state);
        }
    }

    private void releaseController() {
        if (mMediaController != null) {
            for (MediaControllerCompat.Callback callback : mCallbackList) {
                mMediaController.unregisterCallback(callback);
            }
            mMediaController = null;
        }
    }

    private final MediaBrowserCompat.ConnectionCallback mConnectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            // The session token is only available once connected, which is why the controller is
            // built here and not in onStart.
            mMediaController = new MediaControllerCompat(mContext, mMediaBrowser.getSessionToken());
            for (MediaControllerCompat.Callback callback : mCallbackList) {
                attach(callback);
            }
        }

        @Override
        public void onConnectionSuspended() {
            // From here until onConnected runs again, getTransportControls throws and
            // registerCallback only stores the callback.
            releaseController();
        }
    };
}
