/*
 * Runs the whole pick-then-share flow once and prints what each step produced instead of
 * asserting. It waits on the main looper for the pick callback, then shares the copy only if one
 * was made.
 */
package jp.obraro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import java.io.File;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Does the game's C++ side's part: launches AppActivity, picks the image given as -Dimage=FILE
 * through ImagePicker, then shares the copy with the text given as -Dtext=TEXT.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeSideExample {
	/**
	 * Volatile so the polling loop sees the values written by the listener callbacks.
	 */
	private volatile String copyPath;
	private volatile boolean done;

	@Test
	public void run() throws Exception {
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

		ImagePicker.requestSelectImage(new SelectImageEventListener(0) {
			@Override
			public void onSuccess(long delegate, String path) {
				// Decodes only the bounds, to print the copy's width and height.
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, o);
				System.out.println("onSuccess(" + path + ") " + o.outWidth + "x" + o.outHeight);
				copyPath = path;
				done = true;
			}

			@Override
			public void onCancelled(long delegate) {
				System.out.println("onCancelled()");
				done = true;
			}

			@Override
			public void onFailed(long delegate) {
				System.out.println("onFailed()");
				done = true;
			}
		});

		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
		System.out.println("picker: " + picker.intent);
		// Needs -Dimage; without it getProperty returns null and the File constructor throws.
		Uri image = Uri.fromFile(new File(System.getProperty("image")));
		shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image));
		// Waits up to about 30 s, running main-thread work between sleeps until a callback sets
		// done.
		for (int i = 0; i < 3000 && !done; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// A cancel, a failure or a timeout leaves copyPath null, so nothing is shared.
		if (copyPath == null) {
			return;
		}

		SystemUtils.shareImageWithTwitter(System.getProperty("text"), copyPath);
		// Depending on the installed clients this is a chooser wrapping the send Intent or the
		// send Intent itself, as SystemUtilsTest checks.
		Intent share = shadow.getNextStartedActivity();
		System.out.println("started: " + share + " text=" + share.getStringExtra(Intent.EXTRA_TEXT)
				+ " stream=" + share.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
