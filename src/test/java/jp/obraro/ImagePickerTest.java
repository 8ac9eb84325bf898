/*
 * Drives ImagePicker.requestSelectImage end to end under Robolectric. Each pick checks the picker
 * Intent that AppActivity started, feeds it a result, then idles the main looper until
 * RecordingListener records which callback fired. The tests cover a large image copied and scaled
 * into files/tmp as a PNG, the cancel and failure outcomes, and the box-fit size rule.
 */
package jp.obraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerTest {
	/** The C++ side's part: records the callback that reached it. */
	static class RecordingListener extends SelectImageEventListener {
		volatile String result;

		RecordingListener() {
			super(7);
		}

		@Override
		public void onSuccess(long delegate, String path) {
			result = "success " + path;
		}

		@Override
		public void onCancelled(long delegate) {
			result = "cancelled";
		}

		@Override
		public void onFailed(long delegate) {
			result = "failed";
		}
	}

	private AppActivity activity;
	private RecordingListener listener;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		listener = new RecordingListener();
	}

	/** Picks through ImagePicker, answers the document picker and waits for the callback. */
	private String pick(int resultCode, Uri uri) throws InterruptedException {
		ImagePicker.requestSelectImage(listener);
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
		assertTrue(request.intent.hasCategory(Intent.CATEGORY_OPENABLE));
		assertEquals("image/*", request.intent.getType());
		// With a null uri no data Intent is sent, so AppActivity takes its cancel branch whatever
		// the result code is.
		shadow.receiveResult(request.intent, resultCode, uri == null ? null : new Intent().setData(uri));
		// Polls for up to 3000 × 10 ms, about 30 s. Idling runs work posted to the main thread,
		// and the loop stops once a callback has set result; on timeout it returns null.
		for (int i = 0; i < 3000 && listener.result == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return listener.result;
	}

	@Test
	public void pickedImageIsCopiedFittedIntoFilesTmp() throws Exception {
		File tmp = new File(activity.getFilesDir(), "tmp");
		tmp.mkdirs();
		// A leftover from an earlier pick; the success test expects the copy step to delete it.
		File old = new File(tmp, "select_image_old.png");
		old.createNewFile();
		File image = new File(activity.getCacheDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}

		String result = pick(Activity.RESULT_OK, Uri.fromFile(image));

		// 40 lowercase hex digits is the length of a SHA-1 hex digest such as SHA1.hexdigest
		// returns.
		assertTrue(result, result.matches("success " + Pattern.quote(tmp.getPath()) + "/select_image_[0-9a-f]{40}\\.png"));
		BitmapFactory.Options copy = new BitmapFactory.Options();
		// Reads only the header, so the type and size are known without decoding pixels.
		copy.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(result.substring("success ".length()), copy);
		assertEquals("image/png", copy.outMimeType);
		// 3000×2000 fitted into the 1280 box scales by 1280/3000: width 1280, and height 2000 ×
		// 0.4267 ≈ 853.3, kept as 853.
		assertEquals(1280, copy.outWidth);
		assertEquals(853, copy.outHeight);
		assertFalse(old.exists());
	}

	@Test
	public void cancelledPickerAndUnreadableUriReachTheirCallbacks() throws Exception {
		assertEquals("cancelled", pick(Activity.RESULT_CANCELED, null));
		// Cleared because pick stops waiting as soon as result is non-null.
		listener.result = null;
		assertEquals("failed", pick(Activity.RESULT_OK, Uri.fromFile(new File(activity.getCacheDir(), "missing.png"))));
		// A picked file that is no image: each stream opened on it is closed again.
		AtomicInteger open = new AtomicInteger();
		Uri text = Uri.parse("content://documents/notes.txt");
		// Each stream counts up on open and down on close, so zero at the end shows that every
		// stream the copy opened on this non-image was closed.
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(text, () -> {
			open.incrementAndGet();
			return new ByteArrayInputStream("just text".getBytes()) {
				@Override
				public void close() {
					open.decrementAndGet();
				}
			};
		});
		listener.result = null;
		assertEquals("failed", pick(Activity.RESULT_OK, text));
		assertEquals(0, open.get());
	}

	@Test
	public void calcBoxFitSizeKeepsSmallSizesAndFitsLargeOnes() {
		// The task is never executed and only its size arithmetic is used, so it is built with a
		// null uri and listener.
		CopyImageFromUriTask task = new CopyImageFromUriTask(activity, null, null);
		CopyImageFromUriTask.Size small = task.calcBoxFitSize(1280, 1280, 800, 600);
		assertEquals(800, small.width);
		assertEquals(600, small.height);
		// 1600×1200 exceeds the 1280×1280 box, so both sides scale by 1280/1600 = 0.8, giving
		// 1280×960; 800×600 already fits and is kept as is.
		CopyImageFromUriTask.Size fitted = task.calcBoxFitSize(1280, 1280, 1600, 1200);
		assertEquals(1280, fitted.width);
		assertEquals(960, fitted.height);
	}
}
