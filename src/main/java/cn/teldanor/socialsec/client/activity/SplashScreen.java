/*
 * Shows the splash layout, sets up push, update checks, the image loader and the HTTP response
 * cache, then runs a background pre-check and a waiting thread side by side. PreCheckTask stores
 * its answer in certPreCheckBean, which the waiting thread reads to decide whether to open
 * MainPage and which onPostExecute reads to decide whether to show the refusal dialog. A touch
 * wakes the waiting thread early through notifyAll on the same thread object it waits on.
 */
package cn.teldanor.socialsec.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;

import cn.teldanor.socialsec.client.net.CertPreCheckBean;
import cn.teldanor.socialsec.client.net.DataReader;
import cn.teldanor.socialsec.client.oversea.R;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.message.PushAgent;
import com.umeng.update.UmengUpdateAgent;

/**
 * 启动界面活动
 */
public class SplashScreen extends Activity {
	// 启动等待的线程,如果超过预定时间,则加载应用程序.
	private Thread mSplashThread;

	/**
	 * Null until PreCheckTask stores a result, and still null if preCheck returns null; the splash
	 * thread treats null as no answer and continues.
	 */
	private CertPreCheckBean certPreCheckBean;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		initApp();
		doPreCheck();
		// Started right after the task, so the wait and the pre-check run at the same time.
		initAndStartNextActivity();
	}

	/**
	 * Initialize the application include some items that need to be loaded.
	 */
	private void initApp() {
		// Enable the push function
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.enable();
		mPushAgent.onAppStart();

		// Allow updates of the APP over any network, not only wifi
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(this);

		// Initialize the Universal Image Loader
		if (!imageLoader.isInited()) {
			// RGB_565 stores 2 bytes per pixel instead of 4, and IN_SAMPLE_INT decodes with an
			// integer sample size, both lowering memory use.
			DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					getApplicationContext())
					.memoryCache(new WeakMemoryCache())
					.defaultDisplayImageOptions(defaultOptions).build();
			imageLoader.init(config);

		}

		// Enable the cache function
		DataReader dr = new DataReader();
		dr.enableHttpResponseCache();
	}

	private void initAndStartNextActivity() {
		mSplashThread = new Thread() {
			@Override
			public void run() {
				// Timeline: wait 2 s, and if no result has arrived wait up to 2 s more, so
				// MainPage opens after about 4 s at most; a tap ends the current wait early.
				waitTwoSeconds();
				if (certPreCheckBean == null) {
					waitTwoSeconds();
				}
				// With no result the app continues anyway. An unsupported result stops here, and
				// the dialog from PreCheckTask closes the screen instead. A splash already closed
				// with Back opens nothing.
				if (!SplashScreen.this.isFinishing()
						&& (certPreCheckBean == null || certPreCheckBean.isSupported())) {
					Intent i = new Intent(SplashScreen.this, MainPage.class);
					startActivity(i);
					SplashScreen.this.finish();
				}
			}

			private void waitTwoSeconds() {
				try {
					// Inside this Thread subclass, this is mSplashThread, the same monitor
					// onTouchEvent notifies; an interrupt just ends the wait.
					synchronized (this) {
						wait(2000);
					}
				} catch (InterruptedException ex) {
				}
			}
		};

		mSplashThread.start();
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		if (evt.getAction() == MotionEvent.ACTION_DOWN) {
			// Every touch returns true, but only a press wakes the thread.
			synchronized (mSplashThread) {
				mSplashThread.notifyAll();
			}
		}
		return true;
	}

	private void doPreCheck() {
		if (certPreCheckBean == null) {
			new PreCheckTask().execute();
		}
	}

	private class PreCheckTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			DataReader dr = new DataReader();
			// Runs on the task's worker thread, off the main thread.
			certPreCheckBean = dr.preCheck(SplashScreen.this);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A null result shows no dialog, and the splash thread then opens MainPage.
			if (certPreCheckBean != null && !certPreCheckBean.isSupported()) {
				showAlertDialog();
			}
		}

		private void showAlertDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this);
			builder.setMessage(certPreCheckBean.getMessage());
			builder.setTitle("提示");
			builder.setNegativeButton("确定",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Finishing here is the only way out after an unsupported result,
							// since the splash thread opens nothing in that case.
							SplashScreen.this.finish();
						}
					});
			builder.show();
		}
	}
}
