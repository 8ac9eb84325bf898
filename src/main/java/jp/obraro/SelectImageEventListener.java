/*
 * Holds an opaque long handle and passes it to the matching native method whenever one of the
 * three result callbacks fires.
 */
package jp.obraro;

public class SelectImageEventListener {
	private long mDelegate;
	SelectImageEventListener(long delegate) {
		mDelegate = delegate;
	}
	public void onSuccess(String path) {
		onSuccess(mDelegate, path);
	}
	public native void onSuccess(long delegate, String path);
	
	public void onCancelled() {
		onCancelled(mDelegate);
	}
	public native void onCancelled(long delegate);
	
	public void onFailed() {
		onFailed(mDelegate);
	}
	public native void onFailed(long delegate);
}
