package jp.evnedor.netradio;

import android.app.Application;
import android.content.Intent;
import android.media.AudioTrack;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.ByteBuffer;
import java.security.Permission;
import java.time.Duration;

import jp.evnedor.netradio.playservice.RadiruService;
import jp.evnedor.netradio.playservice.ondemand.RadiruOndemandService;

/**
 * The device's part for the play services. The live one, which the manifest puts in its own process
 * ":play": as the system would, it creates RadiruService for the first intent that starts it, hands
 * each intent to onStartCommand, and destroys the service once it has stopped itself; a start of the
 * on-demand service reaches the instance that runs already. onDestroy ends
 * with System.exit(0), which on a device ends the ":play" process only: here that exit ends the
 * onDestroy call instead of the JVM. The device also has an AAC decoder, which ExoPlayer finds in
 * the codec list, and an audio output that plays in real time.
 */
public final class PlayHost {
	private PlayHost(){}

	static final String AAC = "OMX.host.aac.decoder";

	/** The running service, or null while its process is not there. */
	static RadiruService service;
	/** The last intent handed to the service. */
	static Intent last;
	private static int startId;
	private static Application device;

	/** Delivers the intents started since the last call; ends a service that stopped itself. */
	static void deliver(){
		Application app = RuntimeEnvironment.getApplication();
		if(device != app){
			// a new device: no service runs yet
			device = app;
			service = null;
			decoder();
		}
		ShadowApplication shadow = Shadows.shadowOf(app);
		for(Intent intent; (intent = shadow.getNextStartedService()) != null; ){
			String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
			// the on-demand service runs already (Host.start made it for the activity to bind)
			if(name.equals(RadiruOndemandService.class.getName()) && Host.ondemandService != null){
				Host.ondemandService.onStartCommand(intent, 0, ++startId);
				continue;
			}
			if(!name.equals(RadiruService.class.getName())) continue;
			endIfStopped();
			if(service == null){
				service = Robolectric.buildService(RadiruService.class, intent).create().get();
			}
			// on a device the service's own main thread may wait (e.g. for the analytics library's
			// worker) while time goes on for every other thread: the clock keeps moving meanwhile
			Thread clock = new Thread(() -> {
				try{ for(;;){ Thread.sleep(10); ShadowSystemClock.advanceBy(Duration.ofMillis(10)); } }catch(InterruptedException done){}
			});
			clock.setDaemon(true);
			clock.start();
			try{
				service.onStartCommand(last = intent, 0, ++startId);
			}finally{
				clock.interrupt();
			}
		}
		endIfStopped();
	}

	private static void endIfStopped(){
		if(service == null || !Shadows.shadowOf(service).isStoppedBySelf()) return;
		RadiruService ending = service;
		service = null;
		// Java 17 still lets a SecurityManager refuse the exit: the refusal ends onDestroy where
		// the device ends the process, after all of onDestroy's own work. Where Java no longer
		// allows one, the process ends without onDestroy.
		try{
			System.setSecurityManager(new SecurityManager(){
				@Override public void checkPermission(Permission perm){}
				@Override public void checkExit(int status){ throw new SecurityException("process :play ends"); }
			});
		}catch(UnsupportedOperationException noSecurityManager){
			return;
		}
		try{
			ending.onDestroy();
		}catch(SecurityException processEnds){
			// the end of the ":play" process
		}finally{
			System.setSecurityManager(null);
		}
	}

	/** An AAC decoder that turns each frame into 1024 silent 16-bit samples per channel. */
	private static void decoder(){
		MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2);
		CodecProfileLevel lc = new CodecProfileLevel();
		lc.profile = CodecProfileLevel.AACObjectLC;
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(AAC).setCapabilities(
			MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
				.setProfileLevels(new CodecProfileLevel[]{ lc }).build()).build());
		int[] channels = { 2 };
		ShadowMediaCodec.addDecoder(AAC, new ShadowMediaCodec.CodecConfig(8192, 8192, new ShadowMediaCodec.CodecConfig.Codec(){
			@Override public void onConfigured(MediaFormat f, Surface s, MediaCrypto c, int flags){
				channels[0] = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			}
			@Override public void process(ByteBuffer in, ByteBuffer out){
				if(in.hasRemaining()) out.put(new byte[1024 * 2 * channels[0]]);
				in.position(in.limit());
			}
		}));
	}

	/**
	 * The device's audio output (robolectric.properties names it): it plays what it is given at the
	 * pace of real time, where Robolectric's own AudioTrack counts all written audio as played.
	 */
	@Implements(AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack {
		@RealObject AudioTrack track;
		private long playedNanos, last;

		@Implementation @Override protected int getPlaybackHeadPosition(){
			long now = System.nanoTime(), rate = track.getSampleRate();
			if(track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && last != 0) playedNanos += now - last;
			last = now;
			// an underrun: what was not written is not played
			playedNanos = Math.min(playedNanos, super.getPlaybackHeadPosition() * 1000000000L / rate);
			return (int)(playedNanos * rate / 1000000000L);
		}

		@Implementation @Override protected void flush(){
			super.flush();
			playedNanos = 0;
		}
	}
}
