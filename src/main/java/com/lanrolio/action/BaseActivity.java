/*
 * Base activity giving subclasses two helpers: a short toast that any thread may request, because
 * it is posted to the UI thread, and the loading spin animation from resources.
 */
package com.lanrolio.action;

import android.app.Activity;
import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.lanrolio.R;

/**
 * 视图基类
 */
public class BaseActivity extends Activity {

	/**
	 * 显示提示，可在任意线程调用
	 */
	public void showMessage(final CharSequence message) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 加载中的旋转动画
	 */
	public Animation getLoadingAnimation(Context context) {
		return AnimationUtils.loadAnimation(context, R.anim.loading);
	}
}
