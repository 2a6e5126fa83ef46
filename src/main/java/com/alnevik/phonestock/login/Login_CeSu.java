/*
 * Server-selection screen that pings every configured server on pool threads, shows delays as they
 * arrive, ticks the fastest server and then lets the user tap another one. Worker threads write
 * into the shared Server objects and post handler messages (0x1002 for each delay line, 0x1001 for
 * a full redraw), so adapter updates run on the main thread. A watcher task waits until every ping
 * task has set its state flag before it picks the minimum. Back or the title back button returns
 * the tapped server's IP as the "IP" extra with RESULT_CODE.
 */
package com.alnevik.phonestock.login;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.AppConfig;
import com.alnevik.phonestock.activity.BaseActivity;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.socketServices.ThreadPoolExecutor;
import com.alnevik.phonestock.utils.CommandUtil;

import java.util.List;

public class Login_CeSu extends BaseActivity implements View.OnClickListener {
	public static final int RESULT_CODE = 1;
	private String defaultIp = null;
	private CeSuAdapter adapter;
	private ConnectivityManager con;
	private TextView delayTv;
	private ListView listView;
	private float f1, f2, f3;
	private float Max;
	private TextView selectTv;
	private TextView companyinfo_name_tv;
	private TextView textView;
	private TextView checkTextView;
	List<Server> servers;
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0x1001: {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
				break;
			case 0x1002: {
				Server server = (Server) msg.obj;
				// The message carries a Server from the adapter's own list, and the index set in
				// Login_speed finds its row.
				adapter.getItem(server.getIndex()).setDelay(server.getDelay());
				adapter.notifyDataSetChanged();
			}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getAppInstance().addActivity(this);
		setContentView(R.layout.login_cesu);
		servers = getServerList();
		initView();
		Login_speed();
	}
	public  List<Server> getServerList(){
		 return AppConfig.getServers();
	}
	public void initView() {
		listView = (ListView) findViewById(R.id.cesu_listview);
		companyinfo_name_tv=(TextView)findViewById(R.id.companyinfo_name_tv);
		companyinfo_name_tv.setText("选择服务器");
		selectTv=(TextView)findViewById(R.id.cesu_tv_select);
		delayTv=(TextView)findViewById(R.id.cesu_tv_2);
		findViewById(R.id.companyinfo_title_back).setOnClickListener(this);
		findViewById(R.id.cancel_order_bt).setOnClickListener(this);
		adapter = new CeSuAdapter(this, servers);
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.companyinfo_title_back:
			Intent intent = new Intent();
			// defaultIp is set only by a row tap, so if the user taps nothing the result has no IP
			// extra.
			if (defaultIp != null) {
				intent.putExtra("IP", defaultIp);
			}
			setResult(RESULT_CODE, intent);
			finish();
			break;
		default:
			break;
		}

	}



	public void Login_speed() {
		int siz = servers.size();
		
		for (int i = 0; i < siz; i++) {
			Server server = servers.get(i);
			// The index lets the 0x1002 handler map a result back to its row.
			server.setIndex(i);
			PingServerThread pst = new PingServerThread(server);
			ThreadPoolExecutor.execute(pst);
		}
		// Queued after all ping tasks; it spins over their state flags until each one is done.
		GetMinPingThread getMinPingThread=new GetMinPingThread(servers);
		ThreadPoolExecutor.execute(getMinPingThread);
	}
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		if (defaultIp != null) {
			intent.putExtra("IP", defaultIp);
		}
		setResult(RESULT_CODE, intent);
		finish();
	}

	public class PingServerThread implements Runnable {
		Server server;
		int count = 3;
		
		public PingServerThread(Server server) {
			this.server = server;
		}

		@Override
		public void run() {
			// state false marks the ping as running; it is set true at the end even when no reply
			// was parsed, so the watcher can finish.
			server.setState(false);
			server.setCheckState(false);
			// Sends three pings. For each output line containing "time=", the text after it
			// becomes the delay, e.g. "time=12.3 ms" gives "12.3 ms". The loop bound skips the
			// last output line, and the last matching line wins.
			List<String> list = CommandUtil.execute("ping -c " + count + " " + server.getIp());
			if (list != null && !list.isEmpty()) {
				String delay;
				int siz = list.size() - 1;
				for (int i = 0; i < siz; i++) {
					delay = list.get(i);
					if (delay.indexOf("time=") > 0) {
						server.setDelay(delay.split("time=")[1]);
						handler.obtainMessage(0x1002, server).sendToTarget();
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
			server.setState(true);
		}
	}
	

	
	public class GetMinPingThread implements Runnable {
		List<Server> list;
		/**
		 * A minDelay of 0 means no candidate yet.
		 */
		float minDelay = 0;
		int minIndex = 0;
		private boolean close = false;

		public boolean isClose() {
			return close;
		}
		public void setClose(boolean close) {
			this.close = close;
		}
		public GetMinPingThread(List<Server> list) {
			this.list = list;
		}
		@Override
		public void run() {
			synchronized (this) {
				// 等待所有服务器测速结束
				while (!isClose()) {
					// Counts finished servers on each pass; the loop ends when every server is
					// finished or close is set.
					int stateCount = 0;
					for (Server server : list) {
						if (server.isState()) {
							stateCount++;
						}
					}
					if (stateCount == list.size()) {
						break;
					}
				}
				int siz = list.size();
				for (int i = 0; i < siz; i++) {
					Server server = list.get(i);
					if (server.getDelay() != null) {
						float thisDelay = 0;
						try {
							thisDelay = Float.parseFloat(server.getDelay()
							 .replaceAll("ms", ""));
						} catch (NumberFormatException e) {
							e.printStackTrace();
							// An empty delay (the ping failed) is no candidate.
							continue;
						}
						// Example: delays "20 ms", "" and "12.3 ms" give 20 from index 0, skip
						// index 1, then 12.3 from index 2, so minIndex is 2. If nothing parses,
						// minIndex stays 0 and the first server is ticked.
						if (minDelay == 0) {
							minDelay = thisDelay;
							minIndex = i;
						} else {
							if (minDelay > thisDelay) {
								minIndex = i;
								minDelay = thisDelay;
							}
						}
					}
				}
				// The tick is set in the model and drawn by the 0x1001 redraw.
				list.get(minIndex).setCheckState(true);
				handler.sendEmptyMessage(0x1001);
				// Row taps are handled only from this point on, after every ping has ended.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						textView = (TextView) view.findViewById(R.id.cesu_tv_select);
						// Every tap moves the tick through the model, so a redraw keeps it on
						// the tapped server.
						list.get(minIndex).setCheckState(false);
						list.get(position).setCheckState(true);
						minIndex = position;
						handler.sendEmptyMessage(0x1001);
						//恢复背景
						if (checkTextView != null) {
							checkTextView.setBackgroundResource(R.drawable.ic_zixuan_select_normal);
						}
						//选中背景
						if (textView != null) {
							textView.setBackgroundResource(R.drawable.ic_zixuan_select);
						}
						checkTextView = textView;
						// The tapped server's IP is what back returns to the caller.
						Login_CeSu.this.defaultIp = adapter.getItem(position).getIp();
					}
				});
			}
		}
	}

	@Override
	protected void onDestroy() {
		MyApplication.getAppInstance().removeActivity(this);
		super.onDestroy();
	}

}
