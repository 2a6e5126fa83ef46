/*
 * Fragment showing a live news feed as an expandable list grouped by day, where pull-down reloads
 * the first page and pull-up fetches the next. Each fetch runs a ZiBoGetDataThread on the pool: it
 * posts the token and optional page, appends a further page to the items on screen, groups
 * everything by "stickDate", and sends itself to mHandler. mHandler swaps in the new lists and
 * adapter on its thread and expands every group. While scrolling, the first visible position is
 * looked up in timeList and its date goes through handler to the header text.
 */
package com.alnevik.phonestock.news;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.ACache;
import com.alnevik.phonestock.activity.BaseActivity;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.login.GetPostUtil;
import com.alnevik.phonestock.pulltorefresh.PullToRefreshView;
import com.alnevik.phonestock.socketServices.ThreadPoolExecutor;
import com.alnevik.phonestock.socketServices.exception.HTTPPostTimeOutException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class News_ZhiBo extends Fragment implements 
	PullToRefreshView.OnHeaderRefreshListener,
	PullToRefreshView.OnFooterRefreshListener {

	Context context;
	private ExpandableListView expandlistView;
	private StatusExpandAdapter statusAdapter;
	private List<OneStatusEntity> oneList;
	private String nextPage;
	private String totalePage;
	private String nowpage;
	private PullToRefreshView pullToRefreshHeaderView;
	private boolean isRefreshing = false;
	private List<String> timeList;
	// The items on screen, in the order the pages brought them; a further page is added after them.
	private JSONArray items;
	private TextView titleTimes;
	private ACache mCache;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.news_zhibo_listview, container,false);
		expandlistView = (ExpandableListView) view.findViewById(R.id.news_zhibo_listview);
		titleTimes = (TextView) view.findViewById(R.id.news_zhibo_item_time_11);
		mCache = ACache.get(getActivity());
		context = getActivity();
		// 下拉刷新、上拉加载更多
		pullToRefreshHeaderView = (PullToRefreshView) view.findViewById(R.id.news_news_pullview);
		pullToRefreshHeaderView.setOnHeaderRefreshListener(this);
		pullToRefreshHeaderView.setOnFooterRefreshListener(this);
		expandlistView.setOnScrollListener(new AbsListView.OnScrollListener() {
			private OneStatusEntity oldOneStatusEntity;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			
				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// timeList holds one entry per flat position of the fully expanded list (a group
				// header, then each child), so firstVisibleItem indexes it directly; positions
				// past its end are ignored.
				if (timeList != null && firstVisibleItem < timeList.size()) {
					String newTime = timeList.get(firstVisibleItem);
					//根据第一个可见项的日期，发送信息更新时间
					if (newTime != null) {
						Message msg = handler.obtainMessage();
						Bundle bundle = msg.getData();
						// Dropping the first five characters matches the group labels, so the
						// header reads like the group being scrolled past.
						bundle.putString("date", newTime.substring(5,newTime.length()));
						handler.sendMessage(msg);
					}
				}
			}
		});
		init();
		return view;
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Sets the shared footer flag on every visibility change, whether the fragment is becoming
		// visible or hidden.
		MyApplication.isFooteruse=true;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	/**
	 * 请求网络获取直播信息；
	 */
	private void init() {
		// No page is set, so the request fetches the first page and its result replaces the list
		// instead of extending it.
		ZiBoGetDataThread ziBoGetDataThread =new ZiBoGetDataThread();		
		ThreadPoolExecutor.execute(ziBoGetDataThread);
	}
	
	/**
	 * 重新请求网络获取直播信息；
	 */
	public void nextLoading(){
		ZiBoGetDataThread ziBoGetDataThread1=new ZiBoGetDataThread();
		// The task copies nextPage now, so a response arriving later does not change this
		// request's page.
		ziBoGetDataThread1.page=nextPage;
		ThreadPoolExecutor.execute(ziBoGetDataThread1);
	}

	
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		if(!isRefreshing){
			// nextPage is the page after the last one loaded, so pages remain while it is within
			// totalPages.
			if (Integer.parseInt(nextPage) > Integer.parseInt(totalePage)) {
				Toast.makeText(MyApplication.getAppInstance().getApplicationContext(), "没有更多数据加载",
						Toast.LENGTH_SHORT).show();
				pullToRefreshHeaderView.onFooterRefreshComplete();
			} else {
				nextLoading();
			}
		}	
	}
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		if(!isRefreshing){
			// Completion is signalled at once, before the fetch returns; the list is replaced
			// later when mHandler receives the result.
			init();
			pullToRefreshHeaderView.onHeaderRefreshComplete();
		}
		
	}
	/**
	 * Shows the date the scroll listener sends in the header; the same handler is also given to
	 * each StatusExpandAdapter.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String ss = msg.getData().getString("date");
			titleTimes.setText(ss);
			titleTimes.setTextColor(Color.parseColor("#808080"));
		}
	};
	public class ZiBoGetDataThread implements Runnable
	{
		// The page a pull-up asks for; null loads the first page afresh.
		String page;
		// Built on the pool thread and handed whole to mHandler, which puts them on screen, so the
		// fragment's own lists never change while the list view reads them.
		List<OneStatusEntity> oneList;
		List<String> timeList;
		JSONArray items;
		StatusExpandAdapter statusAdapter;

		@Override
		public void run() {
			try {
				 // With page "3" this becomes "token=T&page=3", T being the cached token; with no
				 // page the page parameter is left out.
				 String  params="token="+mCache.getAsString("token")+(page==null?"":"&page="+page);
				  String json=GetPostUtil.sendPost(BaseActivity.broadcastUrl,params);
				  // Newlines are removed from the whole response before parsing, including any
				  // inside values.
				  json =json.replace("\n","");
				  JSONObject jsonObject = new JSONObject(json);
				  // Values are kept as strings; onFooterRefresh reads the page fields as numbers.
				  String list=""+jsonObject.get("list");
				  nextPage=""+jsonObject.get("nextPage");
				  totalePage=""+jsonObject.get("totalPages");
				  nowpage=""+jsonObject.get("nowPage");
				  JSONArray jsonArray=new JSONArray(list);
				  // A further page is grouped together with the items on screen, so a day that runs
				  // over the page break stays one group.
				  items=page==null?new JSONArray():new JSONArray(News_ZhiBo.this.items.toString());
				  for (int i = 0; i < jsonArray.length(); i++) {
					  items.put(jsonArray.get(i));
				  }
				  jsonArray=items;
				  int siz=jsonArray.length();
				   oneList=new ArrayList<OneStatusEntity>();
				   timeList=new ArrayList<String>();
				  Map<String, Integer> dataTimes=new HashMap<String, Integer>();
				  int index= 0;
				  int timeIndex=0;
				  // dataTimes maps each date to its group index, so items with the same date join
				  // one group even when not adjacent, and groups keep first-seen order.
				  for (int i = 0; i <siz; i++) {
					JSONObject json2=(JSONObject)jsonArray.get(i);
					String stickTime=(String)json2.get("stickDate");	
					if(!dataTimes.containsKey(stickTime)){
						// A new date adds two entries (its header and first child) and a repeat
						// adds one. Dates A, A, B give A, A, A, B, B, matching the flat positions
						// header A, two children, header B, one child.
						timeList.add(timeIndex,stickTime);
						timeIndex++;
						timeList.add(timeIndex, stickTime);
							OneStatusEntity oneStatusEntity= new OneStatusEntity();
							String stickTimes=stickTime.substring(5, stickTime.length());
							oneStatusEntity.setStatusName(stickTimes);
							List<TwoStatusEntity> twoList= new ArrayList<TwoStatusEntity>();
							TwoStatusEntity twoStatusEntity = new TwoStatusEntity();
							String time=(String)json2.get("time");
							twoStatusEntity.setActionName((String)json2.get("content"));
							// Keeps the characters from index 11 up to three before the end; for a
							// 19-character string that is indices 11 to 15. A shorter string
							// throws StringIndexOutOfBoundsException, which neither catch clause
							// handles.
							twoStatusEntity.setActionTime(time.substring(11, time.length()-3));
							twoList.add(twoStatusEntity);
							oneStatusEntity.setTwoList(twoList);
							oneList.add(index, oneStatusEntity);
							dataTimes.put(stickTime, index);
							index++;
					}else{
						timeList.add(timeIndex,stickTime);
						TwoStatusEntity twoStatusEntity = new TwoStatusEntity();
						String time=(String)json2.get("time");
						twoStatusEntity.setActionName((String)json2.get("content"));
						twoStatusEntity.setActionTime(time.substring(11, time.length()-3));
						int thisIndex=dataTimes.get(stickTime);
						OneStatusEntity oneStatusEntity=oneList.get(thisIndex);
						oneStatusEntity.getTwoList().add(twoStatusEntity);
					}
					timeIndex++;
				  }
				  // The adapter is built on the pool thread but is attached to the list only when
				  // mHandler runs.
				  statusAdapter=new StatusExpandAdapter(context, handler, oneList);
				  Message msg=new Message();
				  msg.obj=this;
				  // The whole task goes as msg.obj, so mHandler reads its page and its results
				  // from one object.
				  mHandler.sendMessage(msg);
			} catch(HTTPPostTimeOutException e){
				try {
					// A timeout retries after one second with a fresh task for the same page, with
					// no limit on attempts. A JSONException leaves the list as it was.
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				ZiBoGetDataThread ziBoGetDataThread=new ZiBoGetDataThread();
				ziBoGetDataThread.page=page;
				ThreadPoolExecutor.execute(ziBoGetDataThread);
				
			} catch (JSONException e) {
				e.printStackTrace();
				// Still ends a pull-up, so it can be tried again.
				mHandler.obtainMessage(0, this).sendToTarget();
			}
		}
	}
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			ZiBoGetDataThread loaded = (ZiBoGetDataThread) msg.obj;
			// A pull-up task ends the footer spinner whether it parsed or not; a first-page load
			// leaves the header alone because onHeaderRefresh already completed it.
			if (loaded.page != null) {
				pullToRefreshHeaderView.onFooterRefreshComplete();
			}
			// Only a failed parse leaves statusAdapter null, and then the shown lists stay as they
			// were.
			if (loaded.statusAdapter == null) {
				return;
			}
			oneList = loaded.oneList;
			timeList = loaded.timeList;
			items = loaded.items;
			statusAdapter = loaded.statusAdapter;
			if (!oneList.isEmpty()) {
				titleTimes.setText(oneList.get(0).getStatusName());
			}
				if(expandlistView.getFirstVisiblePosition()==0){
	        	}
		      if(statusAdapter != null){
		    	expandlistView.setAdapter(statusAdapter);
		        statusAdapter.notifyDataSetChanged();
				expandlistView.setGroupIndicator(null);
				// With a new adapter no group is expanded yet, so the flat count equals the number
				// of groups, and each of them is then expanded.
				int groupCount = expandlistView.getCount();
				for (int i = 0; i < groupCount; i++) {
					expandlistView.expandGroup(i);
				}
				expandlistView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					@Override
					public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
						// Returning true consumes group clicks, so the groups cannot be collapsed
						// by tapping.
						return true;
					}
				});
			   }
		};
	};
	
}
