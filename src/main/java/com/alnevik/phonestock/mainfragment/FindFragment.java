/*
 * Discovery tab that shows a web page in a WebView. onCreate builds the page URL from cached
 * values, onCreateView configures the WebView and loads it, and the client set in
 * onActivityCreated shows the loading dialog while a page loads. On a load error, a local error
 * page replaces it and a reload is posted once the network returns. JsAction waits on a pool
 * thread until a page has finished, then calls the page's JavaScript remind through mHandler.
 */
package com.alnevik.phonestock.mainfragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.ACache;
import com.alnevik.phonestock.application.DeviceService;
import com.alnevik.phonestock.login.AESCrypt;
import com.alnevik.phonestock.socketServices.ThreadPoolExecutor;

import java.net.URLEncoder;

/**
 * 功能：发现--查询
 */
public class FindFragment extends BaseFragment {
     FindFragment findFragment;
	 public WebView findWeb;
	 private View view;
	 String httpUrl=null;
	 /**
	  * Shadows BaseFragment's mAcache; this one is filled in init from the activity.
	  */
	 private ACache mAcache;
/**
 * Becomes true once a page has finished; it gates FindThread and the one-time white background.
 */
private boolean pageState=false;
 Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			if (null != findWeb) {
				// Posting to the WebView runs the JavaScript call on the UI thread, because
				// handleMessage may be reached from FindThread's message.
				findWeb.post(new Runnable() {
					@Override
					public void run() {
						findWeb.loadUrl("javascript:remind('aaa')");
					}
				});
			}
		};
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// show and hide in the WebViewClient callbacks use this custom dialog layout.
		initLoadingDialog(R.layout.dialogloading_custom);
		findFragment=this;
		init();
		
	}
  
	/**
	 * Builds the page URL: JSON with the cached account and an empty password, AES-encrypted,
	 * URL-encoded, then appended to the cached findUrl. If any step throws, httpUrl stays null.
	 */
	private void init() {
		mAcache=ACache.get(getActivity());
		try {
			AESCrypt aesCrypt = new AESCrypt("YOUR_AES_KEY");
			String code = "{\"username\":\""+mAcache.getAsString("account")+"\",\"password\":\"\"}\n";
			code=aesCrypt.encrypt(code);
			code=URLEncoder.encode(code);
			httpUrl=mAcache.getAsString("findUrl")+code;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view= inflater.inflate(R.layout.fragment_find,
					container, false);
		if (view!=null) {
			
		    findWeb = (WebView) view.findViewById(R.id.find_webview);
		    // JavaScript is enabled so that the page's functions, such as remind, can be called.
		    findWeb.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	        findWeb.getSettings().setSupportMultipleWindows(true);
	        findWeb.getSettings().setJavaScriptEnabled(true);
	        findWeb.setVerticalScrollBarEnabled(false);
	        findWeb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	        // Before KitKat, images start disabled and onPageFinished turns them on, so text
	        // appears before the images.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {  
	        	findWeb.getSettings().setLoadsImagesAutomatically(true);  
	        }else {  
	        	findWeb.getSettings().setLoadsImagesAutomatically(false); 
	        	
	        	} 
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        	findWeb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	        	}
	        
		}

		// Transparent until the first page finishes, when onPageFinished sets the background to
		// white.
		findWeb.setBackgroundColor(Color.TRANSPARENT);
		findWeb.loadUrl(httpUrl);
		return view;
				
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
		  findWeb.setWebViewClient(new WebViewClient(){
			  
           @Override
		public void onPageStarted(WebView view, String url,  Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			  // The dialog stays up until onPageFinished or onReceivedError hides it.
			  findFragment.show();
		}
			  
			  
			  @Override
			     public void onPageFinished(WebView view, String url) {
				  super.onPageFinished(view, url);
				       // Runs only for the first finished page, because pageState is never reset.
				       if (!pageState) {
					        view.setBackgroundColor(Color.parseColor("#FFFFFF"));
			                 }
					  pageState=true;
			            if (!view.getSettings().getLoadsImagesAutomatically()) {
			            view.getSettings().setLoadsImagesAutomatically(true);
			            }
				  findFragment.hide();
				 }
		
              @SuppressWarnings("deprecation")
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            	  try {
            	      findFragment.hide();
					  // Shows the local error page. A thread then checks the network every second
					  // and reloads httpUrl through handler once the network is back.
					  findWeb.loadUrl("file:///android_asset/error.html"); 
					  // 等待网络恢复后重新加载
				            new Thread(new Runnable() {
				                  @Override
				                  public void run() {
				                   try {
				                   // Checks the network once a second; the first check happens
				                   // after one second even if the network is already up.
				                   do {
				                        Thread.sleep(1000);
				                         } while (!DeviceService.getNetWorkState());
				                        handler.sendMessage(handler.obtainMessage());
				                  } catch (InterruptedException e) {
				                   e.printStackTrace();
				                   }
				                  }
				            	  }).start();
			          } catch (Exception e) {
				           e.printStackTrace();
			          }
			}});
		}
		catch(Exception ex) {
			
		}	
	}
	
	private Handler handler=new Handler(){
		@Override
        public void handleMessage(Message msg) {
              // Reloads the original page after the error page, with httpUrl unchanged.
              findWeb.loadUrl(httpUrl);
        }
  };
  @Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Nothing in onStart restarts the stopped load, so the page stays as it was left.
		findWeb.stopLoading();
	};
	
	public void JsAction(){
		FindThread findThread=new FindThread(mHandler);
		ThreadPoolExecutor.execute(findThread);
	};
	
	public  class FindThread implements  Runnable{
		private Handler mHandler;
		
		public FindThread(Handler handler) {
			this.mHandler=handler;
		}

		@Override
		public void run() {
			// Polls once a second, so remind runs at most about a second after the page has
			// finished.
			while (!pageState) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			mHandler.sendMessage(mHandler.obtainMessage());
		}
	}
	
}
