/*
 * Holds application state for tracking: login flag, member info, push permission, tracking version
 * and SdrVersion, each settable directly or filled from a JSON config through setConfigData. A
 * null Boolean or String field means no value yet, and setConfigData fills only such fields unless
 * forced, so values set beforehand survive a normal config load. Privacy status is not a field;
 * its getter and setter go straight to the Adobe Mobile Config. The context is held only through a
 * weak reference.
 */
package jp.or.evnedor.tracker;

import android.content.Context;
import android.location.Location;

import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アプリケーションの状態を保持する。
 * 以下の状態値を保持する
 * ・ログインしているか
 * ・会員情報
 * ・Push許可されているか
 * ・トラッキングバージョン
 * ・SdrVersion
 */
public class ApplicationStateHandler {
    private final static String TAG = ApplicationStateHandler.class.getSimpleName();
    /**
     * Weak so this handler does not keep the context alive; get() may return null once it is
     * collected.
     */
    WeakReference<Context> mWeakContext;
    /**
     * Last config passed to setConfigData, kept even when no field is taken from it.
     */
    JSONObject mConfigData;
    /**
     * Null until set by the setter or by setConfigData; null is what lets a non-forced config load
     * fill it.
     */
    Boolean mIsLoggedIn;
    MemberInfo mMemberInfo;
    Boolean mIsPushPermit;
    String mTrackingVersion;
    String mSdrVersion;
    Location mLatestLocation;
    public ApplicationStateHandler(Context context) {
        mWeakContext = new WeakReference<Context>(context);
    }
    public void setIsLoggedIn(Boolean isLoggedIn) {
        mIsLoggedIn = isLoggedIn;
    }
    public void setMemberInfo(MemberInfo memberInfo) {
        mMemberInfo = memberInfo;
    }
    public void setIsPushPermit(Boolean isPermit) {
        mIsPushPermit = isPermit;
    }
    public void setTrackingVersion(String trackingVersion) {
        mTrackingVersion = trackingVersion;
    }
    public void setSdrVersion(String sdrVersion) {
        mSdrVersion = sdrVersion;
    }
    /**
     * Privacy goes to the Adobe SDK global config, so every user of that SDK in the process sees
     * the change.
     */
    public void setPrivacyStatus(MobilePrivacyStatus privacyLevel) {
        Config.setPrivacyStatus(privacyLevel);
    }
    public Boolean isLoggedIn() {
        return mIsLoggedIn;
    }
    public MemberInfo getMemberInfo() {
        return mMemberInfo;
    }
    public Boolean isPushPermit() {
        return mIsPushPermit;
    }
    public String getTrackingVersion() {
        return mTrackingVersion;
    }
    public String getSdrVersion() {
        return mSdrVersion;
    }
    public MobilePrivacyStatus getPrivacyStatus() {
        return Config.getPrivacyStatus();
    }

    /**
     * isForce must not be null, as it is unboxed in each condition; getBoolean or getString throws
     * JSONException when a key is present but its value cannot be converted.
     */
    void setConfigData(JSONObject configData, Boolean isForce) throws JSONException {
        mConfigData = configData;
        // Example: after setIsLoggedIn(true), a non-forced load of a config with loggedIn false
        // leaves the flag true; with isForce true it becomes false.
        if(isForce || mIsLoggedIn == null) {
            // A missing key gives false, not null, so later non-forced loads no longer touch this
            // field.
            mIsLoggedIn = mConfigData.has("loggedIn") && mConfigData.getBoolean("loggedIn");
        }
        if(isForce || mTrackingVersion == null) {
            // A missing key gives an empty string, which is non-null, so it also counts as set for
            // later loads.
            mTrackingVersion = mConfigData.has("trackingVersion") ? mConfigData.getString("trackingVersion"):"";
        }
        if(isForce || mIsPushPermit == null) {
            mIsPushPermit = mConfigData.has("pushPermit") && mConfigData.getBoolean("pushPermit");
        }
        if(isForce || mSdrVersion == null) {
            mSdrVersion = mConfigData.has("sdrVersion") ? mConfigData.getString("sdrVersion") : "";
        }
    }
}
