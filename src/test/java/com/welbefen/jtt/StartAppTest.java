/*
 * Drives a first launch under Robolectric, from the welcome screen through the guide and login
 * screens into the main screen, and checks which fragment and title the first tab shows. Each
 * screen is reached from the one before it with follow, and the main looper is advanced by hand
 * wherever the app waits on queued or delayed work.
 */
package com.welbefen.jtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.welbefen.jtt.fragment.PropertyFragment;
import com.welbefen.jtt.ui.GuideActivity;
import com.welbefen.jtt.ui.LoginActivity;
import com.welbefen.jtt.ui.MainActivity;
import com.welbefen.jtt.ui.WelcomeActivity;
import com.welbefen.jtt.utils.SharedPref;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Starts the app as Android does (MyApp, then the launcher WelcomeActivity) and walks a first run. */
public class StartAppTest extends AppTestBase {

	@Test
	public void firstRunShowsGuideThenLoginThenSkipOpensFirstTab() {
		// setup() takes the activity through create, start and resume and makes it visible, as a
		// launch from the home screen would.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// the update check answers, then the first run waits before the guide
		waitFor(() -> !"".equals(new SharedPref(welcome).getString("version_name", "")));
		// Runs every main-looper message due within the next three seconds, which takes in the
		// first run's delayed step before the guide.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		GuideActivity guide = follow(welcome, GuideActivity.class);
		// Called directly, with null for the View a click would pass.
		guide.startApp(null);
		LoginActivity login = follow(guide, LoginActivity.class);
		click(login, R.id.button2);
		MainActivity main = follow(login, MainActivity.class);
		// Runs what the main looper has queued, such as a pending fragment commit, so the lookup
		// below can find the first tab's fragment.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.fragmentContent) instanceof PropertyFragment);
		String title = ((TextView) main.findViewById(R.id.title)).getText().toString();
		assertEquals(main.getString(R.string.text_nav1), title);
		System.out.println("红酒窝 started: WelcomeActivity -> GuideActivity -> LoginActivity -> 跳过 -> MainActivity, tab \"" + title + "\"");
	}
}
