/*
 * Tests sharing from the live player screen. Each share opens the share panel, taps one target and
 * reads the activity that tap started from the shadow application. It checks the tweet browser
 * link, the Facebook toast and then a direct post once a matching activity is registered, and mail
 * sent through a chooser.
 */
package jp.evnedor.netradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Sharing the programme on air from the live player. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * The share button must be tapped first, since it shows the target buttons. The result is null
	 * when the tap starts no activity.
	 */
	private static Intent share(ShadowApplication app, String target){
		Host.tap("btnShare");
		Host.tap(target);
		return app.getNextStartedActivity();
	}

	/** The tweet page in the browser, the Facebook app (the toast while none is installed), mail through a chooser. */
	@Test public void shareToEachTarget() throws Exception{
		ActRoot act = Host.toTop();
		ShadowApplication app = Shadows.shadowOf(act.getApplication());
		Host.tap("btnFooterPlayer");
		// The title on air is read once here; every shared text is checked against it.
		String title = ((TextView) Host.find("tvProgramTitle")).getText().toString();

		Intent tweet = share(app, "btnTwitter");
		assertEquals(Intent.ACTION_VIEW, tweet.getAction());
		assertEquals("/intent/tweet", tweet.getData().getPath());
		String text = tweet.getData().getQueryParameter("text");
		assertTrue(text, text.contains(title));

		// No installed activity handles the Facebook share yet, so nothing starts and a toast
		// appears instead.
		assertNull(share(app, "btnFacebook"));
		assertEquals("Facebookアプリがインストールされていません",
			((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
		ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.katana.ShareActivity");
		ShadowPackageManager pm = Shadows.shadowOf(act.getPackageManager());
		pm.addActivityIfNotPresent(facebook);
		// The filter needs ACTION_SEND, text/plain and CATEGORY_DEFAULT so that the share intent
		// resolves to the registered component.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "text/plain");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(facebook, filter);
		Intent post = share(app, "btnFacebook");
		assertEquals(facebook, post.getComponent());
		// The posted text must be contained in the tweet text, which already contains the title.
		assertTrue(text.contains(post.getStringExtra(Intent.EXTRA_TEXT)));

		Intent chooser = share(app, "btnMail");
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The subject must equal the value of email_subject_now in the served config.xml.
		assertTrue(Host.data("config.xml").contains("\"email_subject_now\"><value text=\"" + mail.getStringExtra(Intent.EXTRA_SUBJECT) + "\""));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(title));
	}
}
