/*
 * Checks SystemUtils' static helpers against an AppActivity built fresh for each test; building it
 * runs Cocos2dxActivity.onCreate, which registers it with Cocos2dxHelper. The tests cover image
 * sharing through a FileProvider content URI: a chooser aimed at the Twitter client when one is
 * installed, a plain send otherwise, and a toast for a path outside the provider. They also cover
 * clipboard copy, ISO 8601 formatting and parsing with the default zone pinned to Asia/Tokyo, the
 * version name, and opening the market page or a URL.
 */
package jp.obraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.TimeZone;

import jp.obraro.game.cutinbattle.R;

import org.cocos2dx.cpp.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SystemUtilsTest {
	private static final String AUTHORITY = "jp.obraro.game.cutinbattle.fileprovider";

	private AppActivity activity;
	private TimeZone defaultZone;

	@Before
	public void setUp() throws Exception {
		// FileProvider keeps the roots it first read, but each test has its own files directory.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		defaultZone = TimeZone.getDefault();
		// Asia/Tokyo is UTC+9 all year, which fixes the default-zone results below; tearDown
		// restores the previous zone for later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(defaultZone);
	}

	private String writeImage() throws Exception {
		File image = new File(activity.getFilesDir(), "screenshot.png");
		// An empty file is enough, since only the path and the URI built from it are checked.
		new FileOutputStream(image).close();
		return image.getPath();
	}

	private void assertSharesImageWithText(Intent send, String text) {
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The files-directory path becomes a content URI under the provider authority, with files
		// as the root's segment.
		assertEquals("content://" + AUTHORITY + "/files/screenshot.png", stream.toString());
	}

	@Test
	public void shareImageWithTwitterOffersTheTwitterClientInAChooser() throws Exception {
		ComponentName client = new ComponentName("com.twitter.android", "com.twitter.android.PostActivity");
		// Registers an activity for the client package with an ACTION_SEND image/png filter, so
		// the package manager resolves the share to it.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(client);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("image/png");
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(client, filter);

		SystemUtils.shareImageWithTwitter("my score", writeImage());

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(activity.getString(R.string.twitter_client_chooser_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.twitter.android", target.getPackage());
		assertSharesImageWithText(target, "my score");
	}

	@Test
	public void shareImageWithTwitterFallsBackToPlainSend() throws Exception {
		SystemUtils.shareImageWithTwitter("my score", writeImage());

		// With no such client registered, the send Intent itself is started rather than a chooser.
		assertSharesImageWithText(shadowOf(activity).getNextStartedActivity(), "my score");
	}

	@Test
	public void shareImageWithTwitterShowsToastForPathOutsideProvider() {
		// The cache directory is outside the provider roots here, so nothing starts and the toast
		// shows the no-client message.
		SystemUtils.shareImageWithTwitter("my score", new File(activity.getCacheDir(), "x.png").getPath());

		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.msg_not_found_twitter_clients), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void copyTextToClipboard() {
		SystemUtils.copyTextToClipboard("room 1234");
		// Runs any main-thread work queued by the call before the clipboard is read.
		shadowOf(Looper.getMainLooper()).idle();

		ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("room 1234", cm.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void getIso8601StringTimeZoneDefault() {
		// The argument counts seconds: 14:30:04 UTC is 23:30:04 at +09:00. The default-zone form
		// has no milliseconds and a colon in the offset, while the UTC form has .000 and Z.
		assertEquals("2026-12-17T23:30:04+09:00", SystemUtils.getIso8601StringTimeZoneDefault(1797517804));
	}

	@Test
	public void getIso8601StringTimeZoneUTC() {
		assertEquals("2026-12-17T14:30:04.000Z", SystemUtils.getIso8601StringTimeZoneUTC(1797517804));
	}

	@Test
	public void getTimeZoneDefaultOffset() {
		// The offset is in seconds: 9 × 3600 = 32400.
		assertEquals(32400, SystemUtils.getTimeZoneDefaultOffset());
	}

	@Test
	public void getUnixTimeFromIso8601StringParsesEachFormAndGivesZeroOtherwise() {
		// Milliseconds are optional and the zone may be Z or a colonless +0900. All four forms
		// give the same instant, and text in none of these forms gives 0.
		assertEquals(1797517804, SystemUtils.getUnixTimeFromIso8601String("2026-12-17T14:30:04.000Z"));
		assertEquals(1797517804, SystemUtils.getUnixTimeFromIso8601String("2026-12-17T14:30:04Z"));
		assertEquals(1797517804, SystemUtils.getUnixTimeFromIso8601String("2026-12-17T23:30:04+0900"));
		assertEquals(1797517804, SystemUtils.getUnixTimeFromIso8601String("2026-12-17T23:30:04.000+0900"));
		assertEquals(0, SystemUtils.getUnixTimeFromIso8601String("17 Dec 2026"));
	}

	@Test
	public void getVersionName() {
		assertEquals("1.0", SystemUtils.getVersionName());
	}

	@Test
	public void openMarketAppDetailPage() {
		SystemUtils.openMarketAppDetailPage();

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The market URI carries the app's package id.
		assertEquals("market://details?id=jp.obraro.game.cutinbattle", intent.getDataString());
	}

	@Test
	public void openUrl() {
		SystemUtils.openUrl("https://example.com/news");

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.com/news", intent.getDataString());
	}
}
