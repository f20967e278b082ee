package jp.evnedor.netradio;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.Context;
import android.media.session.ISessionController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * The device's media part of the host (see Host), which Robolectric lacks: the system's session
 * service (PlayHost has the decoder and the audio output). The shadow is named in
 * robolectric.properties.
 */
public final class HostMedia {
	private HostMedia(){}

	/**
	 * As the system's session service does, a controller's transport calls ("play", "seekTo" ...)
	 * reach the session's callback ("onPlay", "onSeekTo" ...); the rest keep Robolectric's answers.
	 */
	@Implements(MediaSession.class)
	public static class Session extends ShadowMediaSession {
		@RealObject MediaSession real;

		@Implementation protected void __constructor__(Context context, String tag, Bundle info){
			Shadow.invokeConstructor(MediaSession.class, real, from(Context.class, context), from(String.class, tag), from(Bundle.class, info));
			Object callback = ReflectionHelpers.getField(real, "mCbStub");
			MediaSession.Token token = real.getSessionToken();
			Object robolectric = ReflectionHelpers.getField(token, "mBinder");
			ReflectionHelpers.setField(token, "mBinder", Proxy.newProxyInstance(ISessionController.class.getClassLoader(), new Class<?>[]{ ISessionController.class }, (proxy, m, a) -> {
				String name = "on" + Character.toUpperCase(m.getName().charAt(0)) + m.getName().substring(1);
				for(Method on : callback.getClass().getMethods()){
					if(a == null || !on.getName().equals(name) || on.getParameterCount() != a.length + 2) continue;
					Object[] args = new Object[a.length + 2];
					args[0] = a[0];
					args[1] = Process.myPid();
					args[2] = Process.myUid();
					System.arraycopy(a, 1, args, 3, a.length - 1);
					return on.invoke(callback, args);
				}
				return m.invoke(robolectric, a);
			}));
		}
	}
}
