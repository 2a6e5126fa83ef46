/*
 * Shows a category picker over the watchlist that BackData holds under "zixuan", labelling each
 * button with how many entries carry that category code in their "isKline" field and tinting the
 * button named by the "colorResult" intent extra. initData counts the entries and posts a message
 * to handler, which writes the label texts; onStart zeroes the counters and reruns both steps.
 * Choosing a button filters the watchlist into selectDataList, stores that list and the chosen
 * code in BackData, and finishes with result 1. A touch-down that reaches the activity itself
 * finishes with result 3.
 */
package com.alnevik.phonestock.quotations;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.BaseActivity;
import com.alnevik.phonestock.login.BackData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ZiXuanPopuWindow extends BaseActivity implements View.OnClickListener {
	private TextView all, huangjin, yuanyou, baiyin, meigu, agu,hk, waihui;
	/**
	 * Result code returned to the caller after a category button is chosen.
	 */
	private static int RESULT_POPUWINDOW = 1;
	/**
	 * Result code returned when a touch-down reaches the activity outside the buttons.
	 */
	private static int RESULT_TOUCH = 3;
	/**
	 * Per-category counters, filled by initData and shown by handler; ALL counts every entry,
	 * including entries with an unrecognised code.
	 */
	private int GC = 0;
	private int SI = 0;
	private int CL = 0;
	private int ASM = 0;// 美股
	private int FEC = 0;
	private int ALL = 0;
	private int CSM = 0;
	private int HKS = 0;
	/**
	 * Scratch reference to the entry being examined in initData.
	 */
	private Map countMap;
	private Map dataMap;
	/**
	 * Category code, such as "ALL" or "GC", whose label colorResult highlights; onCreate and
	 * onStart overwrite it from the intent extra.
	 */
	private String colorResult = "ALL";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zixuan_dialog);
		all = (TextView) findViewById(R.id.dialog_all);
		huangjin = (TextView) findViewById(R.id.dialog_huangjin);
		yuanyou = (TextView) findViewById(R.id.dialog_yuanyou);
		baiyin = (TextView) findViewById(R.id.dialog_baiyin);
		meigu = (TextView) findViewById(R.id.dialog_meigu);
		waihui = (TextView) findViewById(R.id.dialog_waihui);
		agu = (TextView) findViewById(R.id.dialog_agu);
		hk=(TextView)findViewById(R.id.dialog_ganggu);
		// A missing extra leaves null here, and colorResult then highlights no label.
		colorResult = getIntent().getStringExtra("colorResult");

		all.setOnClickListener(this);
		huangjin.setOnClickListener(this);
		yuanyou.setOnClickListener(this);
		baiyin.setOnClickListener(this);
		meigu.setOnClickListener(this);
		agu.setOnClickListener(this);
		hk.setOnClickListener(this);
		waihui.setOnClickListener(this);

		initData();
		colorResult();
	}

	public void initData() {
		// The counters are only incremented here, never reset, so callers must zero them first, as
		// onStart does; entries with a null value are skipped.
		dataMap = (LinkedHashMap) BackData.get("zixuan");
		if (dataMap != null && dataMap.size() > 0) {
			ALL = dataMap.size();
			for (Iterator iterator = dataMap.keySet().iterator(); iterator
					.hasNext();) {
				Object item = iterator.next();
				countMap = (Map) dataMap.get(item);
				if (countMap != null) {

					// Example: entries with codes GC, GC and SI plus one with no "isKline" give
					// ALL 4, GC 2, SI 1 and 0 for the rest.
					if ("GC".equals(countMap.get("isKline"))) {
						GC++;
					} else if ("SI".equals(countMap.get("isKline"))) {
						SI++;
					} else if ("CL".equals(countMap.get("isKline"))) {
						CL++;
					} else if ("FEC".equals(countMap.get("isKline"))) {
						FEC++;
					} else if ("CSM".equals(countMap.get("isKline"))) {
						CSM++;
					} else if ("ASM".equals(countMap.get("isKline"))) {
						ASM++;
					}else if("HKS".equals(countMap.get("isKline"))){
						HKS++;
					}
				}
			}
		}
		// The Handler belongs to the thread that built the activity, so the labels change when
		// this message is handled, after the current lifecycle callback returns; an empty
		// watchlist still posts it, so every label shows zero.
		handler.sendMessage(new Message());
	}

	@Override
	public void onClick(View v) {
		// The watchlist is reread on every click, so the filter uses its current contents.
		dataMap = (LinkedHashMap) BackData.get("zixuan");
		// A fresh list is made on each click; it stays empty when the watchlist is empty or
		// nothing matches, and that empty list is still published.
		selectDataList = new ArrayList<Map<String, String>>();
		if (dataMap != null && dataMap.size() > 0) {

			for (Iterator iterator = dataMap.keySet().iterator(); iterator
					.hasNext();) {
				Object item = iterator.next();
				zxMap = (LinkedHashMap) dataMap.get(item);

				if (zxMap != null) {
					// "ALL" copies every non-null entry, and each other button keeps only entries
					// whose "isKline" equals its code; "colorInt" is rewritten once per entry with
					// the same value.
					switch (v.getId()) {

					case R.id.dialog_all:
						selectDataList.add(zxMap);
						BackData.put("colorInt", "ALL");
						break;
					case R.id.dialog_huangjin:
						if ("GC".equals(zxMap.get("isKline"))) {
							selectDataList.add(zxMap);
						}
						BackData.put("colorInt", "GC");
						break;
					case R.id.dialog_yuanyou:
						if ("CL".equals(zxMap.get("isKline"))) {
							selectDataList.add(zxMap);
						}
						BackData.put("colorInt", "CL");
						break;
					case R.id.dialog_baiyin:
						if ("SI".equals(zxMap.get("isKline"))) {
							selectDataList.add(zxMap);
						}
						BackData.put("colorInt", "SI");
						break;
					case R.id.dialog_agu:
						if ("CSM".equals(zxMap.get("isKline"))) {
							selectDataList.add(zxMap);
						}
						BackData.put("colorInt", "CSM");
						break;
					case R.id.dialog_meigu:
						if ("ASM".equals(zxMap.get("isKline"))) {
							selectDataList.add(zxMap);
						}
						BackData.put("colorInt", "ASM");
						break;
					case R.id.dialog_ganggu:
						if("HKS".equals(zxMap.get("isKline"))){
							selectDataList.add(zxMap);
						}
						BackData.put("colorInt", "HKS");
						break;
					case R.id.dialog_waihui:
						if ("FEC".equals(zxMap.get("isKline"))) {
							selectDataList.add(zxMap);
						}
						BackData.put("colorInt", "FEC");
						break;
					default:
						break;
					}
				}
			}
		} else {
			// With no watchlist the chosen code is still recorded, so the next highlight follows
			// the choice.
			switch (v.getId()) {
			case R.id.dialog_all:
				BackData.put("colorInt", "ALL");
				break;
			case R.id.dialog_huangjin:
				BackData.put("colorInt", "GC");
				break;
			case R.id.dialog_yuanyou:
				BackData.put("colorInt", "CL");
				break;
			case R.id.dialog_baiyin:
				BackData.put("colorInt", "SI");
				break;
			case R.id.dialog_agu:
				BackData.put("colorInt", "CSM");
				break;
			case R.id.dialog_meigu:
				BackData.put("colorInt", "ASM");
				break;
			case R.id.dialog_ganggu:
				BackData.put("colorInt", "HKS");
				break;
			case R.id.dialog_waihui:
				BackData.put("colorInt", "FEC");
				break;
			default:
				break;
			}
		}

		BackData.put("selectDataList", selectDataList);

		Bundle bundle = new Bundle();
		// String concatenation turns a missing "colorInt" into the text "null".
		bundle.putString("colorInt", BackData.get("colorInt") + "");
		setResult(RESULT_POPUWINDOW, getIntent().putExtras(bundle));
		finish();
	}

	/**
	 * Writes each label as its category name followed by the current count in parentheses.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			all.setText("全部(" + ALL + ")");
			huangjin.setText("黄金(" + GC + ")");
			yuanyou.setText("原油(" + CL + ")");
			baiyin.setText("白银(" + SI + ")");
			meigu.setText("美股(" + ASM + ")");
			agu.setText("A股(" + CSM + ")");
			waihui.setText("外汇(" + FEC + ")");
			hk.setText("港股("+HKS+")");
		};
	};

	/**
	 * Tints only the label whose code matches; a null or unknown code leaves every label
	 * unchanged.
	 */
	public void colorResult() {
		if ("GC".equals(colorResult)) {
			huangjin.setTextColor(Color.parseColor("#eac702"));
		} else if ("CL".equals(colorResult)) {
			yuanyou.setTextColor(Color.parseColor("#eac702"));
		} else if ("SI".equals(colorResult)) {
			baiyin.setTextColor(Color.parseColor("#eac702"));
		} else if ("ASM".equals(colorResult)) {
			meigu.setTextColor(Color.parseColor("#eac702"));
		} else if ("CSM".equals(colorResult)) {
			agu.setTextColor(Color.parseColor("#eac702"));
		} else if ("FEC".equals(colorResult)) {
			waihui.setTextColor(Color.parseColor("#eac702"));
		} else if ("ALL".equals(colorResult)) {
			all.setTextColor(Color.parseColor("#eac702"));
		}else if("HKS".equals(colorResult)){
			hk.setTextColor(Color.parseColor("#eac702"));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Defaults the shared selection to "ALL" so that the touch result below always carries a
		// code.
		if (BackData.get("colorInt") == null) {
			BackData.put("colorInt", "ALL");
		}
		colorResult = getIntent().getStringExtra("colorResult");
		// onCreate has already run initData before onStart, so without this zeroing every count
		// would be doubled.
		GC = 0;
		SI = 0;
		CL = 0;
		FEC = 0;
		ASM = 0;
		CSM = 0;
		HKS=0;
		ALL = 0;
		initData();
		colorResult();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches on the buttons go to their click listeners; only a down event that reaches the
		// activity ends it here, returning the current "colorInt".
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			Bundle bundle = new Bundle();
			bundle.putString("colorInt", BackData.get("colorInt") + "");
			setResult(RESULT_TOUCH, getIntent().putExtras(bundle));
			finish();
			break;
		default:
			break;

		}
		// Returning true consumes every touch event, including those other than ACTION_DOWN.
		return true;
	}

	/**
	 * Filtered entries built in onClick and published to BackData under "selectDataList".
	 */
	ArrayList<Map<String, String>> selectDataList;
	private Map zxMap;
}
