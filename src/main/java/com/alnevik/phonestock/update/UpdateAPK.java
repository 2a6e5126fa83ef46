/*
 * Shows an app-update prompt and gets the new package onto the device. The constructor copies
 * version details from a JSON object into fields. startCheckUpgadeThread posts a message to the
 * Handler, which shows the dialog. "Update now" starts a thread that checks storage and opens the
 * download URL through a VIEW intent. A second path is also kept: isNeedUpgradeAPK fetches an XML
 * descriptor and fills the static xmlHashMap through parseXml; downLoadApk streams the file itself
 * and posts progress; installAPK then launches the installer. The fields apkLeagth and apkSavePath
 * carry state between these steps, so installAPK only finds the file after downLoadApk has set
 * apkSavePath. Static helpers pick a writable mount point listed in /etc/vold.fstab.
 */
package com.alnevik.phonestock.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Toast;

import com.alnevik.phonestock.activity.BaseActivity;
import com.alnevik.phonestock.socketServices.SocketToast;
import com.alnevik.phonestock.utils.LogUtils;
import com.alnevik.phonestock.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 手机版本更新
 */
public class UpdateAPK {
	private Context mContext = null;// 上下文参数
	/**
	 * Set by httpRequestNetWork from the response Content-Length. Read by downLoadApk as the
	 * denominator of the progress percentage.
	 */
	private int apkLeagth = 0;// apk文件大小
	
	//请求外面存储的权限
	private static String[] PERMISSIONS_STORAGE = {"android.permission.READ_EXTERNAL_STORAGE","android.permission.WRITE_EXTERNAL_STORAGE"};
	/**
	 * Request code handed to requestPermissions; the activity gets it back with the permission
	 * result.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	
	// 下载文件的保存路径
	private String apkSavePath;	
	/**
	 * Joined with apkSavePath both when writing the download and when installAPK looks for the
	 * file, so the two must agree.
	 */
	private String apkName = "PhoneStock.apk";	
	// 是否已经取消更新
	private boolean isCancelUpgrade = false;
	private DownloadAlertDialogProgressBar downLoadDialog;// 自定义下载进度
	
	// 需要更新的版本标记常量
	private static final int APK_IS_NEED_UPGRADE = 0X0001;
	// 正在下载更新安装包
	private static final int APK_IS_DOWNLOADING = 0X0002;
	// 当前下载进度
	private static final int DOWNLOAD_PERCENT = 0X003;
	// 安装包已经下载完毕
	private static final int APK_DOWNLOAD_FINISH = 0X0004;
	// 存储xml文件信息
	public static HashMap<String, String> xmlHashMap;
	
	//json字符串解析之后存储
	private String updateCode="";//是否强制更新，1：强制等更新，0：非强制更新	
	private String versionName="";//版本号
	private String size="";//安装包的大小
	private String content="";//更新内容
	private String sendTime="";//包的发布时间
	private String apkurl="";//下载连接
	
	private JSONObject jsonObject=null;

	/**
	 * The getString calls run in order and the first missing key throws. For example, if "size" is
	 * absent, size, content, sendTime and apkurl all keep their "" defaults. The exception is only
	 * printed, so construction still succeeds.
	 */
	public UpdateAPK(Context context,JSONObject jsonObject) {
		this.mContext = context;
		this.jsonObject=jsonObject;
		try {
			updateCode=jsonObject.getString("update");
			versionName=jsonObject.getString("versionName");
			size=jsonObject.getString("size");
			content=jsonObject.getString("content");
			sendTime=jsonObject.getString("sendTime");
			apkurl=jsonObject.getString("apkurl");
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * 启动检查更新的程序
	 */
	public void startCheckUpgadeThread()
	{
		// The thread makes no network check; it only posts APK_IS_NEED_UPGRADE, so the dialog
		// always appears.
		CheckUpgadeThread upgadeThread=new CheckUpgadeThread();
		upgadeThread.start();
	}
	
	/**
	 * 检查是否有权限去写外部存储设备
	 */
	public static void verifyStoragePermissions(Activity activity) {
	    // Only the write permission is checked, but both storage permissions are requested. The
	    // request is asynchronous: this returns at once, and the answer reaches the activity's
	    // permission callback.
	    int permission = ActivityCompat.checkSelfPermission(activity,
	            android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

	    if (permission != PackageManager.PERMISSION_GRANTED) {
	        // We don't have permission so prompt the user
	        ActivityCompat.requestPermissions(
	                activity,
	                PERMISSIONS_STORAGE,
	                REQUEST_EXTERNAL_STORAGE
	        );
	    }
	}
	
	
	/**
	 * 检查更新的线程
	 */
	public class CheckUpgadeThread extends Thread {
		public void run() {
			super.run();
			sendHandlerMsg(APK_IS_NEED_UPGRADE);
		}
	}
	
	// 更新消息处理handler
		private Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Handler() with no argument binds to the looper of the thread that builds this
				// object. All dialog work happens here, so UpdateAPK has to be created on the main
				// thread. Messages are handled in the order they are posted.
				switch (msg.what) {
				case APK_IS_NEED_UPGRADE:
					newshowUpgradeVersionDialog();
					break;
				case APK_IS_DOWNLOADING:
					showDownloadDialog();
					break;
				case DOWNLOAD_PERCENT:
					downLoadDialog.setProgressPercent(msg.arg1);
					break;
				case APK_DOWNLOAD_FINISH:
					downLoadDialog.setProgressPercent(100);
					installAPK();
					break;
                // Posted by downloadingApkThread when Utils.checkSDCard reports storage as
                // unusable.
                case 4096:
					Toast.makeText(mContext,"请检测你的内存卡",Toast.LENGTH_SHORT).show();
                    break;
				}
			}
		};

		/**
		 * 向Handler中发送空消息
		 * 
		 * @param value
		 */
		private void sendHandlerMsg(int value) {
			// Carries only the what code; the overload below also puts a progress value in arg1.
			Message msg = new Message();
			msg.what = value;
			handler.sendMessage(msg);
		}

		/**
		 * 向Handler中发送当前下载更新数据
		 * 
		 * @param value
		 */
		private void sendHandlerMsg(int value, int arg1) {
			Message msg = new Message();
			msg.what = value;
			msg.arg1 = arg1;
			handler.sendMessage(msg);
		}

	/**
	 * 弹出对话框提示用户更新程序 该方法需要加妥善处理，否则用户可能会出现异常
	 */
	private void showUpgradeVersionDialog() {
		try {
			StringBuffer info = new StringBuffer();
			// Reads the static map that isNeedUpgradeAPK fills, so that method must have run
			// first. Missing keys print as "null".
			info.append("新版本号:" + xmlHashMap.get("versionName") + "\n");
			info.append("软件大小:" + xmlHashMap.get("apkLeagth") + "\n");
			info.append(xmlHashMap.get("upgradeReason"));
			final DownloadAlertDialog myDialog = new DownloadAlertDialog(
					mContext);
			myDialog.setTitle("更新信息");
			myDialog.setMessage(info + "");
			// 立即更新按钮
			myDialog.setPositiveButton("现在更新", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					myDialog.dismiss();
					// 激活下载状态的标记，进入下载程序阶段
					sendHandlerMsg(APK_IS_DOWNLOADING);
				}
			});
				// 稍后更新，用户不进行更新操作
			myDialog.setNegativeButton("忽略更新", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					myDialog.dismiss();
				}
			});
		} catch (Exception e) {
		}
	}
	
	/**
	 * 弹出对话框提示用户更新程序 该方法需要加妥善处理，否则用户可能会出现异常
	 */
	private void newshowUpgradeVersionDialog() {
		try {
			StringBuffer info = new StringBuffer();
			// Uses the strings the constructor pulled from the JSON. Any exception inside the try
			// is swallowed and no dialog appears.
			info.append("新版本号:"+versionName+"\n");
			info.append("软件大小:"+size+"\n");
			info.append(content);
			final DownloadAlertDialog myDialog = new DownloadAlertDialog(mContext);
			myDialog.setTitle("更新信息");
			myDialog.setMessage(info + "");
			myDialog.setCanceled(false);//设置对话框是否取消
			// 立即更新按钮
			myDialog.setPositiveButton("现在更新", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					myDialog.dismiss();
					// 激活下载状态的标记，进入下载程序阶段
					sendHandlerMsg(APK_IS_DOWNLOADING);
				}
			});
			
				// 稍后更新，用户不进行更新操作
			if(updateCode.equals("1")){//强制更新
				// Only the exact string "1" makes the update forced. Any other value, including ""
				// when the key was missing, shows the "ignore" button.
				myDialog.setNegativeButtonVisiable(false);//隐藏掉取消按钮
				myDialog.setBackBotton();
			}else{//非强制更新
				myDialog.setNegativeButtonVisiable(true);//显示取消按钮
				myDialog.setNegativeButton("忽略更新", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						myDialog.dismiss();
					}
				});
			}			
		} catch (Exception e) {
		}
	}

	/**
	 * 开始下载更新
	 */
	private void showDownloadDialog() {
		// 开启下载APK文件的线程
		new downloadingApkThread().start();
	}

	/**
	 * 下载安装apk文件的线程
	 */
	public class downloadingApkThread extends Thread {
		@Override
		public void run() {
			super.run();
			// Runs off the main thread. Both outcomes either leave the app through an intent or go
			// back to the Handler by message.
			if(Utils.checkSDCard()){//检查存储卡是否可以使用
				// 开始调到系统的下载方法进行下载
				downloadapk(mContext, apkurl);
			}else{
				handler.sendEmptyMessage(4096);
			}		
		}
	}
	
	/**
	 * 请求网络信息
	 * 
	 * @param urlStr
	 * @return
	 * @throws Exception
	 */
	private InputStream httpRequestNetWork(String urlStr) throws Exception {
		InputStream inputStream = null;
		URL url = new URL(urlStr);
		// The connect timeout is 5000 ms; no read timeout is set, so a stalled transfer blocks the
		// calling thread.
		HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
		httpURLConnection.setConnectTimeout(5000);
		httpURLConnection.setDoInput(true);
		httpURLConnection.setRequestMethod("GET");
		// Only status 200 yields a stream. Any other status disconnects and returns null, and
		// callers treat null as "nothing to do".
		if (httpURLConnection.getResponseCode() == 200) {
			inputStream = httpURLConnection.getInputStream();
			apkLeagth = httpURLConnection.getContentLength();// 获取文件大小
		} else {
			httpURLConnection.disconnect();
		}
		return inputStream;
	}

	/**
	 * 从xml文件中分析出文件的有关信息
	 * 
	 * @param inputStream
	 *            xml文件对应的输入流
	 * @return
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public  HashMap<String, String> parseXml(InputStream inputStream)
			throws XmlPullParserException, IOException {
		// This local shadows the static field; the result reaches the field only when the caller
		// assigns it.
		HashMap<String, String> xmlHashMap = null;
		// 定义当前元素的名称
		String startElementName = null;
		// 定义是否要读取子元素的标记
		boolean isGetElement = true;
		// 初始化XmlPullParserFactory对象
		XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
		// 实例化XmlPullParser
		XmlPullParser xmlParser = xmlFactory.newPullParser();
		// 为xml解析器设置要解析的xml数据
		xmlParser.setInput(inputStream, "UTF-8");
		// 获得XmlPullParser解析的事件
		int event = xmlParser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_DOCUMENT:
				// 文档开始事件,可以进行数据初始化处理
				xmlHashMap = new HashMap<String, String>();
				break;
			case XmlPullParser.START_TAG:
				// 元素开始事件
				startElementName = xmlParser.getName();
				// Tag names match case-insensitively but are stored under camel-case keys.
				// nextText leaves the parser on the element's END_TAG, and next() then steps past
				// it, so those end tags never reach the END_TAG case.
				if (startElementName.equalsIgnoreCase("VERSIONCODE")
						&& true == isGetElement) {
					xmlHashMap.put("versionCode", xmlParser.nextText().trim());
				} else if (startElementName.equalsIgnoreCase("APKURL")
						&& true == isGetElement) {
					xmlHashMap.put("apkDownLoadUrl", xmlParser.nextText()
							.trim());
				} else if (startElementName.equalsIgnoreCase("FILENAME")
						&& true == isGetElement) {
					xmlHashMap.put("fileName", xmlParser.nextText().trim());
				} else if (startElementName.equalsIgnoreCase("VERSIONNAME")
						&& true == isGetElement) {
					xmlHashMap.put("versionName", xmlParser.nextText().trim());
				} else if (startElementName.equalsIgnoreCase("UPGRADEREASON")
						&& true == isGetElement) {
					xmlHashMap.put("upgradeReason", xmlParser.nextText().trim());
				} else if (startElementName.equalsIgnoreCase("APKLEAGTH")
						&& true == isGetElement) {
					xmlHashMap.put("apkLeagth", xmlParser.nextText().trim());
				}
				break;
			// Reached only by end tags that nextText did not consume, such as an unlisted element
			// or a wrapper closing. After the first one, later listed tags are ignored. For
			// example, in <v><x>1</x><versionCode>5</versionCode></v>, the end of x stops the read
			// of versionCode.
			case XmlPullParser.END_TAG:
				// 元素结束事件
				// 元素结束为true表示在结束方法中停止向内执行
				isGetElement = false;
				break;
			}
			// 获取下一个事件
			event = xmlParser.next();
		}
		return xmlHashMap;
	}

	/**
	 * 比较服务器与本地的版本号，判断是否需要更新
	 * 
	 * @return
	 * @throws Exception
	 */
	public boolean isNeedUpgradeAPK() throws Exception {
		boolean isNeedUpgrade = false;
		int currentVersionCode = -1;
		int netVersionCode = -1;
		// Returns false when the request gives no stream. Local and server codes start at -1 so
		// that path compares nothing.
		InputStream inputStream = httpRequestNetWork(BaseActivity.apkUpdateUrl);
		if (null != inputStream) {
			// 本地版本号
			currentVersionCode = Utils
					.getVersionCode(mContext);
			// 解析服务器上版本号信息
			xmlHashMap = parseXml(inputStream);
			if (null != xmlHashMap) {
				// A missing or non-numeric versionCode throws NumberFormatException, which reaches
				// the caller.
				netVersionCode = Integer.valueOf(xmlHashMap.get("versionCode"));
				LogUtils.e("服务器版本号:"+currentVersionCode);
				// 服务器上的版本号大于本地版本号，既需要更新
				if (netVersionCode > currentVersionCode) {
					isNeedUpgrade = true;
				}
			}
		}
		if (null != inputStream) {
			inputStream.close();
		}
		return isNeedUpgrade;
	}
	
	/**
	 * 系统下载apk文件
	 * @param url
	 */
	private void downloadapk(Context context,String url)
	{
		try {
			// The URL is handed to whatever activity handles VIEW, so the app neither tracks nor
			// installs the result. A failure to start one ends in the toast.
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse(url);
			intent.setData(content_url);
			context.startActivity(intent);
		} catch (Exception e) {
			new SocketToast(mContext).msg("文件下载失败");
		}
	}

	/**
	 * 自己下载更新安装包
	 * 
	 * @param apkDownLoadUrl
	 */
	private void downLoadApk(String apkDownLoadUrl) {
		apkSavePath = mContext.getExternalFilesDir(null).getAbsolutePath()+File.separator+"FuDa"+File.separator;				                    				  	  
		apkSavePath = "/storage/emulated/0/Android/data/com.alnevik.phonestock/files/FuDa/";
		apkSavePath = mContext.getCacheDir()+File.separator+"download"; 
		// Each assignment replaces the one before, so only the external storage root with a
		// trailing separator is used.
		apkSavePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;			
		try {
			InputStream inputStream = httpRequestNetWork(apkDownLoadUrl);
			if (null != inputStream) {
				try{
					File dir=new File(apkSavePath);
					if (!dir.exists()) {
						boolean state=dir.mkdirs();
						if(!state){
							downLoadDialog.dismiss();
							new SocketToast(mContext).msg("创建下载目录失败");
							return;
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
					new SocketToast(mContext).msg("创建下载目录失败");
					return;
				}
				//创建文件				
			    File apkFile = new File(apkSavePath, apkName);			    
				FileOutputStream outputStream = new FileOutputStream(apkFile);
				int count = 0;
				// Reads in 8 KB chunks and writes each one before the next read. isCancelUpgrade
				// is checked once per pass.
				byte buf[] = new byte[8 * 1024];
				do {
					int numRead = inputStream.read(buf);
					// Progress is count / apkLeagth * 100, truncated. For example, 409600 of
					// 819200 bytes gives 50.
					count += numRead;
					// 当前下载进度百分比
					int progressPercent = (int) (((float) count / apkLeagth) * 100);
					// 向更新页面发送当前进度信息
					sendHandlerMsg(DOWNLOAD_PERCENT, progressPercent);
					// End of stream: the dialog is closed, then the finish message leads the
					// Handler to installAPK.
					if (numRead < 0) {
						// 下载完毕之后隐含下载进度条
						downLoadDialog.dismiss();
						// 向程序发送安装程序命令的消息
						sendHandlerMsg(APK_DOWNLOAD_FINISH);
						break;
					}
					// 将读取到的数据写入到指定的文件中
					outputStream.write(buf, 0, numRead);
				} while (!isCancelUpgrade);
				inputStream.close();
				outputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(downLoadDialog!=null)
			{
				downLoadDialog.dismiss();
			}			
			new SocketToast(mContext).msg("文件下载失败");
		}
	}

	/**
	 * 安装应用程序
	 */
	public void installAPK() {
		// 得到本地文件结构
		File file = new File(apkSavePath,apkName);
		// Does nothing when the file is absent, for example if downLoadApk never ran and
		// apkSavePath is still null.
		if(file.exists()){// 判断文件是否存在
			Intent intent = new Intent(Intent.ACTION_VIEW);					
			// NEW_TASK lets startActivity work when mContext is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.parse("file://" + file.toString()),
					"application/vnd.android.package-archive");
			mContext.startActivity(intent);
			// Ends this app's process right after the installer is launched, so nothing after this
			// line runs.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	 /**
     * 如果手机中没有挂载sd卡，则返回缓存目录，否则返回sd卡目录
     * @param context
     * @return path
     */
    public static String getDefaultStoragePath(Context context) {
        String path = null;
 
        ArrayList<String> dev_mounts = getDevMountList();
        for (String dev_mount : dev_mounts) {
            File file = new File(dev_mount);
            // Skips mounts that are not writable directories. Each remaining mount is then probed
            // by really creating a directory.
            if (!file.isDirectory() || !file.canWrite()) {
                continue;
            }
 
            path = file.getAbsolutePath();
 
            long timeStamp = System.currentTimeMillis();

            String fileName = "test_" + timeStamp;
            File testWritable = new File(path, fileName);
            // A unique test_<millis> directory proves the mount accepts writes. It is removed
            // again, and the first mount that passes wins.
            if (testWritable.mkdirs()) {
                testWritable.delete();
                break;
            } else {
                path = null;
            }
        }
 
        if (path != null) {
            File dftPath = new File(path);
            path = dftPath.getAbsolutePath();
        } else {
            // Falls back to the app's internal cache directory when no mount passed the probe.
            path = context.getCacheDir().getAbsolutePath();
        }
 
        return path;
    }
 
    /**
     * 获取装载点列表
     * @return list
     */
    private static ArrayList<String> getDevMountList() {
        ArrayList<String> out = new ArrayList<String>();
        // readFile joins all lines with spaces, so the fstab becomes one token stream for the
        // split below.
        String fstab = readFile("/etc/vold.fstab");
        // 文件不存在时没有装载点
        if (fstab == null) {
            return out;
        }
        String[] toSearch = fstab.split(" ");
        for (int i = 0; i < toSearch.length; i++) {
            if (toSearch[i].contains("dev_mount")) {
                // Takes the token two places after "dev_mount" as the mount path. For "dev_mount
                // sdcard /mnt/sdcard auto", that is "/mnt/sdcard", and it is kept only if it
                // exists.
                if (new File(toSearch[i + 2]).exists()) {
                    out.add(toSearch[i + 2]);
                }
            }
        }
        return out;
    }
 
    /**
     * 读取文件内容到字符串中
     * @param filePath
     * @return data
     */
    public static String readFile(String filePath) {
        String data = "";
        File file = new File(filePath);
        // Returns null for a path that is not a regular file, which getDevMountList treats as "no
        // mount points".
        if (file == null || !file.isFile())
            return null;
 
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(
                    file)));
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is followed by one space. An IOException keeps whatever was read
                // before it and returns that text.
                data = data + line + " ";
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
 
        return data;
    }
}
