/*
 * Shows a pull-to-refresh list of news whose first row is a banner, and opens a tapped row's
 * article in ZiXunActivity. init submits GetMsgThread to a thread pool. That thread waits for the
 * network, posts the cached token, and fills the banner fields, page counters and reqUrl. It then
 * hands a banner-first row list to the handler as 0x1001. Pulling up submits SendMsgThread for
 * nextPage, whose rows come back as 0x1002. Rows are added to newsList only in the handler, and
 * updataState allows one page request at a time until 0x1002 arrives.
 */
package com.alnevik.phonestock.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.ACache;
import com.alnevik.phonestock.activity.BaseActivity;
import com.alnevik.phonestock.application.DeviceService;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.login.GetPostUtil;
import com.alnevik.phonestock.pulltorefresh.PullToRefreshView;
import com.alnevik.phonestock.socketServices.ThreadPoolExecutor;
import com.alnevik.phonestock.utils.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class News_ZiXuan extends Fragment implements
         PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener{

	
	
	/**
	 * Each KEY_ value names both a field in the server's JSON items and the key its row map stores
	 * it under.
	 */
	static final String KEY_NEWS_ID = "newsId" ;
	static final String KEY_TITLE = "title";
	static final String KEY_TITLE_LONG = "title_long";
	static final String KEY_IMG_URL = "img";
	static final String KEY_SOURCE= "source";
	static final String KEY_NEWS_TIME= "news_time";
	NewsImportantAdapter adapter;
	ListView listView; 
	private Context context;
	public  ImageLoader imageLoader ; 

	/**
	 * Checked by both pull callbacks before they start any load.
	 */
	private boolean isRefreshing=false;	
	private TextView tv;
	private LinearLayout banerLy;
	private PullToRefreshView pullToRefreshHeaderView;
	
	private News_ZiXuan news_ziXuan;
	
	private ImageView imageView;
	/**
	 * Banner fields set from banerList by GetMsgThread; they keep their last values when banerList
	 * is empty, and the banner row is always built from them.
	 */
	private String myimg="";
	private String newsId="";
	private String banerTitle="";
	/**
	 * Article base URL from requrl_a with ?token= appended; click handling adds &id=, so base X,
	 * token T and news 42 give X?token=T&id=42.
	 */
	private String reqUrl="";
//获取添加的广告banner的id
private String banerId="";

	private ACache mCache;
	
	/**
	 * Page counters kept as the server's strings and parsed only in onFooterRefresh; SendMsgThread
	 * advances nextPage, but totalePage comes from the first load alone.
	 */
	private String nextPage;
	private String totalePage;
	private String nowpage;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		news_ziXuan=this;
		View view=inflater.inflate(R.layout.news_news, container,false);
		listView=(ListView)view.findViewById(R.id.mylist);
		imageView=(ImageView)view.findViewById(R.id.news_news_tv_t);
		tv=(TextView)view.findViewById(R.id.news_news_baner_tv);
		banerLy=(LinearLayout)view.findViewById(R.id.news_news_linear_title);

		 mCache = ACache.get(getActivity());
		pullToRefreshHeaderView=(PullToRefreshView)view.findViewById(R.id.news_news_pullview);
		
		imageLoader=ImageLoader.getInstance(3, ImageLoader.Type.LIFO);
		pullToRefreshHeaderView.setOnHeaderRefreshListener(this);
		pullToRefreshHeaderView.setOnFooterRefreshListener(this);
		
		context=getActivity();
		// The adapter is built on newsList itself. The loader threads hand their rows to the
		// handler, which adds them on the UI thread and then calls notifyDataSetChanged.
		adapter=new NewsImportantAdapter(getActivity(), newsList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (newsList!=null) {
					// Row 0 is the banner row GetMsgThread always puts first, so its click uses
					// banerId instead of a news id.
					if (position==0) {
						if (banerId!=null) {
							Intent intent = new Intent();
							intent.setClass(getActivity(), ZiXunActivity.class);
							intent.putExtra("reqUrl", reqUrl+"&"+"id="+banerId);
							startActivity(intent);
						}
					}else {
						// Positions map straight into newsList because the banner takes index 0
						// and news items follow from index 1.
						newsId = newsList.get(position).get(KEY_NEWS_ID);
						Intent intent = new Intent();
						intent.setClass(getActivity(), ZiXunActivity.class);
						intent.putExtra("reqUrl",reqUrl+"&"+"id="+newsId);
						startActivity(intent);	
					}
				}
				
				
			}
		});
		// Starts the first load only after the adapter and listeners exist, since the handler
		// notifies the adapter and closes the pull view.
		init();

		return view;
	}
	
	/**
	 * Rows shown by the adapter; index 0 is the banner row, and news rows follow in arrival order.
	 */
	ArrayList<HashMap<String, String>> newsList = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> oldList =new ArrayList<HashMap<String, String>>();


	 /**
	  * Runs the full first-page load off the UI thread; onHeaderRefresh calls it again for a
	  * reload.
	  */
	 public void init() {
		GetMsgThread getMsgThread = new GetMsgThread();
		ThreadPoolExecutor.execute(getMsgThread);
	 }
	 
	 /**
	  * Loads the page named by nextPage; onFooterRefresh calls it only after clearing updataState.
	  */
	 public void nextLoading(){
			SendMsgThread sendMsgThread = new SendMsgThread();
			ThreadPoolExecutor.execute(sendMsgThread);
		 } 
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Set on every visibility change, whether the fragment is being shown or hidden.
		MyApplication.isFooteruse=true;
	}
		 
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		if(!isRefreshing){
			
				// A further page is fetched while nextPage is within totalPages; with totalPages 5,
				// a nextPage of 5 loads the last page and a nextPage of 6 shows the no-more-data
				// toast. nextPage stays null until the first load finishes.
				if (nextPage!=null&&Integer.parseInt(totalePage)>=Integer.parseInt(nextPage)) {
					
					// updataState stays false until the handler receives 0x1002, so further pulls
					// meanwhile start no second request and the footer stays open.
					if (updataState) {
						updataState=false;
						nextLoading();
						
					}
				}else {
					Toast.makeText(MyApplication.getAppInstance().getApplicationContext(), "没有更多数据加载", Toast.LENGTH_SHORT).show();	
					// The footer is closed here because no load will be started to close it.
					pullToRefreshHeaderView.onFooterRefreshComplete();
				}			
		}
		
	}
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		if (!isRefreshing) {
			adapter.clear();
			adapter.notifyDataSetChanged();
			init();
			
		}
		// The header indicator is closed at once, before the reload's rows reach the handler.
		pullToRefreshHeaderView.onHeaderRefreshComplete();
	}
    /**
     * True while no next-page request is pending; cleared in onFooterRefresh and set again only by
     * the 0x1002 handler case.
     */
    private boolean updataState=true;
	
	public class GetMsgThread implements Runnable {

		@Override
		public void run() {

			try {
				 synchronized (this) {
					
				 	
					// Polls every 500 ms until DeviceService reports a network, so the post is not
					// sent offline.
					while (!DeviceService.getNetWorkState()) { // 判断网络

						Thread.sleep(500);
					}
					
					String params="token="+mCache.getAsString("token");
					ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
					
					// A blocking post on the pool thread; any exception from here on, including a
					// missing JSON key, goes to the catch below.
					String response = GetPostUtil.sendPost(BaseActivity.newsUrl, params);

					JSONObject jsonObject =new JSONObject(response);
					HashMap<String, String> map21 = new HashMap<String, String>();
					// get throws when a key is absent, and the empty-string prefix turns each
					// value into text for the parsing that follows.
					String imgList=""+jsonObject.get("banerList");
					String list= "" + jsonObject.get("list");
				    nextPage="" + jsonObject.get("nextPage");
				    totalePage="" + jsonObject.get("totalPages");
				    nowpage="" + jsonObject.get("nowPage");
				    reqUrl=""+jsonObject.get("requrl_a");
				    //获取添加的url
				    reqUrl=reqUrl+"?"+"token="+mCache.getAsString("token");

					if (imgList!=null&&imgList.length()>0) {
						JSONObject myJson=new JSONObject(imgList);
						myimg=""+myJson.getString("img");
						banerId=""+myJson.getString("newsId");
						banerTitle=""+myJson.getString("title");
					}
				//获取添加的广告banner的图片
					HashMap<String,String> banermap=new HashMap<String,String>();
					banermap.put(KEY_TITLE, "");
					banermap.put(KEY_TITLE_LONG, "");
					banermap.put(KEY_IMG_URL, "");
					banermap.put(KEY_SOURCE, "");  
					banermap.put("titleImg", myimg);
					banermap.put("titleNewsId", banerId);
					banermap.put("titleT", banerTitle);
					rows.add(banermap);

					JSONArray jsonArray = new JSONArray(list);
					
					for (int i = 0; i < jsonArray.length(); i++) {
						HashMap<String, String> map2 = new HashMap<String, String>();
						
						JSONObject topList = jsonArray.getJSONObject(i);

						map2.put(KEY_TITLE, topList.getString(KEY_TITLE));
						map2.put(KEY_TITLE_LONG, topList.getString(KEY_TITLE_LONG));
						map2.put(KEY_IMG_URL, topList.getString(KEY_IMG_URL));
						map2.put(KEY_SOURCE, topList.getString(KEY_SOURCE));  
						String news_time=topList.getString(KEY_NEWS_TIME);
						// Drops the first five and last three characters; a 19-character value
						// keeps characters 5 through 15, and one shorter than 8 throws and sends
						// the load to the retry path.
						map2.put(KEY_NEWS_TIME, news_time.substring(5, news_time.length()-3));
						map2.put(KEY_NEWS_ID, topList.getString(KEY_NEWS_ID));
						    rows.add(map2);  
						    
					}
					// 0x1001 selects the plain append case, which leaves the footer and
					// updataState alone.
					handler.obtainMessage(0x1001, rows).sendToTarget();
				}
			} catch (Exception e) {
				// Any failure waits one second and submits a fresh GetMsgThread, so the first load
				// retries without limit; rows are sent only once a whole response parses.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				GetMsgThread getMsgThread = new GetMsgThread();
				ThreadPoolExecutor.execute(getMsgThread);
			}
		}

	}
	 
	 public class SendMsgThread implements Runnable{

			@Override
			public void run() {
				try {
					// Asks for the page onFooterRefresh has just checked against totalePage.
					String params= "token="+mCache.getAsString("token")+"&"+ "page="+nextPage;
					ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
			        String response = GetPostUtil.sendPost(BaseActivity.newsUrl,params);
			        JSONObject jsonObject = new JSONObject(response);
					String list= "" + jsonObject.get("list");
					// The new nextPage is what the next footer pull compares with totalePage.
					nextPage= "" + jsonObject.get("nextPage");
					
					JSONArray jsonArray = new JSONArray(list);
					for (int i = 0; i < jsonArray.length(); i++) {
						HashMap<String, String> map2 = new HashMap<String, String>();
						JSONObject topList = jsonArray.getJSONObject(i);

						map2.put(KEY_TITLE, topList.getString(KEY_TITLE));
						map2.put(KEY_TITLE_LONG, topList.getString(KEY_TITLE_LONG));
						map2.put(KEY_IMG_URL, topList.getString(KEY_IMG_URL));
						map2.put(KEY_SOURCE, topList.getString(KEY_SOURCE));  
						String news_time=topList.getString(KEY_NEWS_TIME);
						// Same trimming as the first load, keeping characters 5 up to length minus
						// 4.
						map2.put(KEY_NEWS_TIME, news_time.substring(5, news_time.length()-3));
						map2.put(KEY_NEWS_ID, topList.getString(KEY_NEWS_ID));
						rows.add(map2);  
					}
					handler.obtainMessage(0x1002, rows).sendToTarget();
				} catch (Exception e) {
					// A failed page adds nothing but still ends the pull-up, so it can be tried again.
					handler.obtainMessage(0x1002, new ArrayList<HashMap<String, String>>()).sendToTarget();
				}
			}
			 
		 }
	 
	 
	    Handler handler = new Handler() {
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	                case 0x1001:
	                	// Appends after whatever the adapter already holds.
	                	newsList.addAll((ArrayList<HashMap<String, String>>) msg.obj);
	                	adapter.notifyDataSetChanged();
	                    break;
	                case 0x1002:
	                	synchronized (adapter) {
	                		newsList.addAll((ArrayList<HashMap<String, String>>) msg.obj);
	                		adapter.notifyDataSetChanged();
		               		 // Scrolls toward ten rows before the end; with 30 rows it heads for
		               		 // position 20.
		               		 listView.smoothScrollToPosition(listView.getCount()-10);
							// Re-enables footer loading and closes the footer on success and
							// failure alike, since SendMsgThread sends 0x1002 either way.
							updataState=true;
							pullToRefreshHeaderView.onFooterRefreshComplete();
						}
	                	
	                	break;
	            }
	        };
	    };   
}
