/*
 * show sends an app broadcast with action "Order_Notification_Result_Alnevik" that carries the
 * chosen message fields and flags, and records those fields in static variables. showSystemMsg
 * posts a status-bar notification through a builder and NotificationManager that are created once
 * and then shared.
 */
package com.alnevik.phonestock.socketServices;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.utils.LogUtils;
import com.alnevik.phonestock.utils.SharedConfig;

import java.util.Map;

public class NoticeManager   {
	private static int notifyId = 0;
	private static NotificationManager nManager;
	private SharedConfig sharedConfig;

	private static NotificationCompat.Builder builder;
	
	public static void show(Context context,String result,String title,String content,String ticker,Map msgDataMap, boolean istitle,String jsonString,boolean isMusic){
		
		LogUtils.e("NoticeManager show  content:"+content+"  jsonString:"+jsonString);
		
		Intent broadIntent = new Intent();
		broadIntent.setAction("Order_Notification_Result_Alnevik");		
		// Each key is copied only when present. Values are cast to String, so a non-String value
		// throws ClassCastException before the broadcast is sent. A null msgDataMap throws
		// NullPointerException.
		if(msgDataMap.containsKey("cid")){
			broadIntent.putExtra("cid", (String)msgDataMap.get("cid"));
			cid = (String)msgDataMap.get("cid");
		}
		if(msgDataMap.containsKey("oid")){
			broadIntent.putExtra("oid", (String)msgDataMap.get("oid"));
			oid = (String)msgDataMap.get("oid");
		}
		if(msgDataMap.containsKey("fnum")){
			broadIntent.putExtra("fnum", (String)msgDataMap.get("fnum"));
			fnum = (String)msgDataMap.get("fnum");
		}
		if(msgDataMap.containsKey("st")){
			broadIntent.putExtra("st", (String)msgDataMap.get("st"));
			st = (String)msgDataMap.get("st");
		}
		if(msgDataMap.containsKey("mg")){
			broadIntent.putExtra("mg", (String)msgDataMap.get("mg"));
			mg = (String)msgDataMap.get("mg");
		}
		if(msgDataMap.containsKey("ps")){
			broadIntent.putExtra("ps", (String)msgDataMap.get("ps"));
			ps = (String)msgDataMap.get("ps");
		}
		broadIntent.putExtra("content", content);
		broadIntent.putExtra("result", result);
		broadIntent.putExtra("istitle",istitle);
		broadIntent.putExtra("isMusic", isMusic);
		broadIntent.putExtra("jsonstring", jsonString);
		context.sendBroadcast(broadIntent);
	}
	/**
	 * Hold the values seen by the most recent show call. A key missing from a later map leaves the
	 * earlier value in place.
	 */
	private static String cid = "";
	private static String oid = "";
	private static String fnum = "";
	private static String st = "";
	private static String mg = "";
	private static String ps ="";
	private static String direction = "";
	
	public static void showSystemMsg(Context context,String title,String content,String ticker){
		// Raised before every post, so each notification gets a new id and does not replace the
		// earlier ones.
		notifyId++;
		// The builder and manager are created together from the first context passed in and reused
		// afterwards. Each call sets every field again, so no earlier content carries over.
		if(builder==null){
		nManager =(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		builder = new NotificationCompat.Builder(context);
		}
	    builder.setSmallIcon(R.drawable.find);
	    builder.setContentText(content);
	    builder.setContentTitle(title);
	    builder.setTicker(ticker);
	    builder.setAutoCancel(true);
	    builder.setWhen(System.currentTimeMillis());
	    builder.setAutoCancel(true);
	    nManager.notify(notifyId, builder.build());
	}
	
}
