/*
 * Runs on its own thread after login and reads the trade query socket. It rebuilds raw chunks into
 * frames shaped ^^<length>~~<body> and passes each complete frame to one TradeDataSource, chosen
 * by a marker in the body. run decodes each chunk and calls analysisData, which holds any
 * unfinished tail in stringBuffer until the next chunk arrives; appendData does the routing.
 * TradeQueryServices sets the queues through the setters before starting the thread. It is called
 * back to close or reset the connection on end of stream, on errors or on a same-login notice.
 */
package com.alnevik.phonestock.socketServices;

import android.util.Log;

import com.alnevik.phonestock.application.DeviceService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class TradeQueryReceiver implements Runnable
{
	private TradeDataSource tradeDataSource_queryExecOrders;
	private Socket socket;
	private SocketToast toast;
	private InputStream is;
	private TradeQueryServices tradeServices;
	/**
	 * Carries an unfinished frame from one analysisData call to the next; it is emptied at the
	 * start of every call and refilled only with text still waiting for more data.
	 */
	private StringBuffer stringBuffer=new StringBuffer();
	
	/****
	 * 修改密码
	 */
	private TradeDataSource tradeDataSource_changePassword ;


	public TradeDataSource getTradeDataSource_changePassword()
	{
		return tradeDataSource_changePassword;
	}

	public void setTradeDataSource_changePassword(
			TradeDataSource tradeDataSource_changePassword)
	{
		this.tradeDataSource_changePassword = tradeDataSource_changePassword;
	}

	public TradeQueryReceiver(Socket socket, SocketToast toast,InputStream is,TradeQueryServices tradeServices)
	{
		this.socket = socket;
		this.toast = toast;
		this.is = is;
		this.tradeServices=tradeServices;
	}

	public TradeDataSource getTradeDataSource_queryStateOrdersSubmitted() {
		return tradeDataSource_queryStateOrdersSubmitted;
	}

	public void setTradeDataSource_queryStateOrdersSubmitted(
			TradeDataSource tradeDataSource_queryStateOrdersSubmitted) {
		this.tradeDataSource_queryStateOrdersSubmitted = tradeDataSource_queryStateOrdersSubmitted;
	}

	public TradeDataSource getTradeDataSource_queryStateOrdersCancelled() {
		return tradeDataSource_queryStateOrdersCancelled;
	}

	public void setTradeDataSource_queryStateOrdersCancelled(
			TradeDataSource tradeDataSource_queryStateOrdersCancelled) {
		this.tradeDataSource_queryStateOrdersCancelled = tradeDataSource_queryStateOrdersCancelled;
	}

	public TradeDataSource getTradeDataSource_queryStateOrdersFilled() {
		return tradeDataSource_queryStateOrdersFilled;
	}

	public void setTradeDataSource_queryStateOrdersFilled(
			TradeDataSource tradeDataSource_queryStateOrdersFilled) {
		this.tradeDataSource_queryStateOrdersFilled = tradeDataSource_queryStateOrdersFilled;
	}

	private TradeDataSource tradeDataSource_queryStateOrdersSubmitted;

	private TradeDataSource tradeDataSource_queryStateOrdersCancelled;

	private TradeDataSource tradeDataSource_queryStateOrdersFilled;

	public TradeDataSource getTradeDataSource_queryAccountInfo() {
		return tradeDataSource_queryAccountInfo;
	}

	public void setTradeDataSource_queryAccountInfo(TradeDataSource tradeDataSource_queryAccountInfo) {
		this.tradeDataSource_queryAccountInfo = tradeDataSource_queryAccountInfo;
	}

	private TradeDataSource tradeDataSource_queryAccountInfo;

	public TradeDataSource getTradeDataSource_queryPosition() {
		return tradeDataSource_queryPosition;
	}

	public void setTradeDataSource_queryPosition(TradeDataSource tradeDataSource_queryPosition) {
		this.tradeDataSource_queryPosition = tradeDataSource_queryPosition;
	}

	private TradeDataSource tradeDataSource_queryPosition;

	public TradeDataSource getTradeDataSource_queryDateOrders() {
		return tradeDataSource_queryDateOrders;
	}

	public void setTradeDataSource_queryDateOrders(TradeDataSource tradeDataSource_queryDateOrders) {
		this.tradeDataSource_queryDateOrders = tradeDataSource_queryDateOrders;
	}

	private TradeDataSource tradeDataSource_queryDateOrders;

	public TradeDataSource getTradeDataSource_queryExecOrders() {
		return tradeDataSource_queryExecOrders;
	}

	public void setTradeDataSource_queryExecOrders(TradeDataSource tradeDataSource_queryExecOrders) {
		this.tradeDataSource_queryExecOrders = tradeDataSource_queryExecOrders;
	}

	/**
	 * Checked before each blocking read in run, so setting it stops the loop only after the
	 * current read returns.
	 */
	private boolean close;
	/**
	 * Blocks for one byte, then drains whatever is already available, so each pass handles one
	 * network chunk; content is cleared once handed on because partial frames are kept by
	 * analysisData instead.
	 */
	@Override
	public void run() {
		try {
			StringBuffer content = new StringBuffer();
			ByteArrayOutputStream unread = new ByteArrayOutputStream();
			while (!isClose()) {
				int firstChar = is.read();
				// -1 means the server ended the stream: the socket is closed and a reconnect
				// requested before the thread exits.
				if (firstChar == -1) {
					tradeServices.closeTradeService(true);
					tradeServices.restTradeServer();
					break;
				}
				unread.write(firstChar);
				// available() may be 0; the zero-length read then adds nothing and only the single
				// byte is decoded.
				int len = is.available();
				byte[] more = new byte[len];
				unread.write(more, 0, is.read(more));
		        content.append(SocketHelper.decode(unread));
				String result = content.toString();
				Log.e("TradeQueryReceiver=>","content=>"+ content.toString());

				if(!result.endsWith("#@"))
				{

					Log.e("ssss","sssss");
				}

				if (result != null && result.indexOf("SameLogin@") < 0) {
					analysisData(result);
					content.setLength(0);
				}
				else
				{
					// The notice on its own: the header 10 matches the ten characters of
					// SameLogin@, so there is no other data to keep before closing without a
					// reconnect.
					if(result.equals("^^10~~SameLogin@"))
					{
						tradeServices.closeTradeService(true);
						DeviceService.isSameLogin();
						break;
					}
					else if(result.indexOf("SameLogin@")>=0)
					{
						// Marker mixed with other data: strip it so the remaining frames still
						// reach their queues before the session is closed.
						result=result.replace("SameLogin@", "");
						analysisData(result);
						content.setLength(0);
						tradeServices.closeTradeService(true);
						DeviceService.isSameLogin();
						break;
					}
				}

			}
		} catch (IOException e1) {
			tradeServices.closeTradeService(true);
			tradeServices.restTradeServer();
			Log.e("IOException", ""+e1.getMessage());
		} catch(Exception e){
			// Any other exception, such as a non-numeric length header from analysisData, closes
			// the socket but does not call restTradeServer.
			tradeServices.closeTradeService(true);
			Log.e("Exception", ""+e.getMessage());
		}
	}

	/**
	 * 信息追加
	 * @param result
	 * @throws InterruptedException
	 */
	public void appendData(String result) throws InterruptedException
	{
		// Routes one complete frame, header included, by the first marker found in the order
		// tested below; a frame matching none is dropped. The query method in TradeQueryServices
		// that cleared the matching queue takes the frame from it.
		Log.e("appendData=>", "content=>" + result);
		if (result.indexOf("ExecOrderResult@") >= 0) {
			tradeDataSource_queryExecOrders.put(result);
		}
		else if (result.indexOf("SubmittedOrdersResultFilled@") >= 0) {
			tradeDataSource_queryStateOrdersFilled.put(result);
		} else if (result.indexOf("SubmittedOrdersResultCancelled@") >= 0) {
			tradeDataSource_queryStateOrdersCancelled.put(result);
		} else if (result.indexOf("SubmittedOrdersResultSubmitted@") >= 0) {
			tradeDataSource_queryStateOrdersSubmitted.put(result);
		} else if (result.indexOf("PositionResult@") >= 0) {
			tradeDataSource_queryPosition.put(result);
		} else if (result.indexOf("SummaryResult@") >= 0) {
			tradeDataSource_queryAccountInfo.put(result);
		} else if (result.indexOf("EditPwdResult") >= 0) {
			tradeDataSource_changePassword.put(result);
		}
	}

	/***
	 * 解析数据
	 * @param data
	 */
	public void analysisData(String data) throws InterruptedException
	{
		// 不去空格：读取的边界可能正落在包内的空格上；包外的空格和换行在下面切包时丢掉
		stringBuffer.append(data);


		// Works on the buffered tail plus the new data; clearing the buffer means only what the
		// loop puts back survives to the next call.
		String s=stringBuffer.toString();
		stringBuffer.setLength(0);



		int baseDataLen=0;



		while(true)
		{
			baseDataLen=s.length();



			// Measured with length(), which counts each character at or above 0x80 as two, so the
			// header is compared in that weighted unit.
			int dataLen=length(s);

			// Only text beginning with ^^ is parsed; anything before the first ^^ is cut off
			// below, and text with no ^^ at all is dropped without being buffered.
			int startPostion=s.indexOf("^^");



			if(startPostion==0)
			{
				int endPostion=s.indexOf("~~");

				if(endPostion<0)
				{
					// 长度还没收完
					stringBuffer.append(s);
					break;
				}

				// A non-digit between ^^ and ~~ throws NumberFormatException out to run.
				int packageLen=Integer.parseInt(s.substring(2,endPostion));

				int packageNumLen=length(packageLen+"");



				// The 4 covers the ^^ and ~~ markers. Example: ^^5~~hello weighs 10, and 10 - 4 -
				// 1 = 5 equals the header, so the string is exactly one frame.
				if(dataLen-4-packageNumLen==packageLen)
				{
					appendData(s);

					stringBuffer.setLength(0);
				}
				else if(dataLen-4-packageNumLen>packageLen)
				{
					// 一次收到多个包：先分发第一个包，余下的接着切
					int end=new BaseTradeDataAnalysis().frameEnd(s,0);
					appendData(s.substring(0,end));
					s=s.substring(end);
					continue;
				}
				else
				{
					// Shorter than the header says: keep it and wait for the rest.
					stringBuffer.append(s);
				}



				break;
			}
			else if(startPostion>0)
			{


				s=s.substring(startPostion,baseDataLen);
			}
			else break;
		}
	}
	/**
	 * Feeds one sample filled-orders frame straight into analysisData with no socket or stream.
	 */
	public static void main(String args[]){
		TradeQueryReceiver tqr = new TradeQueryReceiver(null, null, null,null);

		String data1 = "^^1068~~SubmittedOrdersResultFilled@[GC1704|黄金04|GC#10023935#0#0.000000#1#20170125# 16:04:15#1207.200000#2.160000#0#1#F#0.000000#1#C,P#][XAGUSD|现货白银|FEC#10023934#1#0.000000#10#20170125# 16:03:42#170.440000#2.000000#0#10#F#0.000000##O,P#][XAGUSD|现货白银|FEC#10023933#1#0.000000#30#20170125#16:03:36#511.320000#2.000000#0#30#F#-0.210000#30#C,P#][XAGUSD|现货白银|FEC#10023931#0#17.051000#20#20170125# 16:03:01#341.020000#2.000000#1#20#F#0.000000##O,P#][XAGUSD|现货白银|FEC#10023930#0#0.000000#10#20170125# 16:02:55#170.510000#2.000000#0#10#F#0.000000##O,P#][GC1704|黄金04|GC#10023929#0#0.000000#1#20170125# 16:02:26#1207.200000#2.160000#0#1#F#0.000000#1#C,P#][GC1704|黄金04|GC#10023919#1#0.000000#3#20170125# 15:45:58#3621.600000#6.480000#0#3#F#0.000000##O,P#][GC1704|黄金04|GC#10023918#1#0.000000#3#20170125# 15:45:56#3621.600000#6.480000#0#3#F#1.800000#3#C,P#][GC1704|黄金04|GC#10023907#0#1206.700000#1#20170125# 15:33:43#1206.600000#2.160000#1#1#F#0.000000##O,P#][GC1704|黄金04|GC#10023906#0#1206.600000#1#20170125# 15:33:41#1206.600000#2.160000#1#1#F#0.000000##O,P#]#@";

		try {
			tqr.analysisData(data1);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}
	/**
	 * One per character below 0x80 and two for every other character: "ab中" gives 1 + 1 + 2 = 4;
	 * null gives 0.
	 */
	public int length(String s){  
        if ( s == null ){  
            return 0;  
        }  
        char[] c = s.toCharArray();  
        int len = 0;  
        for (int i = 0; i < c.length; i++){  
            len++;  
            if ( !isLetter( c[i] ) ){  
                len++;  
            }  
        }  
        return len;  
    } 
	/**
	 * True only for 0 to 127, where integer division by 0x80 is zero.
	 */
	public boolean isLetter ( char c ){  
        int k = 0x80 ;  
        return c / k == 0;  
    } 
	public boolean isClose() {
		return close;
	}
	public void setClose(boolean close) {
		this.close = close;
	}
}
