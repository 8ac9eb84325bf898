/*
 * Casts the current engine activity to AppActivity and hands the listener to its
 * performFileSearch.
 */
package jp.obraro;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class ImagePicker {
	
	public static void requestSelectImage(SelectImageEventListener listener) {
		((AppActivity)Cocos2dxHelper.getActivity()).performFileSearch(listener);
	}
}
