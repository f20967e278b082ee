/*
 * Builds notification builders that share one colour, icon, title and text, picking a notification
 * channel on API 26 and later. With neither sound nor vibration it registers a fixed
 * low-importance channel. Otherwise it reuses an existing channel whose sound URI and vibration
 * presence match the request. Failing that, it creates a new default-importance channel under a
 * random id, set up with the requested sound and vibration. Below API 26 no channel is used.
 */
package jp.evnedor.netradio.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.util.Random;

import jp.evnedor.netradio.R;

@SuppressWarnings("Convert2Diamond")
public class RadiruNotification {


	/**
	 * Passes null for both sound and vibration, so on API 26+ this always ends on the fixed
	 * low-importance channel.
	 */
	public static NotificationCompat.Builder builder(final Context context, final String title, final String text){
		return builder(context,title,text,null,null);
	}

	// 音やバイブの設定が同じチャンネルがあればそれを使う
	public static NotificationCompat.Builder builder(final Context context,final String title,final String text,final @Nullable Uri sound_uri,final @Nullable long[] vibrationPattern){
		NotificationCompat.Builder builder;

		if(Build.VERSION.SDK_INT >= 26 ){

			final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

			if( sound_uri ==null && vibrationPattern ==null){
				// デフォルトの通知チャンネル設定
				final NotificationChannel ch = new NotificationChannel("radiru2","通知",NotificationManager.IMPORTANCE_LOW);
				// Registering a channel whose id already exists is accepted by the platform, so
				// this call runs on every build.
				nm.createNotificationChannel(ch);
				builder = new NotificationCompat.Builder(context,ch.getId());
			}else {
				boolean match = false;
				NotificationChannel ch = null;
				{
					// 同じ音の指定とバイブの指定を持つチャンネルがあれば使う
					for( final NotificationChannel c  : nm.getNotificationChannels() ){
						final Uri t_sound = c.getSound();
						final long[] t_vibrationPattern = c.getVibrationPattern();
						// A channel without a sound only matches a request without a sound, and a
						// channel with a sound only matches a request with the same sound.
						if( t_sound == null ? sound_uri != null : ( sound_uri == null || ! t_sound.toString().equalsIgnoreCase( sound_uri.toString()))) continue;
						// Only whether a vibration pattern exists is compared, not its contents,
						// so a request for {0,100} reuses a channel created with {0,500}.
						if( (t_vibrationPattern == null && vibrationPattern == null)
							|| (t_vibrationPattern != null &&  vibrationPattern != null )
						){
							match = true;
							ch = c;
							break;
						}
					}

					if(!match){
						// The id is the prefix plus a number from 0 to 99999, e.g. "radiru4821".
						// Sound and vibration cannot be changed once a channel is registered,
						// which is why the loop above reuses matching channels instead of editing
						// one.
						ch = new NotificationChannel("radiru" + new Random().nextInt(100000), "通知", NotificationManager.IMPORTANCE_DEFAULT);
						if(sound_uri!=null){
							ch.setSound(sound_uri,new AudioAttributes.Builder()
								.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
								.setUsage(AudioAttributes.USAGE_NOTIFICATION)
								.build());
						}else{
							// An explicit null sound makes the channel silent instead of using the
							// platform default sound.
							ch.setSound(null,null);
						}

						if(vibrationPattern!=null){
							ch.enableVibration(true);
							ch.setVibrationPattern(vibrationPattern);
						}else{
							ch.enableVibration(false);
						}

						nm.createNotificationChannel(ch);
					}

					builder = new NotificationCompat.Builder(context,ch.getId());
				}
			}
		}else{
			builder = new NotificationCompat.Builder(context);
		}

		// These settings are applied on every path, after the channel choice; the caller gets the
		// builder back and can still change it before building.
		builder.setColor( 0xff7b7b7b );
		builder.setContentTitle( title );
		builder.setContentText( text );
		builder.setSmallIcon( R.drawable.noti_24dp );

		return builder;
	}

}
