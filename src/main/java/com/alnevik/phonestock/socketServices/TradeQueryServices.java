/*
 * Owns the trade query connection. Each query first calls openTradeSocket, which connects and logs
 * in only when no live session is recorded, then starts a TradeQueryReceiver on the same stream. A
 * query clears its own TradeDataSource, writes the request through the shared PrintWriter, takes
 * the reply the receiver routes into that source, and parses it with a matching TradeDataAnalysis.
 * Failures close the socket and call restTradeServer, which marks the Server disconnected and
 * resetting so a later call reconnects. The receiver thread calls back into both of these methods
 * as well.
 */
package com.alnevik.phonestock.socketServices;

import android.content.Context;
import android.util.Log;

import com.alnevik.phonestock.activity.ACache;
import com.alnevik.phonestock.application.BackService;
import com.alnevik.phonestock.application.DeviceService;
import com.alnevik.phonestock.socketServices.interfaces.Server;
import com.alnevik.phonestock.socketServices.interfaces.TradeDataAnalysis;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TradeQueryServices
{
	/**
	 * Connect timeout in milliseconds.
	 */
	private static final int connTimeOut = 6000;
	private Socket marketSocket;
	private Context context;
	/**
	 * Set on the first successful connect and not cleared by closeTradeService; after a close,
	 * reconnection is triggered by the Server's socket state being false.
	 */
	private PrintWriter pw=null;
	private Server server;
	private SocketToast toast;
	private InputStream is;
	private TradeQueryReceiver tradeQueryReceiver;
	public ACache mCache ;


	/**
	 * 成交订单
	 */
	private TradeDataSource tradeDataSource_queryExecOrders=new TradeDataSource();
	/**
	 * 已成交状态
	 */
	private TradeDataSource tradeDataSource_queryStateOrdersFilled=new TradeDataSource();
	/**
	 * 已注销状态
	 */
	private TradeDataSource tradeDataSource_queryStateOrdersCancelled=new TradeDataSource();
	/**
	 * 已报状态
	 */
	private TradeDataSource tradeDataSource_queryStateOrdersSubmitted=new TradeDataSource();
	/**
	 * 报单数据
	 */
	private TradeDataSource tradeDataSource_queryDateOrders=new TradeDataSource();
	/**
	 * 持仓
	 */
	private TradeDataSource tradeDataSource_queryPosition=new TradeDataSource();
	/**
	 * 账户信息
	 */
	private TradeDataSource tradeDataSource_queryAccountInfo=new TradeDataSource();
	/*
	 * 修改密码
	 */
	private TradeDataSource tradeDataSource_changePassword = new TradeDataSource();

	public TradeQueryServices(Context context, SocketToast toast, Server server)
	{
		this.context = context;
		this.toast = toast;
		this.server = server;

		mCache=ACache.get(context);

	}

	public Server getServer()
	{
		return this.server;
	}

	public void setServer(Server server)
	{
		this.server = server;
	}

	/**
	 * 开启交易socket
	 */

	public boolean openTradeSocket()
	{
		// Returns the Server's socket state after the attempt: true when a session was already
		// open or login just succeeded, false when server is null, after a -1 login reply, or when
		// any step threw.
		boolean socketState=false;
		if (server != null)
		{
			Log.e("TradeQuery", "openTradeSocketOK");
			try {


					// Waits in 100 ms steps while a reset begun by restTradeServer is still marked
					// on the Server.
					while (server.getSocketResetState()) {
						Thread.sleep(100);
					}

					// Connects only when no session is recorded or no writer exists yet; otherwise
					// the existing socket and receiver are reused.
					if (!server.getSocketState() || pw == null) {

						marketSocket = new Socket();
						marketSocket.connect(new InetSocketAddress(server.getIp(), server.getPort()), connTimeOut);
						marketSocket.setKeepAlive(true);
						pw = new PrintWriter(marketSocket.getOutputStream(), true);
						// The login reply is read here synchronously, before any receiver thread
						// owns the stream.
						pw.print(server.loginMsg());
						pw.flush();
						is = marketSocket.getInputStream();

						boolean go = true;
						StringBuffer content = new StringBuffer();
						while (go) {
							int firstChar = is.read();
							if (firstChar == -1) {
								server.setSocketState(false);
								closeTradeService(true);
								restTradeServer();

								break;
							}
							int len = is.available();

							byte[] first = new byte[1];
							first[0] = (byte) firstChar;
							String firstText = new String(first);

							byte[] more = new byte[len];
							is.read(more);
							String moreText = new String(more);
							content.append(firstText);
							content.append(moreText);
							String result = content.toString();
							if (result.indexOf("#@") < 0) {
								continue;// 登录结果还没收完
							}
							// The token goToToken(2) returns is read as #-separated key:value
							// pairs; a pair without a colon throws, which lands in the catch below
							// and resets the connection.
							String data = new SocketTokenizer(result, "@").goToToken(2);
							SocketTokenizer st = new SocketTokenizer(data, "#");
							Map<String, String> map = new HashMap<String, String>();
							while (st.hasMoreTokens()) {
								String[] values = st.nextToken().split(":");
								map.put(values[0], values[1]);
							}
							if ("1".equals(map.get("status"))) // 登录成功


							{
								// The stream passes to a new receiver wired to all eight data
								// sources; from here the receiver thread does the reading.
								server.setSocketState(true);
								content.setLength(0);
								tradeQueryReceiver = new TradeQueryReceiver(marketSocket, toast, is,this);
								tradeQueryReceiver.setTradeDataSource_queryExecOrders(tradeDataSource_queryExecOrders);
								tradeQueryReceiver.setTradeDataSource_queryStateOrdersCancelled(tradeDataSource_queryStateOrdersCancelled);
								tradeQueryReceiver.setTradeDataSource_queryStateOrdersFilled(tradeDataSource_queryStateOrdersFilled);
								tradeQueryReceiver.setTradeDataSource_queryStateOrdersSubmitted(tradeDataSource_queryStateOrdersSubmitted);
								tradeQueryReceiver.setTradeDataSource_queryAccountInfo(tradeDataSource_queryAccountInfo);
								tradeQueryReceiver.setTradeDataSource_queryDateOrders(tradeDataSource_queryDateOrders);
								tradeQueryReceiver.setTradeDataSource_queryPosition(tradeDataSource_queryPosition);
								// 设置 修改密码
								tradeQueryReceiver.setTradeDataSource_changePassword(tradeDataSource_changePassword );
								ThreadPoolExecutor.execute(tradeQueryReceiver);

							} 
							else if ("-1".equals(map.get("status"))) {
								// A -1 status closes stream and socket and requests a reset, so
								// the method returns false.
								is.close();
								server.setSocketState(false);
								closeTradeService(true);
								restTradeServer();
							}

							// Any status, including one other than 1 or -1, ends the login read
							// after the first reply containing #@.
							go = false;
						}
					}
					else
					{
						Log.e("TradeQuery", "ok");
					}



			}
			catch (IOException e1) {
				// Both catch paths mark the session down and reset, so the caller gets false.
				if (server != null) {
					server.setSocketState(false);
				}
				closeTradeService(true);
				restTradeServer();
			} catch (Exception e1) {
				if (server != null) {
					server.setSocketState(false);
				}
				closeTradeService(true);
				restTradeServer();
			}
			socketState=server.getSocketState();
		}
		return socketState;
	}

	/***
	 * 关闭交易socket
	 * 
	 * @return
	 */
	public boolean closeTradeService(boolean close)
	{
		// Returns false only when closing the socket throws; with close false nothing happens and
		// true is returned. The socket field is nulled whenever close is true, but pw stays.
		boolean state = true;
		if (close)
		{
			if (marketSocket != null)
			{
				try
				{
					marketSocket.close();
					Log.e("TradeQuery", "closeTradeService=>"+"关闭");
				}
				 catch (IOException e)
				{
					state = false;
				}
			}
			marketSocket=null;
		}
		return state;
	}

	/**
	 * 重启socket
	 */
	public void restTradeServer() {
		try {
			// Blocks the caller, which may be the receiver thread, in 100 ms steps until
			// DeviceService reports a network.
			while(!DeviceService.getNetWorkState()){
				Thread.sleep(100);
			}
			if (server != null) {
				server.setSocketState(false);
				// The reset flag makes openTradeSocket wait until it is cleared again.
				server.setSocketResetState(true);
				server.restServer();

			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}


	/**
	 * 发送
	 * 
	 * @param pw
	 */
	private void sendMsg(PrintWriter pw, String msg)
	{
		
		try
		{
			// 不记录修改密码报文中的密码
			Log.e("TradeQuery", "发送数据=>" + (msg != null && msg.startsWith("editpwd@") ? "editpwd@***" : msg));
			pw.print(msg);
			pw.flush();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 查询订单
	 */
	public synchronized List<Map> queryExecOrders(String msg)
	{
		if(openTradeSocket()){
			TradeDataAnalysis tradeDataAnalysis = new TradeQueryExecOrderAnalysis();
			// Clearing before sending discards leftover replies, so take returns the answer to
			// this request.
			tradeDataSource_queryExecOrders.clear();
			sendMsg(pw, msg);
			try
			{
				String result=tradeDataSource_queryExecOrders.take();
				if(result!=null)
				{
					Map<String, Object> resultMap =  tradeDataAnalysis.executeParse(result);
					if(resultMap != null && !resultMap.isEmpty()){
						// Returns the list under result; null when the socket could not be opened,
						// the parsed map is empty, or anything threw.
						return (List<Map>) resultMap.get("result");
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * 查询状态订单
	 */
	public synchronized List<Map> queryStateOrders(String msg,int type)
	{
		try
		{
			if(openTradeSocket()){
				TradeDataAnalysis tradeDataAnalysis = new TradeQueryStateOrderAnalysis();
				String result=null;
				// Type 1 waits on Filled, 2 on Submitted, 3 on Cancelled; any other value sends
				// nothing, leaves result null and returns null.
				switch(type)
				{
				case 1:
					tradeDataSource_queryStateOrdersFilled.clear();
					sendMsg(pw, msg);
					result=tradeDataSource_queryStateOrdersFilled.take();
					break;
				case 2:
					tradeDataSource_queryStateOrdersSubmitted.clear();
					sendMsg(pw, msg);
					result=tradeDataSource_queryStateOrdersSubmitted.take();
					break;
				case 3:
					tradeDataSource_queryStateOrdersCancelled.clear();
					sendMsg(pw, msg);
					result=tradeDataSource_queryStateOrdersCancelled.take();
					break;
				}
				// Parsing runs before the null check, so an exception on a bad reply is caught
				// below and yields null.
				Map<String, Object> resultMap =  tradeDataAnalysis.executeParse(result);
				if(result!=null)
				{
					if(resultMap != null && !resultMap.isEmpty()){
						return (List<Map>) resultMap.get("result");
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 查询报单
	 */
	public synchronized List<Map> queryDateOrders(String msg)
	{
		try
		{
			if(openTradeSocket()){
				TradeDataAnalysis tradeDataAnalysis = new TradeQueryDateOrderAnalysis();
				tradeDataSource_queryDateOrders.clear();
				sendMsg(pw, msg);
				String result=tradeDataSource_queryDateOrders.take();
				Map<String, Object> resultMap =  tradeDataAnalysis.executeParse(result);
				if(result!=null)
				{
					if(resultMap != null && !resultMap.isEmpty()){
						return (List<Map>) resultMap.get("result");
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 查询持仓
	 */
	public synchronized List<Map> queryPosition(String msg)
	{
		try
		{
			Log.e("TradeQuery","queryPosition 查询");
			if(openTradeSocket()){
				TradeDataAnalysis tradeDataAnalysis = new TradeQueryPositionAnalysis();
				tradeDataSource_queryPosition.clear();
				sendMsg(pw, msg);
				String result=tradeDataSource_queryPosition.take();
				Map<String, Object> resultMap =  tradeDataAnalysis.executeParse(result);
				if(result!=null)
				{
					if(resultMap != null && !resultMap.isEmpty()){

						return (List<Map>) resultMap.get("result");
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 查询账户信息
	 */
	public synchronized Map queryAccount(String msg)
	{
		Map resultMap=null;

		try
		{
			if(openTradeSocket()){
				TradeDataAnalysis tradeDataAnalysis = new TradeDataAccountAnalysis();
				tradeDataSource_queryAccountInfo.clear();
				sendMsg(pw, msg);
				String result=tradeDataSource_queryAccountInfo.take();
				// Unlike the list queries, the whole parsed map is returned; null if the socket
				// could not be opened or an exception occurred.
				resultMap =  tradeDataAnalysis.executeParse(result);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return resultMap;
	}


	public String changePassword(String oldPwd,String newPwd)
	{

		try
		{
			if(openTradeSocket()){

				// Request format is editpwd@old#new#, which sendMsg masks in its log line.
				String msg = "editpwd@"+oldPwd+"#"+newPwd+"#";
				TradeDataAnalysis tradeDataAnalysis = new TradeDataChangePasswordAnalysis();
				tradeDataSource_changePassword.clear();
				sendMsg(pw, msg);
				String result=tradeDataSource_changePassword.take();
				Map resultMap =  tradeDataAnalysis.executeParse(result);
				// msg holds the server's result code; any exception, including a null parsed map,
				// ends in a null return.
				if(resultMap.get("msg")!=null)
				{



					String code=resultMap.get("msg").toString();

					// On code 1 the new password is saved in ACache under password and set on the
					// market login server when one exists.
					if("1".equals(code))
					{
						mCache.put("password",newPwd);

						if(BackService.socketService!=null&&BackService.socketService.getMarketLoginServer()!=null)
						{
							BackService.socketService.getMarketLoginServer().setMarketPwd(newPwd);
						}

					}

					// Returned whatever its value, so callers see failure codes as well as 1.
					return code;
				}
				else return null;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
