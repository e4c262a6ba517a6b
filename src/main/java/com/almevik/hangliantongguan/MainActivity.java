/*
 * Runs the app's main screen as a WebView that shows pages from MyApp.host and links those pages
 * to native features. onCreate sends a user who is not logged in to LoginActivity; otherwise it
 * registers for push, configures the WebView and loads main.html with the uid. Pages call the
 * "myObject" interface to pick dates, open files, log out or upload images. For an upload, the
 * chosen fields are stored in MyApp statics, an album or camera activity is launched, and
 * onActivityResult passes the resulting path to upImg, which posts it and returns the server's
 * reply to the page through javascript: URLs. Push clicks become page URLs via parsePara, and
 * broadcasts on MAIN_RECEIVER, registered only between onResume and onPause, reload the page.
 */
package com.almevik.hangliantongguan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.Toast;

import com.almevik.hangliantongguan.common.Account;
import com.almevik.hangliantongguan.common.ApiUrls;
import com.almevik.hangliantongguan.common.DataPort;
import com.almevik.hangliantongguan.common.MyApp;
import com.almevik.hangliantongguan.common.VersionUpdate;
import com.almevik.hangliantongguan.common.Util;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity {

	
	private static String TAG = "MainActivity";//debug
	/**
	 * Action the inner receiver listens for; a sender must use it and put the extra "action" = "1"
	 * to make the page reload.
	 */
	public static String MAIN_RECEIVER = "com.almevik.hangliantongguan.receiver.main";
	private WebView wb;
	/**
	 * Replaced on every page start and dismissed and nulled on page finish, so at most one loading
	 * dialog is on screen.
	 */
	private ProgressDialog webViewProgressDialog;//页面载入时的旋转条
	
	/**
	 * Time of the last back press on a top-level page; it starts at zero, so the first press
	 * always shows the toast.
	 */
	private long EXIT_TIME = 0;
	
	/**
	 * Non-null only while registered; onPause checks it so the receiver is never unregistered
	 * twice.
	 */
	receiver rece = null;
	
	
	/**
	 * Folder under the external storage root that holds the camera output and its compressed copy.
	 */
	private final String localTempImgDir = "hangliantgTmp";
	/**
	 * Set by getImageFromCamera, read by onActivityResult case 444 and cleared in the upload
	 * callback; empty means no camera shot is pending.
	 */
	String cameraFileName = "";//进行相机读取时生成的文件名
	
	//收到消息后把名称和内容回传给页面的chooseDate
	final Handler h = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			// Only ChooseDate sends what == 1; both the name and the date are escaped so they stay
			// inside the quoted JS arguments, and '2' is always passed as the middle argument.
			if(msg.what == 1)
			{
				wb.loadUrl("javascript:chooseDate('"+escapeJs(msg.getData().getString("name").toString())
						+"','2','"+escapeJs(msg.getData().getString("content").toString())+"')");
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Login is checked before any layout is set; finish() removes this screen so Back from the
		// login page does not return here.
		boolean isLogin = Account.CheckLoginState(MainActivity.this);
		Log.d(TAG, "检测登录:"+isLogin);
		if(!isLogin)//判断是否登录，如果没有登录接转到登录页面
		{
			Intent toLogin = new Intent(MainActivity.this , LoginActivity.class);
			startActivity(toLogin);
			finish();//该界面关闭
		}else
		{
			setContentView(R.layout.activity_main);
			//启动程序升级
			VersionUpdate vup = new VersionUpdate(this);
			vup.update();
			//进行信鸽推送注册
			XGPushConfig.enableDebug(this, true);
			// Registers under the account "uid" plus MyApp.uid, so pushes addressed to that user
			// reach this device; both callbacks only log.
			XGPushManager.registerPush(getApplicationContext(), "uid"+MyApp.uid,new XGIOperateCallback() {
				
				@Override
				public void onSuccess(Object data, int flag) {
					Log.d(TAG, "信鸽 注册成功 token:"+data);
				}
				
				@Override
				public void onFail(Object data, int errCode, String msg) {
					Log.d(TAG, "信鸽 注册失败 ErrorCode:"+errCode+" ErrorMsg:"+msg);
				}
			});
			
			
			wb = (WebView)findViewById(R.id.wb);
			SetWebView(wb);
			wb.loadUrl(MyApp.host + "/MobilePage/main.html?uid="+MyApp.uid);
		}
	}
	
	
	//点击事件控制
	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		// Back is always consumed, on both down and up, so the system never handles it; only the
		// first ACTION_DOWN acts and key repeats are ignored. On the four top-level pages (matched
		// case-insensitively anywhere in the URL) Back starts the double-press exit; elsewhere the
		// page's own back() function handles navigation.
		boolean flag = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 0) {
				String urlStr = wb.getUrl().toLowerCase();
				
				if(urlStr.indexOf("main.html")>=0 || 
						urlStr.indexOf("compeled.html")>=0 || 
						urlStr.indexOf("remind_item.html")>=0 || 
						urlStr.indexOf("me.html")>=0)
				{
					exit();
				}else
				{
					wb.loadUrl("javascript:back()");
				}
			}
			flag = true;
		} else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}
	
	
	
	//开始恢复
	@Override
	protected void onResume()
	{
		super.onResume();
		if(!Account.CheckLoginState(MainActivity.this))
		{
			// Unlike onCreate, this screen is not finished here, so it stays under the login
			// screen.
			Intent toLogin = new Intent(MainActivity.this , LoginActivity.class);
			startActivity(toLogin);
		}else{
			//统计应用启动数据
			XGPushClickedResult click =XGPushManager.onActivityStarted(MainActivity.this);
			if(click != null){
				Log.d(TAG, "通知参数："+click.getCustomContent());
				Log.d(TAG, "通知被点击");
				LoadUrlWithNotification(click.getCustomContent());
			}
			//注册广播接受器
			rece = new receiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(MainActivity.MAIN_RECEIVER);
			registerReceiver(rece , intentFilter);
		}
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only main.html is reloaded on return, so it shows fresh data; other pages keep their
		// state.
		if(wb.getUrl().toLowerCase().indexOf("main.html")>=0)
		{
			Log.d(TAG, "重新加载");
			wb.reload();
		}
	}
	
	//暂停恢复
	@Override
	protected void onPause()
	{
		//反注册广播
		super.onPause();
		if(rece != null)
		{
			unregisterReceiver(rece);
			rece = null;
		}
		// Paired with onActivityStarted in onResume.
		XGPushManager.onActivityStoped(MainActivity.this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {   
		  super.onNewIntent(intent);   
		  // Stores the newest intent so code reading getIntent() in onResume sees it rather than
		  // the one that first created the activity.
		  setIntent(intent);
    }
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		String path = "";
		// Request codes match the launchers: 222 from getFileFromAlbum, 333 from
		// getImageFromAlbum, 444 from getImageFromCamera. A null data means the picker was
		// cancelled, so nothing is uploaded.
		switch (requestCode) {
		case 222:
			if(data != null)
			{//获取文件选择数据
				Uri uri = data.getData();
				path = uri.getPath();
				upImg(path);
			}
			break;
		case 333:
			if(data != null)
			{//获取本地图片数据
				Uri uri = data.getData();//获值  
				// The gallery returns a content URI, which is resolved to a file path through
				// MediaStore before upload.
				path = getRealPathFromURI(uri);
				upImg(path);
			}
			break;
		case 444:
			Log.d(TAG, "return result");
			// The camera writes to the file given in EXTRA_OUTPUT and data is not read; the file's
			// existence shows a shot was taken.
			if(!cameraFileName.equals(""))
			{//检测相机文件
				File f = new File(Environment.getExternalStorageDirectory() + "/" + localTempImgDir + "/"+ cameraFileName);
				try
				{
					if(f.exists())
					{
						// The compressed copy is named only by the day (yyyyMMdd.jpg) and opened
						// without append, so a later shot on the same day overwrites it.
						String fname = Environment.getExternalStorageDirectory() + "/" + localTempImgDir + "/"+ new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis()))+".jpg";
						saveImage(f.getAbsolutePath(), fname);
						upImg(fname);
					}
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}
	}
	
	//退出程序
	private void exit()
	{
		// Example: a first press at time t shows the toast and sets EXIT_TIME to t; a second press
		// at t+600 ms exits, while one at t+1500 ms shows the toast again and restarts the window.
		if((System.currentTimeMillis() - EXIT_TIME)>=1000)//再按一次退出
		{
			ToastShow("再按一次退出程序");
			EXIT_TIME = System.currentTimeMillis();
		}else
		{
			System.exit(0);
		}
	}
	
	
	
	@SuppressLint("JavascriptInterface")
	private void SetWebView(WebView w)
	{
		//设置编码格式
		w.getSettings().setDefaultTextEncodingName("UTF-8");

		// Pages are always fetched from the network, never from the WebView cache.
		w.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		//打开JS功能
		w.getSettings().setJavaScriptEnabled(true);
		
		w.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onJsAlert(WebView view, String url, String message,JsResult result) {  
				// The alert is shown natively and confirmed at once, so the page script continues
				// without waiting for the user.
				Util.Alert(MainActivity.this, message);
				result.confirm();  
				return true; 
			}
			// Returning true stops the WebView's own dialog; exactly one of confirm or cancel must
			// be called on result or the page's confirm() never returns, so each button and a
			// back-cancel resolve it.
			public boolean onJsConfirm(WebView view, String url, final String message,
                    final JsResult result) {
				Log.d(TAG, "click configm");
				//弹出确认框
				new AlertDialog.Builder(MainActivity.this)
				.setIcon(R.drawable.logosmall)
				.setTitle(R.string.alertTitle)
				.setMessage(message)
				.setNegativeButton( "取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								result.cancel();
							}
						})
				.setPositiveButton( "确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								result.confirm();
							}
						})
				.setOnCancelListener(
						new OnCancelListener() {
							public void onCancel(
									DialogInterface dialog) {
								result.cancel();
							}
						})
				.show();
                return true;
            }
			
        });
		
		w.setWebViewClient(new WebViewClient(){
			//页面重定向
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only URLs under MyApp.host stay in the WebView, where myObject is exposed; any
				// other URL goes to the system through ACTION_VIEW. Returning true means the
				// WebView never loads a URL on its own.
				if (url.startsWith(MyApp.host + "/")) {
					view.loadUrl(url);
				} else {
					//外部网址用浏览器打开，不带JS接口
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
				return true;
			}
			
			@Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// A redirect can start a new page before the old one finishes, so a dialog still
				// showing is dismissed before the field is replaced; it is not cancelable until
				// the load ends.
				if(MainActivity.this.webViewProgressDialog!=null && MainActivity.this.webViewProgressDialog.isShowing())
				{
					MainActivity.this.webViewProgressDialog.dismiss();
				}
				MainActivity.this.webViewProgressDialog = new ProgressDialog(MainActivity.this);
				MainActivity.this.webViewProgressDialog.setMessage("加载中...");
				MainActivity.this.webViewProgressDialog.setCancelable(false);
				MainActivity.this.webViewProgressDialog.show();
				super.onPageStarted(view, url, favicon);
	        }
			
			
			@Override
	        public void onPageFinished(WebView view, String url) {
				Log.d(TAG, "onPageFinished");
				// The null check and reset make a repeated onPageFinished for the same load do
				// nothing.
				if(MainActivity.this.webViewProgressDialog != null)
				{
					MainActivity.this.webViewProgressDialog.dismiss();
					MainActivity.this.webViewProgressDialog = null;
				}
	            super.onPageFinished(view, url);
	        }
		});
		
		// Created here on the UI thread; JavascriptInterface methods run on a WebView background
		// thread, so dialogs are posted to this handler.
		final Handler mHandler = new Handler();
		// Pages reach these methods as window.myObject; only methods marked @JavascriptInterface
		// are callable.
		wb.addJavascriptInterface(new Object(){
			//上传图片事件
			@JavascriptInterface 
			public void upimg(String im,String CompanyNo,String YWNo,String FileTyp,String FileName)
			{
				//参数值保存
				MyApp._im = im;
				// Kept in static MyApp fields because the picked image arrives later in
				// onActivityResult and upImg reads them there; a second call before the upload
				// overwrites them.
				MyApp._CompanyNo = CompanyNo;
				MyApp._YWNo = YWNo;
				MyApp._FileTyp = FileTyp;
				MyApp._FileName = FileName;
				//显示菜单选择来源
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						final CharSequence[] items = { "相册" , "相机" };
			            //生成Builder，配置各项参数  
			            new AlertDialog.Builder(MainActivity.this)  
			                    .setTitle("选择图片来源")  
			                    .setItems(items, new DialogInterface.OnClickListener() {   
			                        @Override  
			                        public void onClick(DialogInterface dialog, int which) {  
			                            // which 0 is the first item (album); any other index opens
			                            // the camera.
			                            if(which == 0)
			                            {
			                            	getImageFromAlbum();
			                            }else
			                            {
			                            	getImageFromCamera();
			                            }
			                        }  
			                    }).create().show();
					}
				});
			}
			
			// Stores the same fields and shows the same album or camera choice as upimg.
			@JavascriptInterface 
			public void upimgFile(String im,String CompanyNo,String YWNo,String FileTyp,String FileName)
			{
				//参数值保存
				MyApp._im = im;
				MyApp._CompanyNo = CompanyNo;
				MyApp._YWNo = YWNo;
				MyApp._FileTyp = FileTyp;
				MyApp._FileName = FileName;
				//显示菜单选择来源
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						final CharSequence[] items = { "相册" , "相机" };
			            //生成Builder，配置各项参数  
			            new AlertDialog.Builder(MainActivity.this)  
			                    .setTitle("选择图片来源")  
			                    .setItems(items, new DialogInterface.OnClickListener() {   
			                        @Override  
			                        public void onClick(DialogInterface dialog, int which) {  
			                            if(which == 0)
			                            {
			                            	getImageFromAlbum();
			                            }else
			                            {
			                            	getImageFromCamera();
			                            }
			                        }  
			                    }).create().show();
					}
				});
			}
			
			//注销事件
			@JavascriptInterface 
			public void zhuxiao()
			{
				// Logs out by clearing the in-memory uid and the stored "uid" in HLTG_LOGIN
				// (commit writes synchronously), re-registering push under "*" and then
				// unregistering, and finishing this screen behind LoginActivity.
				MyApp.uid = null;
				SharedPreferences mySharedPreferences = getSharedPreferences("HLTG_LOGIN", Activity.MODE_PRIVATE);  
				Editor editor = mySharedPreferences.edit();//取得编辑器  
				editor.putString("uid", "");  
				editor.commit();//提交修改
				XGPushManager.registerPush(MainActivity.this.getApplicationContext(), "*");
				XGPushManager.unregisterPush(MainActivity.this.getApplicationContext());
				Intent toLogin = new Intent(MainActivity.this , LoginActivity.class);
				MainActivity.this.startActivity(toLogin);
				MainActivity.this.finish();//该界面关闭
			}
			
			@JavascriptInterface 
			public void chooseDate(String name)
			{
				Log.d(TAG, "want to choose date");
				// ChooseDate posts the dialog to h, so it is shown on the UI thread even though
				// this method is called from JavaScript.
				ChooseDate(name);
			}
			
			@JavascriptInterface 
			public void openFileWithApp(String path)
			{
				Log.d(TAG, "path:"+path);
				openFile(path);
			}
		},"myObject");
		
		
	}
	
	
	//下载文件或文件打开
		private void openFile(String path)
		{
			Log.d(TAG, "openFile");
			// The suffix is everything after the last dot, lowercased; for example "/up/a.PNG"
			// gives "png" and opens imageActivity. With no dot, lastIndexOf is -1 and the whole
			// path becomes the suffix.
			int lastindex = path.lastIndexOf(".");
			Log.d(TAG,""+lastindex);
			String suffix = path.substring(lastindex+1, path.length()).toLowerCase();

			Log.d(TAG, suffix);
			
			if(suffix.equals("jpg")||suffix.equals("gif")||suffix.equals("png"))
			{//图片的进行程序内显示
					Log.d(TAG, "open image file path is:"+getHttpUrl(path));
					Intent intent = new Intent(MainActivity.this , imageActivity.class);
					// imageActivity always gets a path that starts with a slash.
					path = path.startsWith("/")?path:"/"+path;
					intent.putExtra("path", path);
					startActivity(intent);
			}else
			{//非图片文件调用外部程序打开，如果没有程序打开暂时不进行下载
				// Non-image files open as a full http URL through ACTION_VIEW, so an installed
				// viewer or the browser handles them.
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(getHttpUrl(path)));  
				startActivity(intent); 
				Log.d(TAG, "open not image file path is:"+getHttpUrl(path));
				
			}
		}
	
	
	private String getHttpUrl(String path)
	{
		// Adds exactly one slash after a host that has no trailing slash: "files/x.pdf" and
		// "/files/x.pdf" both become host + "/files/x.pdf".
		String ret = path.startsWith("/")?(MyApp.host + path):(MyApp.host + "/" + path);
		return ret;
	}
	
	
	
	//选择日期
	private void ChooseDate(final String name) {
		// The picker opens on today's date.
		h.post(new Runnable() {
			@Override
			public void run() {
				Calendar c = Calendar.getInstance();
				new DatePickerDialog(MainActivity.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						Message msg = new Message();
						msg.what = 1;
						Bundle bundle = new Bundle();
						bundle.putString("name", name);
						// DatePicker months are zero-based, so one is added: month 0 and day 5
						// format as "-01-05"; what = 1 is what handleMessage checks for.
						bundle.putString("content", String.format("%04d-%02d-%02d", year, month + 1, day));
						msg.setData(bundle);
						h.sendMessage(msg);
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
	}
		
	
	private void upImg(String path) {
		
		// The dialog cannot be cancelled and stays up until the callback dismisses it.
		final ProgressDialog pd = new ProgressDialog(MainActivity.this,0);
		pd.setCancelable(false);
		pd.setMessage("正在上传...");
		pd.show();
		
		// The MyApp fields saved by upimg are sent under the keys imei, CompanyNo, YWNo, FileType
		// and FileNameT along with the file.
		Map<String, Object> para = new HashMap<String, Object>();
		para.put("imei", MyApp._im);
		para.put("CompanyNo", MyApp._CompanyNo);
		para.put("YWNo", MyApp._YWNo);
		para.put("FileType", MyApp._FileTyp);
		para.put("FileNameT", MyApp._FileName);
		String tmpStr = MyApp.host+ApiUrls.API_UPLOADFILE;
		//请求数据
		DataPort dp = new DataPort();
		dp.RequestFileAndPara(tmpStr, path, para, new DataPort.CallbackDataPort(){
			@Override
			public void portjson(Object ob) {
				pd.dismiss();
				try
				{
					// cameraFileName is cleared after every reply, ending the pending-shot state
					// set by getImageFromCamera.
					File f1 = new File(Environment.getExternalStorageDirectory() + "/" + localTempImgDir + "/"+ cameraFileName);
					cameraFileName = "";
					f1.delete();
					
					
					// An Error below zero is treated as success: each Data value is URL-decoded,
					// escaped and passed as one of seven string arguments to MobileAddImg, the
					// last always empty. Otherwise the decoded Message is shown, and any
					// exception, such as a non-numeric Error or a wrong type, shows the generic
					// retry toast.
					if(Integer.valueOf(((Map<String,String>)ob).get("Error")) < 0){
						Map<String, String> values = (Map<String, String>)((Map<String,Map<String,String>>)ob).get("Data");
						Log.d(TAG, "Data:{FilePath:"+Uri.decode(values.get("FilePath"))+",FileType:"+Uri.decode(values.get("FileType"))
								+",ThumbnailPath:"+Uri.decode(values.get("ThumbnailPath"))+",FileSuffix:"+Uri.decode(values.get("FileSuffix"))
								+",IsRepeat:"+Uri.decode(values.get("IsRepeat"))+",FileName:"+Uri.decode(values.get("FileName")) + "}");
						wb.loadUrl(
								"javascript:MobileAddImg('"
										+escapeJs(Uri.decode(values.get("FilePath")))
										+"','"+escapeJs(Uri.decode(values.get("FileType")))
										+"','"+escapeJs(Uri.decode(values.get("ThumbnailPath")))
										+"','"+escapeJs(Uri.decode(values.get("FileSuffix")))
										+"','"+escapeJs(Uri.decode(values.get("IsRepeat")))
										+"','"+escapeJs(Uri.decode(values.get("FileName")))
										+"','"+""
										+"')");
					}else
					{
						Toast.makeText(MainActivity.this, Uri.decode(((Map<String,String>)ob).get("Message")), Toast.LENGTH_LONG).show();
					}
				}
				catch(Exception e)
				{
					Toast.makeText(MainActivity.this, "上传出现错误,请重试！", Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	
	// 保存文件
	public boolean saveImage(String spath,String path) {  
	    // Decodes the full image and re-encodes it as JPEG at quality 50, overwriting path; any
	    // exception returns false.
	    boolean saved = false;
	    try {  
	    	Log.d(TAG, "原图path:" + spath);
	        Bitmap photo = BitmapFactory.decodeFile(spath);
	        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path, false));  
	        photo.compress(CompressFormat.JPEG, 50, bos);  
	        bos.flush();  
	        bos.close();  
	        saved = true;  
	    } catch (Exception e) {  
	        e.printStackTrace();  
	        saved = false;  
	    }  
	    return saved;  
	}
	
	
	//选择文件
	private void getFileFromAlbum() {
		// Opens FileChooseActivity at /sdcard with a title extra; its result arrives as request
		// 222.
		Intent intent = new Intent();  
	    intent.putExtra("explorer_title", "选择文件");
	    intent.setDataAndType(Uri.fromFile(new File("/sdcard")), "*/*");
        intent.setClass(MainActivity.this,FileChooseActivity.class);
        startActivityForResult(intent, 222);  
	}

	//选择本地图片
	private  void getImageFromAlbum()
	{
		Intent intent = new Intent(Intent.ACTION_PICK);  
          //开启Pictures画面Type设定为image  
          intent.setType("image/*");  
        startActivityForResult(intent, 333);
	}
	
	//使用相机获取图片
	private void getImageFromCamera()
	{
		
		// The camera is offered only when external storage is mounted, because the photo is
		// written there.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			try{
				// The name is timestamped to the second (hh is the 12-hour field), so separate
				// shots get separate temp files.
				cameraFileName = new SimpleDateFormat("yyyyMMddhhmmss").format(new Date(System.currentTimeMillis()))+".jpg";
				File dir = new File(Environment.getExternalStorageDirectory() + "/" + localTempImgDir);
				
				if(!dir.exists())
				{
					dir.mkdirs();
				}
				
			
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				File f = new File(dir,cameraFileName);
				Uri u = Uri.fromFile(f);
				//调出系统相机
				intent.putExtra("orientation", 0);
				// EXTRA_OUTPUT makes the camera write the full image to this file, which case 444
				// then finds through cameraFileName.
				intent.putExtra(MediaStore.EXTRA_OUTPUT,u);
				startActivityForResult(intent, 444);
			}
			catch(Exception e)
			{
				ToastShow("没有找到储存目录");
			}
		}else 
		{
			ToastShow("请确认已经插入SD卡");
		}

	}
	
	//将文本转为JS单引号字符串内容
	private static String escapeJs(String s)
	{
		String v = String.valueOf(s);
		StringBuilder sb = new StringBuilder(v.length());
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			if (c < 128 && Character.isLetterOrDigit(c)) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
	
	//显示显示文字方式
	private void ToastShow(String chars)
	{
		Toast.makeText(this, chars, Toast.LENGTH_SHORT).show();
	}
	
	public String getRealPathFromURI(Uri contentUri) {  
	    String res = null;  
	    String[] proj = { MediaStore.Images.Media.DATA };  
	    // Reads the MediaStore DATA column for the URI and returns null when the query has no row.
	    Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);  
	    if(cursor.moveToFirst()){  
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);   
	        res = cursor.getString(column_index);  
	    }  
	    cursor.close();  
	    return res;  
	}


	//接受信鸽消息广播接收器
	private class receiver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "接到通知主页收到广播刷新页面");
			String act = intent.getStringExtra("action");
			// Only an "action" of "1" reloads the page; other values are ignored.
			if(act.equals("1"))
			{
				wb.reload();
			}
		}
		
	}
	
	private void LoadUrlWithNotification(String msg)
	{
		// Any failure is ignored, and the current page stays loaded.
		try
		{
			String url = parsePara(msg);
			Log.d(TAG, "URL:"+url);
			wb.loadUrl(url);
		}catch(Exception ex)
		{
			
		}
	}
	
	
	private String parsePara(String str)
	{
		// Maps notification JSON to a page URL. RemindType 1 or 2 opens remind_item.html with that
		// type, 7 opens remind_detail_State.html with RemindID; otherwise p chooses the role for
		// detail.html: ddc gives rl3, ddj gives rl2, anything else rl1. For example
		// {"RemindType":"0","p":"ddj","DaiBanNo":"A1"} gives
		// host/MobilePage/detail.html?DaiBanNo=A1&role=rl2; a missing key throws and returns "".
		String s = "";
		try
		{
			DataPort dp = new DataPort();
			Map<String, Object> map = (Map<String, Object>)dp.JsonStringToObject(str);
			String RemindType = map.get("RemindType").toString();
			if(RemindType.equals("1"))//系统提醒
			{
				s = MyApp.host + "/MobilePage/remind_item.html?type=1";
			}else if(RemindType.equals("2"))//工作交办
			{
				s = MyApp.host + "/MobilePage/remind_item.html?type=2";
			}else if(RemindType.equals("7"))//工作提醒
			{
				s = MyApp.host + "/MobilePage/remind_detail_State.html?id=" + map.get("RemindID").toString();
			}else
			{
				String p = map.get("p").toString();
				String DaiBanNo = map.get("DaiBanNo").toString();
				if(p.equals("ddc"))
				{
					s = MyApp.host + "/MobilePage/detail.html?DaiBanNo="+DaiBanNo+"&role=rl3";
				}else if(p.equals("ddj"))
				{
					s = MyApp.host + "/MobilePage/detail.html?DaiBanNo="+DaiBanNo+"&role=rl2";
				}else
				{
					s = MyApp.host + "/MobilePage/detail.html?DaiBanNo="+DaiBanNo+"&role=rl1";
				}
			}
		}
		catch(Exception ex)
		{
			s = "";
			ex.printStackTrace();
			
		}
		return s;
	}
}
