/*
 * Copies an image picked by content Uri into the app's private tmp folder as a PNG, scaled down to
 * fit a 1280x1280 box, without blocking the UI thread. onPreExecute shows a blocking spinner.
 * doInBackground empties the tmp folder, decodes the Uri in two passes (bounds, then a subsampled
 * decode), shrinks any remaining excess with resizeToFit and writes the file. onPostExecute
 * dismisses the spinner and reports the path or the failure to the CopyImageListener. Any error in
 * the background becomes a null file, which ends in onCopyImageFailed.
 */
package jp.obraro;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

import jp.obraro.game.cutinbattle.R;
import jp.obraro.util.SHA1;

public class CopyImageFromUriTask extends AsyncTask<String, Integer, File> {
	private static final String TAG = "CopyImageFromUriTask";
	
	private Context mContext;
	private Uri mUri;
	private CopyImageListener mCopyImageListener;
	/**
	 * Created in onPreExecute and dismissed in onPostExecute; both run on the UI thread.
	 */
	private ProgressDialog mProgressDialog;
	
	public CopyImageFromUriTask(Context context, Uri uri, CopyImageListener listener) {
    	mContext = context;
    	mUri = uri;
    	mCopyImageListener = listener;
	}

	/**
	 * For each run that reaches onPostExecute, exactly one of these two is called, on the UI
	 * thread.
	 */
	public interface CopyImageListener {
		public void onCopyImageSuccess(String path);
		public void onCopyImageFailed();
	}
	
	@Override
	protected void onPreExecute() {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage(mContext.getString(R.string.during_saving_image));
		// Not cancelable, so the user can't dismiss it while the copy is still running.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// A failure to show the dialog is only printed, so the copy still goes ahead.
		try {
			mProgressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	@Override
	protected void onPostExecute(File file) {
		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		
		// A null file means doInBackground caught an error; the exists check also rejects a file
		// that is gone by now.
		if (file == null || !file.exists()) {
			mCopyImageListener.onCopyImageFailed();
			return;
		}
		mCopyImageListener.onCopyImageSuccess(file.getPath());
	}
	

    /**
     * Returns 1 unless the image exceeds 1080 wide or 1920 high and is larger than 1280 on some
     * side; otherwise takes the smaller floored ratio to the requested size and rounds an odd
     * result up to even. Example with a 1280 box: 4000x3000 gives ratios 3.125 and 2.34, floored
     * to 3 and 2, so 2; 3840x3840 gives 3, raised to 4.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        float ratioWidth = (float) options.outWidth / reqWidth;
        float ratioHeight = (float) options.outHeight / reqHeight;
        int inSampleSize = 1;
        
        if (width > 1080 || height > 1920) {
            // Images within 1280 on both sides are decoded at full size, even when they are over
            // 1080 wide or 1920 high.
            if(height <= 1280 && width <= 1280) {
            	return 1;
            }
            
            // Can be 0 when one side is below the requested size: 1000x2000 gives floors 0 and 1.
            // Since 0 is even, it is returned as is, and BitmapFactory treats values below 1 as 1.
            inSampleSize = (int)Math.min(Math.floor(ratioWidth), Math.floor(ratioHeight));

            // Make the sample size an even number
            while(true) {
	            // Runs at most twice, since any odd number plus one is even.
	            if(inSampleSize % 2 == 0) {
	            	break;
	            }
	            inSampleSize += 1;
            }
        }

        return inSampleSize;
    }
	

	/**
	 * Deletes the regular files left in the tmp folder by earlier runs and keeps subdirectories.
	 * It runs before saving, so earlier copies don't pile up.
	 */
	private void cleanTempDirectory() {
		File tempDir = new File(mContext.getFilesDir() + File.separator + "tmp");
		if(!tempDir.exists()) {
			return;
		}
		
		for(File file: tempDir.listFiles()) {
			if(file.isFile() == false) {
				continue;
			}
			file.delete();
		}
	}
	
	/**
	 * Decodes the full image through a read-only file descriptor, with no subsampling or resizing.
	 */
	private Bitmap getBitmapFromUri(Uri uri) throws IOException {
		ParcelFileDescriptor fd = mContext.getContentResolver().openFileDescriptor(uri, "r");
		Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor());
		fd.close();
		
		return bitmap;
	}

	
	/**
	 * Decodes the Uri so the result fits within reqWidth x reqHeight. A bounds-only pass reads the
	 * size, then a subsampled decode follows, then an exact scale-down if the sampled image is
	 * still too large.
	 */
	private Bitmap getBitmapFromUriWithResize(Uri uri, int reqWidth, int reqHeight) throws IOException {
		// Get Image Size
		InputStream is = mContext.getContentResolver().openInputStream(uri);
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Bounds-only mode fills outWidth and outHeight without allocating pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, o);
		Log.i(TAG, "Original Image Size: " + o.outWidth + " x " + o.outHeight);
		// This pass consumes the stream, so the Uri is opened again below for the real decode.
		is.close();
		
		
		// Decode Image
		final int sampleSize = calculateInSampleSize(o, reqWidth, reqHeight);

		is = mContext.getContentResolver().openInputStream(uri);
		Bitmap bitmap;
		try {
			o = new BitmapFactory.Options();
			o.inSampleSize = sampleSize;
			bitmap = BitmapFactory.decodeStream(is, null, o);
			// If decodeStream returns null, getWidth here throws, and the generic catch in
			// doInBackground turns it into a failure.
			Log.i(TAG, "Sample Size: 1/" + o.inSampleSize + ", size=" + bitmap.getWidth() + "x" + bitmap.getHeight());
		} finally {
			is.close();
		}
		
		
		// Example: a 3000x2000 image gets sample size 2 and decodes to 1500x1000, which is still
		// wider than 1280, so it is scaled to 1280x853.
		if(bitmap.getWidth() > reqWidth || bitmap.getHeight() > reqHeight) {
			Bitmap resizedBitmap = resizeToFit(bitmap, reqWidth, reqHeight);
			// The sampled bitmap is recycled as soon as the scaled copy exists, which frees its
			// pixels early.
			bitmap.recycle();
			Log.i(TAG, "resizeToFit: size=" + resizedBitmap.getWidth() + "x" + resizedBitmap.getHeight());
			bitmap = resizedBitmap;
		}
		
		
		return bitmap;
	}
	

	/**
	 * Writes the bitmap as a PNG under filesDir/tmp, creating the folder if needed, and returns
	 * the file. The name is the SHA1 hex of the current time in milliseconds.
	 */
	private File saveBitmap(Bitmap bitmap) throws IOException, NoSuchAlgorithmException {
		File outDir = new File(mContext.getFilesDir() + File.separator + "tmp");
		if(!outDir.exists()) {
			outDir.mkdirs();
		}
		
		// get outfile
		String dateTime = String.format("%d", System.currentTimeMillis());
		String fileName = "select_image_" + SHA1.hexdigest(dateTime) + ".png";
		File outFile = new File(outDir.getPath() + File.separator + fileName);
		
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(outFile);
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
		} finally {
			if (out != null) {
				out.close();
			}
		}

		return outFile;
	}
	
	
	@Override
	protected File doInBackground(String... param) {
		try {
			cleanTempDirectory();
			Bitmap bitmap = getBitmapFromUriWithResize(mUri, 1280, 1280);
			File outFile = saveBitmap(bitmap);
			// Only the file path goes back to the UI thread, so the pixels are released right
			// after saving.
			bitmap.recycle();

			return outFile;
		} catch (IOException e) {
			Log.e(TAG, "IOException: " + e.getMessage());
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "OutOfMemoryError: " + e.getMessage());
		} catch (Exception e ) {
			Log.e(TAG, "error: " + e.getMessage());
		}
		return null;
	}

	
	/*
	 * Resize the specified bitmap according to the specified box size.
	 *
	 * @param bitmap
	 * @param boxWidth
	 * @param boxHeight
	 */
	public Bitmap resizeToFit(Bitmap bitmap, int boxWidth, int boxHeight) {
		Size newSize = calcBoxFitSize(boxWidth, boxHeight, bitmap.getWidth(), bitmap.getHeight());

		// Filtering is on for smoother downscaling; the input bitmap stays with the caller, which
		// recycles it.
		Bitmap resizeBitmap = Bitmap.createScaledBitmap(bitmap, newSize.width, newSize.height, true);
		// Return a mutable copy of the scaled bitmap
		return resizeBitmap.copy(resizeBitmap.getConfig(),true); 
	}
	

	/**
	 * Returns the size unchanged if it already fits; otherwise scales both sides by the smaller
	 * box ratio and rounds to the nearest pixel. Example: 3000x2000 in a 1280x1280 box uses scale
	 * 0.4267 and gives 1280x853.
	 */
	public Size calcBoxFitSize(int boxWidth, int boxHeight, int width, int height) {
		if(width <= boxWidth && height <= boxHeight) {
			return new Size(width, height);
		}
		
		double scale = Math.min((double) boxWidth / width, (double) boxHeight / height);
		int scaledWidth = (int)(width * scale + 0.5);
		int scaledHeight = (int)(height * scale + 0.5);
		
		return new Size(scaledWidth, scaledHeight);
	}
	
	
	/**
	 * A plain mutable width and height pair, returned by calcBoxFitSize.
	 */
	class Size {
		public int width;
		public int height;
		
		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}
	
}
