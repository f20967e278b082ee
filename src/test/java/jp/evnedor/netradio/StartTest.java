package jp.evnedor.netradio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/** The host creates App1, then ActRoot, which opens the splash as its first page. */
	@Test public void startsThroughApp1WithTheSplash(){
		ActRoot act = Host.start(new Intent(Intent.ACTION_MAIN));
		assertTrue(act.getApplication() instanceof App1);
		assertNotNull(App1.ui_backend);
		assertTrue(act.page_get() instanceof FragmentSplash);
	}
}
