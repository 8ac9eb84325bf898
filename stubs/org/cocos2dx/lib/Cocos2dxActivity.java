// Stand-in for the cocos2d-x engine's activity, which is not rebuilt here: it only hands itself to
// Cocos2dxHelper when created, as the engine's does.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cocos2dxHelper.init(this);
	}
}
