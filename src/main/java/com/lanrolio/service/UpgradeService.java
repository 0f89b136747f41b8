/*
 * Downloads an app update APK into a folder on external storage, shows its progress in a
 * notification and opens the package installer once the file passes a check. onStartCommand reads
 * the app name and URL from the intent and installs at once if an already-downloaded file passes
 * checkApkFile; otherwise it posts an ongoing notification and starts AppUpgradeThread. The thread
 * downloads through DownloadUtils, whose listener updates the notification and posts
 * DOWNLOAD_COMPLETE or DOWNLOAD_FAIL to the main-thread handler, which installs or reports failure
 * and then stops the service. The worker sets destFile, which the listener and the handler read
 * later.
 */
package com.lanrolio.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.lanrolio.R;
import com.lanrolio.action.MainActivity;
import com.lanrolio.util.Constant;
import com.lanrolio.util.DownloadUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * 应用更新服务
 * 下载完成时自动安装
 */
public class UpgradeService extends Service {
	/**
	 * Taken from the start intent; appName is also the file name inside the download folder, and
	 * updateUrl is passed to the downloader.
	 */
	private String appName;
	private String updateUrl;
	/**
	 * Set in onStartCommand before the worker starts, so they exist by the time any download
	 * callback or failure message uses them.
	 */
	private NotificationManager notificationManager = null;
	private Notification notification = null;
	private Notification.Builder builder = null;
	private PendingIntent pendingIntent = null;
	/**
	 * destDir may be set in onStartCommand or later by the worker; destFile is set only by the
	 * worker and read by the listener and the handler.
	 */
	private File destDir = null;
	private File destFile = null;
	/**
	 * Appended to the external storage root path, so the folder is the root followed by
	 * /lanrolio/download.
	 */
	static final private String DOWNLOAD_DIR = "/lanrolio/download";

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case Constant.DOWNLOAD_COMPLETE:
					install(destFile);
					break;
				case Constant.DOWNLOAD_FAIL:
					Toast.makeText(getApplicationContext(), "下载失败啦~~(>_<)~~", Toast.LENGTH_SHORT).show();
					notificationManager.cancel(Constant.notificationId);
					break;
				default:
					break;
			}
			// Runs for every message, including unknown codes, so each completion or failure ends
			// the service.
			stopSelf(); // 下载结束，停止服务
		}
	};

	public DownloadUtils.DownloadListener downloadListener = new DownloadUtils.DownloadListener() {
		@Override
		public void downloading(int progress) {
			// The maximum is fixed at 100, so progress is read as a percentage: 42 fills 42 of 100
			// and shows 42%.
			builder.setProgress(100, progress, false).setContentInfo(progress + "%");
			notification = builder.build();
			notificationManager.notify(Constant.notificationId, notification);
		}

		@Override
		public void downloaded() {
			// setProgress(0, 0, false) removes the bar, and clearing ongoing lets the user dismiss
			// the finished notification.
			builder.setDefaults(Notification.DEFAULT_SOUND).setProgress(0, 0, false).setContentInfo("100%").setContentText("下载完成").setOngoing(false);
			notification = builder.build();
			notificationManager.notify(Constant.notificationId, notification);
			// The notification says done before this check; only an existing APK that passes
			// checkApkFile is installed, anything else takes the failure path.
			if (destFile.exists() && destFile.isFile() && checkApkFile(destFile.getPath())) {
				handler.sendEmptyMessage(Constant.DOWNLOAD_COMPLETE);
			} else {
				handler.sendEmptyMessage(Constant.DOWNLOAD_FAIL);
			}
		}
	};

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent means the system restarted the service with nothing to download;
		// START_NOT_STICKY asks it not to restart again.
		if (intent == null) { // 进程被杀后系统重启服务，没有下载信息
			stopSelf();
			return START_NOT_STICKY;
		}
		appName = intent.getStringExtra("appName");
		updateUrl = intent.getStringExtra("updateUrl");
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			destDir = new File(Environment.getExternalStorageDirectory().getPath() + DOWNLOAD_DIR);
			Log.e("[service] destDir", destDir.getPath());
			if (destDir.exists()) {
				// This local object is separate from the destFile field, which the worker sets
				// later.
				File destFile = new File(destDir.getPath() + "/" + appName);
				if (destFile.exists() && destFile.isFile() && checkApkFile(destFile.getPath())) {
					Log.e("service", "文件存在，直接安装...");
					install(destFile); // 已经下载好了
					stopSelf(); // 停止服务
					return super.onStartCommand(intent, flags, startId);
				}
			}
		}
		Intent myIntent = new Intent();
		// SINGLE_TOP reuses MainActivity when tapping the notification if it is already on top.
		myIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		myIntent.setClass(getApplication().getApplicationContext(), MainActivity.class);
		pendingIntent = PendingIntent.getActivity(this, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		builder = new Notification.Builder(this);
		builder.setContentTitle("多一口").setContentInfo("0%").setOngoing(true).setContentText("正在加速下载中...").setContentIntent(pendingIntent).setSmallIcon(R.drawable.app);
		notification = builder.build();
		// Cancelling first clears any earlier notification with the shared id before the new
		// ongoing one is posted.
		notificationManager.cancel(Constant.notificationId);
		notificationManager.notify(Constant.notificationId, notification);
		new AppUpgradeThread().start();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 *   提示及安装
	 * @param apkFile
	 */
	public void install(File apkFile) {
		Log.e("install", "开始安装...");
		// A file Uri with the APK MIME type asks the system to open the installer; NEW_TASK is
		// needed because a Service has no task of its own.
		Uri uri = Uri.fromFile(apkFile);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * 检查下载的apk文件
	 * @param apkFilePath
	 * @return
	 */
	public boolean checkApkFile(String apkFilePath) {
		boolean result = false;
		try {
			// A null result means the file could not be parsed as a package and counts as invalid;
			// any exception also gives false.
			PackageInfo pInfo = getPackageManager().getPackageArchiveInfo(apkFilePath, PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
			if (pInfo == null) {
				result = false;
			} else{
				result = isSignedLikeThisApp(pInfo);
			}
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		Log.e("checkApkFile", "result:" + result);
		return result;
	}

	/**
	 * Accepts the archive only when it has this app's package name and the same set of signatures
	 * as the installed copy; comparing HashSets ignores order and duplicates, and missing or empty
	 * signatures on either side reject it.
	 */
	private boolean isSignedLikeThisApp(PackageInfo archiveInfo) throws PackageManager.NameNotFoundException {
		if (!getPackageName().equals(archiveInfo.packageName)) {
			return false;
		}
		PackageInfo installed = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
		if (archiveInfo.signatures == null || archiveInfo.signatures.length == 0
				|| installed.signatures == null || installed.signatures.length == 0) {
			return false;
		}
		return new HashSet<>(Arrays.asList(archiveInfo.signatures)).equals(new HashSet<>(Arrays.asList(installed.signatures)));
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service; binding returns no interface.
		return null;
	}

	/**
	 * The download blocks, so it runs on this separate thread.
	 */
	class AppUpgradeThread extends Thread {
		@Override
		public void run() {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				// destDir is still null here when onStartCommand saw no mounted storage; the state
				// is checked again above.
				if (destDir == null) {
					destDir = new File(Environment.getExternalStorageDirectory().getPath() + DOWNLOAD_DIR);
				} if(!destDir.exists()) {
					// If the folder cannot be created, the handler reports failure and stops the
					// service.
					if(!destDir.mkdirs()){
						Log.e("AppUpgradeThread", destDir.getAbsolutePath());
						handler.sendEmptyMessage(Constant.DOWNLOAD_FAIL);
						return;
					}
				}
				destFile = new File(destDir.getPath() + "/" + appName);
				// Repeats the reuse check because onStartCommand checks only when the folder
				// already exists; here install and stopSelf run on the worker thread.
				if (destFile.exists() && destFile.isFile() && checkApkFile(destFile.getPath())) {
					install(destFile); // 已经下载好了
					stopSelf();
				} else {
					try {
						// Exceptions thrown by the download become DOWNLOAD_FAIL; progress and
						// completion arrive through downloadListener.
						DownloadUtils.download(updateUrl, destFile, false, downloadListener);
					} catch (Exception e) {
						handler.sendEmptyMessage(Constant.DOWNLOAD_FAIL);
						e.printStackTrace();
					}
				}
			} else {
				// Without mounted external storage there is nowhere to save the APK, so it fails
				// at once.
				handler.sendEmptyMessage(Constant.DOWNLOAD_FAIL);
			}
		}
	}
}
