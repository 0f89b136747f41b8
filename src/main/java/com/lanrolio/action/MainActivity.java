/*
 * Hosts the storefront web page in a WebView behind a timed welcome screen, and backs it with
 * native dialogs and version checks. onCreate builds the views and WebView settings, then loads
 * the site's index page. A one-shot timer swaps the welcome view for the loading view and starts
 * the update check. The shared handler shows update-check and advice results on the UI thread. The
 * page calls back through the injected JavascriptObject, which mostly posts its work to that
 * handler. Links stay in the WebView only when isShopUrl accepts them, and injected font requests
 * are served from the bundled assets.
 */
package com.lanrolio.action;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.lanrolio.R;
import com.lanrolio.entity.UpgradeInfo;
import com.lanrolio.service.UpgradeService;
import com.lanrolio.thread.AddUserAdviceThread;
import com.lanrolio.thread.LoadUpdateInfoThread;
import com.lanrolio.util.Constant;
import com.lanrolio.util.CustomDialog;
import com.lanrolio.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 主视图
 */
@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends BaseActivity {

	/**
	 * Log tag shared by every log call in the activity except the interception logs in
	 * shouldInterceptRequest.
	 */
	private static String TAG = MainActivity.class.getName();
	
	private ImageView loadicon;
	private View loadpage;
	private View mainpage;
	private WebView webview;
	private View welcome;
	private TextView head_title; // 标题
	private TextView welcome_tips_txt;
	private Typeface typeface;
	private ImageView head_logo_icon; // 头部Logo
	private CustomDialog.Builder builder;
	private Dialog dialog;
	private Timer timer;
	private Context context;
	private RequestQueue mRequestQueue;
	private Animation animation;
	/**
	 * Time of the last back press that showed the exit hint; 0 means the first press always shows
	 * the hint.
	 */
	private long exitTime = 0;
	private UpgradeInfo updateInfo; // 版本更新信息
	private Dialog toTaobaoDialog;
	private SwipeRefreshLayout refreshLayout; // 下拉刷新
	/**
	 * Static, so it is shared by all instances; it is set only by isAppInstalled, which init calls
	 * once per onCreate.
	 */
	private static boolean isTaobaoInstalled = false;
	/**
	 * Once set by the page's checkAppVersion call, nothing in this class sets it back to false.
	 */
	private boolean showLatestVersion = false; // 页面检查版本时提示已是最新

	/**
	 * Created in a field initializer, so it is bound to the thread that builds the activity, the
	 * main thread; posting to it is how the timer task and the JavaScript callbacks reach the UI.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// 意见提交失败
			case Constant.ADD_ADVICE_FAIL:
				showMessage("意见提交失败了~~~~(>_<)~~~~");
				break;
			case Constant.ADD_ADVICE_SUCCESS:
				showMessage("您的意见已提交，感谢您！");
				break;

			case 0:

				// Any version string that differs from the installed one, not just a newer one,
				// opens the upgrade dialog; since getCurrVersion falls back to "-10000", a failed
				// lookup makes any fetched version differ.
				if (updateInfo != null && !updateInfo.getVersion().equals(getCurrVersion())) {

					builder = new CustomDialog.Builder(context);
					builder.setTypeface(typeface);
					builder.setMessage(updateInfo.getDescription());
					builder.setPositiveButton("升级", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							showMessage("将在后台为您处理...");
							// UpgradeService gets the app name and download URL from the fetched
							// update info as extras.
							Intent intent = new Intent(context, UpgradeService.class);
							intent.putExtra("appName", updateInfo.getAppName());
							intent.putExtra("updateUrl", updateInfo.getUrl());
							startService(intent);
							dialog.dismiss();

						}
					});

					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							showMessage("您取消升级了~");
						}
					});

					// Stored in the dialog field and made non-cancellable by outside touches, so
					// only one of the two buttons closes it.
					dialog = builder.create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				} else if (showLatestVersion) {
					showMessage("您的版本是最新的啦~");
				}

				break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Runs on the Timer's thread, so the view changes go through the handler; cancel and purge
	 * afterwards stop the timer, which is used only once.
	 */
	TimerTask welcometask = new TimerTask() {
		public void run() { // 等待加载启动页
			handler.post(new Runnable() {
				public void run() {
					welcome.setVisibility(View.GONE);
					loadpage.setVisibility(View.VISIBLE);
					checkForUpgrade();
				}
			});

			timer.cancel();
			timer.purge();
		}
	};

	@Override
	protected void onRestart() {
		// Closes the loading dialog from openTaobaoClient when the user returns from the other
		// app.
		if (toTaobaoDialog != null) {
			toTaobaoDialog.dismiss();
		}
		super.onRestart();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.welcome);
		findViews();
		init();
		// Loaded after init so the WebViewClient and JavaScript bridge are in place before the
		// first page starts.
		webview.loadUrl("https://www.shopfront.example/app/index");
	}

	private void findViews() {

		welcome = findViewById(R.id.welcome);
		loadpage = findViewById(R.id.loadpage);
		mainpage = findViewById(R.id.mainpage);
		loadicon = (ImageView) findViewById(R.id.loadicon);
		head_logo_icon = (ImageView) findViewById(R.id.head_logo_icon);
		webview = (WebView) findViewById(R.id.webview);
		head_title = (TextView) findViewById(R.id.head_title);
		welcome_tips_txt = (TextView) findViewById(R.id.welcome_tips_txt);

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
		refreshLayout.setOnRefreshListener(new MyOnRefreshListener());
		// Both fields are still null on the first call; the checks keep an existing queue or
		// animation if the views are looked up again.
		mRequestQueue = (mRequestQueue == null) ? Volley.newRequestQueue(this) : mRequestQueue;
		animation = (animation == null) ? getLoadingAnimation(context) : animation;
		loadicon.setAnimation(animation);
		animation.start();

		head_logo_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks the page's own script to toggle its side panel; nothing happens natively.
				webview.loadUrl("javascript:showOrHideLeftLayer()");
			}
		});

		// The bundled font is loaded once here and reused by every dialog and text view that sets
		// a typeface.
		typeface = Typeface.createFromAsset(getAssets(), "fzlt.ttf");
		welcome_tips_txt.setTypeface(typeface);

	}

	/**
	 * 检查软件版本更新
	 */
	public void checkForUpgrade() {
		Log.d(TAG, "检查版本更新...");
		// A fresh UpgradeInfo is handed to the loader thread, and the handler's case 0 reads the
		// same object, so that object carries the result between the two threads.
		updateInfo = new UpgradeInfo();
		LoadUpdateInfoThread thread = new LoadUpdateInfoThread(context, handler, updateInfo, null, mRequestQueue);
		new Thread(thread).start();
	}

	private void init() {
		timer = new Timer();
		// The welcome screen stays for 2500 ms before welcometask runs.
		timer.schedule(welcometask, 2500);

		// The return value is ignored; the call is made for its side effect on isTaobaoInstalled.
		isAppInstalled(context);

		webview.getSettings().setJavaScriptEnabled(true); // 启用支持JS
		webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); // 默认缓存策略
		webview.setBackgroundColor(Color.WHITE);
		// Page scripts reach JavascriptObject's annotated methods under the name injectedObject.
		webview.addJavascriptInterface(new JavascriptObject(this), "injectedObject");
		webview.getSettings().setDefaultTextEncodingName("UTF-8");
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webview.requestFocus();
		webview.canGoBackOrForward(1);

		webview.setWebViewClient(new WebViewClient() {

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Site pages load inside the WebView; any other URL goes to the system as
				// ACTION_VIEW.
				if (isShopUrl(url)) {
					view.loadUrl(url);
					return true;
				}
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.e(TAG, "无法打开：" + url);
				}
				// Returning true even when no app could open the URL stops the WebView from
				// loading it itself.
				return true;
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// Each finished page schedules this swap again; after the first, the views are
				// already in their final state.
				handler.postDelayed(new Runnable() {
					public void run() {
						loadpage.setVisibility(View.GONE);
						mainpage.setVisibility(View.VISIBLE);
					}
				}, 2000);

				// Binds the title font to the bundled typeface.
				head_title = (TextView) findViewById(R.id.head_title);
				head_title.setTypeface(typeface); // 设置标题字体
				handler.post(new Runnable() {
					public void run() {
						// The injected style points the font at a URL that holds the
						// font-injection marker, relative to the page, so the request comes back
						// through shouldInterceptRequest below.
						webview.loadUrl("javascript:!function(){s=document.createElement('style');s.innerHTML=\"@font-face{font-family:myFont;src:url('**fontInjection**/fzlt.ttf');}*{font-family:myFont !important;}\";document.getElementsByTagName('head')[0].appendChild(s);document.getElementsByTagName('body')[0].style.fontFamily = \"myFont\";}()");
					}
				});
			}

			/** 拦截注入的字体请求，从assets返回字体文件 */
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				Log.e(TAG, "监听：" + url);
				WebResourceResponse response = super.shouldInterceptRequest(view, url);
				// A request is replaced only when it has the marker and the site's host name;
				// every other request keeps the default response.
				if (url != null && url.contains("**fontInjection**/")) {
					if (url.indexOf("shopfront.example") > -1) {
						Log.e("Intercept", "url:" + url);
						// The text after the marker is used as the asset path, e.g. a URL ending
						// in the marker followed by fzlt.ttf gives fzlt.ttf.
						String assetPath = url.substring(url.indexOf("**fontInjection**/") + "**fontInjection**/".length(),
								url.length());
						Log.e("Intercept", "assetPath:" + assetPath);
						try {
							// If the asset cannot be opened, the exception is printed and the
							// default response is returned.
							response = new WebResourceResponse("application/x-font-ttf", "UTF8", getAssets().open(assetPath));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				return response;
			}

			/** 请求的地址发生错误 */
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.e(TAG, "{errorCode:" + errorCode + ",description:" + description + ",failingUrl:" + failingUrl + "}");
				// An inline offline page replaces the failed one; its button reloads the index URL
				// in the page itself.
				String html = "<!DOCTYPE html><html><head><meta charset='UTF-8'></head><body style='width:100%;height:100%;'>"
						+ "<div style='position:fixed;top:0px;left:0px;bottom:0px;right:0px;background:#F5F5F5;display:inline-block;"
						+ "text-align:center;'><table style='width:100%;height:80%;'><tr><td><p style='font-size:16px;color:#999'>当前网络不可用，"
						+ "请检查您的网络</p><a id='reload' onclick='(function(){document.getElementById(\"reload\").style.background=\"#999\";"
						+ "document.getElementById(\"reload\").innerHTML=\"重新加载中...\";window.location.href=\"https://www.shopfront.example/app/index\"})()' "
						+ "style='padding:8px 20px;background:#f8285c;color:#FFF;text-decoration:none;font-size:15px;border-radius:16px;'"
						+ " href='javascript:;'>点击刷新</a></td></tr></table></div></body></html>";
				// A null base URL means this page has no site origin.
				view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
			}
		});

	}

	/**
	 * 判断地址是否属于本站，只有本站页面在应用内加载
	 */
	private static boolean isShopUrl(String url) {
		// A null URL, or one with no scheme or host, such as a relative link, is rejected before
		// any comparison.
		if (url == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		if (scheme == null || host == null) {
			return false;
		}
		// Lower-casing makes the scheme and host checks ignore case, so HTTPS is accepted like
		// https.
		scheme = scheme.toLowerCase();
		host = host.toLowerCase();
		// Plain http is rejected even for the site's own host.
		if (!scheme.equals("https")) {
			return false;
		}
		// Only the exact host or a subdomain matches; the leading dot in the suffix keeps out a
		// host that merely ends in the same letters.
		return host.equals("shopfront.example") || host.endsWith(".shopfront.example");
	}

	/**
	 * 进入我的意见页
	 */
	public void userAdvice() {
		View view = LayoutInflater.from(this).inflate(R.layout.advice, null);
		final EditText adviceCont = (EditText) view.findViewById(R.id.advice_cont);
		Button submit = (Button) view.findViewById(R.id.advice_sure);
		Button cancel = (Button) view.findViewById(R.id.advice_cancel);
		TextView title = (TextView) view.findViewById(R.id.advice_title);
		submit.setTypeface(typeface);
		cancel.setTypeface(typeface);
		adviceCont.setTypeface(typeface);
		title.setTypeface(typeface);
		final AlertDialog adviceDialog = new AlertDialog.Builder(this).create();
		adviceDialog.setCanceledOnTouchOutside(false); // 设置背景点击不消失
		adviceDialog.getWindow().setWindowAnimations(android.R.style.Animation_InputMethod);
		adviceDialog.setView(view, 0, 0, 0, 0); // 为dialog不留下边框
		adviceDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) { // 弹出软键盘
				InputMethodManager imm = (InputMethodManager) MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Opens the keyboard only once the dialog is shown, so the input box is on screen
				// when it asks for focus.
				imm.showSoftInput(adviceCont, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		adviceDialog.show();
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adviceDialog.dismiss();
			}
		});
		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String content = adviceCont.getText().toString();
				// Blank input shows a prompt and leaves the dialog open; the check runs on a
				// trimmed copy, but the untrimmed text is what gets sent.
				if (Utils.trimToNull(content) == null) {
					showMessage("请您填写意见！");
				} else {
					showMessage("后台提交中...");
					adviceDialog.dismiss();
					Map<String, String> paramMap = new HashMap<String, String>();
					paramMap.put("advice", content);
					// The thread receives the shared handler, whose ADD_ADVICE cases show the
					// outcome to the user.
					AddUserAdviceThread thread = new AddUserAdviceThread(context, handler, paramMap, mRequestQueue);
					new Thread(thread).start();
				}
			}
		});
	}

	/**
	 * 关于我们
	 */
	public void aboutus() {
		View view = LayoutInflater.from(this).inflate(R.layout.aboutus, null);
		TextView title = (TextView) view.findViewById(R.id.about_title);
		TextView cont = (TextView) view.findViewById(R.id.about_cont);
		title.setTypeface(typeface);
		cont.setTypeface(typeface);
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setView(view, 0, 0, 0, 0);
		dialog.getWindow().setWindowAnimations(android.R.style.Animation_Translucent);
		dialog.show();
	}

	/**
	 * 联系我们
	 */
	public void contactus() {
		View view = LayoutInflater.from(this).inflate(R.layout.contact, null);
		TextView text = (TextView) view.findViewById(R.id.contact_text);
		TextView qq = (TextView) view.findViewById(R.id.contact_qq);
		TextView wx = (TextView) view.findViewById(R.id.contact_weixin);
		text.setTypeface(typeface);
		qq.setTypeface(typeface);
		wx.setTypeface(typeface);
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setView(view, 0, 0, 0, 0);
		dialog.getWindow().setWindowAnimations(android.R.style.Animation_Translucent);
		dialog.show();
	}

	/**
	 * 打开淘宝客户端
	 * 
	 * @param href
	 */
	public void openTaobaoClient(final String href) {
		// Relies on the flag set at startup, so a client installed after onCreate is not seen
		// until the next onCreate.
		if (isTaobaoInstalled) {
			toTaobaoDialog = createLoadingDialog();
			toTaobaoDialog.show();
			// The 600 ms delay keeps the loading dialog on screen before the explicit activity of
			// the fixed package is opened with href as its data.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri uri = Uri.parse(href);
					intent.setData(uri);
					intent.setClassName("com.taobao.taobao", "com.taobao.tao.detail.activity.DetailActivity");
					startActivity(intent);
				}
			}, 600);
		} else {
			Log.e(TAG, "没有客户端:" + href);
			View view = LayoutInflater.from(this).inflate(R.layout.tips, null);
			TextView tips = (TextView) view.findViewById(R.id.tips);
			tips.setText("亲，检测到您未安装淘宝客户端！");
			tips.setTypeface(typeface);
			AlertDialog tipsDialog = new AlertDialog.Builder(this).create();
			tipsDialog.setView(view, 0, 0, 0, 0);
			tipsDialog.getWindow().setWindowAnimations(android.R.style.Animation_Translucent);
			tipsDialog.show();
		}
	}

	/**
	 * 检查手机是否安装指定app
	 */
	@SuppressWarnings("unused")
	public boolean isAppInstalled(Context context) {

		String packageName = "com.taobao.taobao";
		// Flags 0 lists every installed package; their names are copied into a list, and the fixed
		// name is looked up there.
		List<PackageInfo> pinfo = context.getPackageManager().getInstalledPackages(0);
		List<String> pName = new ArrayList<String>();
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;
				pName.add(pn);
			}
		}

		return isTaobaoInstalled = pName.contains(packageName);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean consume = true;
		// Back first steps through the WebView's history; the exit logic runs only when there is
		// nothing to go back to.
		if (webview.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
			webview.goBack();
		} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

			// A second press within 2000 ms exits; e.g. presses at 10,000 ms and 11,500 ms differ
			// by 1,500, so the second one finishes the app.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				showMessage(context.getText(R.string.exit));
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				// Ends the process as well as the activity, so nothing of the activity survives
				// the exit.
				System.exit(0);
			}
		} else {
			consume = super.onKeyDown(keyCode, event);
		}
		return consume;
	}

	/**
	 * 获取当前版本号
	 * 
	 * @return
	 */
	public String getCurrVersion() {
		// Fallback returned when the package lookup fails.
		String versionName = "-10000";
		try {
			// 获取packagemanager的实例
			PackageManager packageManager = getPackageManager();
			// 获取当前应用的包信息
			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			Log.e(TAG, "当前版本：" + packInfo.versionName);
			versionName = packInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return versionName;
	}

	/**
	 * 得到自定义的progressDialog
	 * 
	 * @return
	 */
	public Dialog createLoadingDialog() {
		  @SuppressLint("InflateParams") View v = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);// 得到加载view
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
		ImageView icon = (ImageView) v.findViewById(R.id.loading_dialog_icon);// 得到加载图
		TextView txt = (TextView) v.findViewById(R.id.loading_dialog_txt);// 提示文字
		txt.setTypeface(typeface);
		// 加载动画
		Animation loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_dialog);
		// 使用ImageView显示动画
		icon.startAnimation(loadingAnimation);
		// The dialog style comes from R.style.loading_dialog, and the content is the layout's root
		// view stretched to fill the dialog.
		Dialog dialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog

		dialog.setCanceledOnTouchOutside(false); // 设置点击外部是否取消
		dialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));// 设置布局

		return dialog;
	}

	/**
	 * 注入页面的JS接口
	 */
	class JavascriptObject {

		/**
		 * This holds the activity, passed in by init, and is used here only to start the share
		 * chooser.
		 */
		Context context;

		public JavascriptObject(Context context) {
			this.context = context;
		}

		// 显示提示
		@JavascriptInterface
		public void showToast(String toast) {
			// Called directly, not through the handler, unlike most of the methods below.
			showMessage(toast);
		}

		// 系统分享
		@JavascriptInterface
		public void shareToFriend() {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, "我要分享"); // 分享主题，用于短信等
			intent.putExtra(Intent.EXTRA_TEXT, "给你分享一个专门做零食特卖的应用“多一口”，我觉得还不错，去下载看看喽~"); // 分享内容
			// NEW_TASK is set because the start goes through the held context, not a call made
			// directly on the activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(Intent.createChooser(intent, "分享给好友"));
		}

		// 进入意见页
		@JavascriptInterface
		public void getUserAdvice() {
			// Interface calls arrive on a WebView thread, not the UI thread, so UI work is posted
			// to the handler.
			handler.post(new Runnable() {
				public void run() {
					userAdvice();
				}
			});
		}

		// 检查版本更新
		@JavascriptInterface
		public void checkAppVersion() {
			// Setting the flag before the check makes case 0 report "already latest" when no
			// different version is found.
			showLatestVersion = true;
			checkForUpgrade();
		}

		// 清除缓存
		@JavascriptInterface
		public void clearAppMemory() {
			showMessage("将在后台为您清除缓存...");
			handler.post(new Runnable() {
				public void run() {
					webview.clearCache(true);
					// Loading empty content clears the page on screen as well as the WebView's
					// cache.
					webview.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
				}
			});
		}

		// 关于我们
		@JavascriptInterface
		public void aboutDialog() {
			handler.post(new Runnable() {
				public void run() {
					aboutus();
				}
			});
		}

		// 联系我们
		@JavascriptInterface
		public void contactDialog() {
			handler.post(new Runnable() {
				public void run() {
					contactus();
				}
			});
		}

		// 特卖商品购买位置
		@JavascriptInterface
		public void toTabaoClient(final String href) {
			handler.post(new Runnable() {
				public void run() {
					// Sends the page's link to openTaobaoClient on the UI thread.
					openTaobaoClient(href);
				}
			});
		}

		// 获取商品
		@JavascriptInterface
		public void getGoods() {
			handler.post(new Runnable() {
				public void run() {
					// The page asks the app to call its own ajaxGetGoods script, so the fetch is
					// triggered from the native side.
					webview.loadUrl("javascript:ajaxGetGoods()");
				}
			});
		}
	}

	// 下拉刷新
	class MyOnRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
		@Override
		public void onRefresh() {
			// The page script does the refresh, and the spinner is stopped at once without waiting
			// for the page to finish.
			webview.loadUrl("javascript:downToRefreshPage()");
			refreshLayout.setRefreshing(false);
		}
	}

}
