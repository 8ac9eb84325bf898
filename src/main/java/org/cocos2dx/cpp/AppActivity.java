/*
 * Lets native code ask for an image from the system document picker and hear back through a
 * SelectImageEventListener. performFileSearch stores the listener and starts the picker.
 * onActivityResult then either reports a cancel at once or hands the picked URI to
 * CopyImageFromUriTask, whose copy outcome goes to that same listener.
 */
package org.cocos2dx.cpp;

import android.content.Intent;

import org.cocos2dx.lib.Cocos2dxActivity;

import jp.obraro.CopyImageFromUriTask;
import jp.obraro.SelectImageEventListener;

public class AppActivity extends Cocos2dxActivity {
	private static final int READ_REQUEST_CODE = 42;

	private SelectImageEventListener mSelectImageEventListener;

	public void performFileSearch(SelectImageEventListener listener) {
		mSelectImageEventListener = listener;
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		startActivityForResult(intent, READ_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != READ_REQUEST_CODE) {
			return;
		}
		// Kept in a final local so the callbacks keep this listener even if a later search
		// replaces the field before the copy ends.
		final SelectImageEventListener listener = mSelectImageEventListener;
		if (resultCode != RESULT_OK || data == null || data.getData() == null) {
			listener.onCancelled();
			return;
		}
		new CopyImageFromUriTask(this, data.getData(), new CopyImageFromUriTask.CopyImageListener() {
			@Override
			public void onCopyImageSuccess(String path) {
				listener.onSuccess(path);
			}

			@Override
			public void onCopyImageFailed() {
				listener.onFailed();
			}
		}).execute();
	}
}
