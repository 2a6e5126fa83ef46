/*
 * Reads one line from the socket in SocketHelper.ECODE encoding and passes it to the analysis
 * step. On any exception, including one raised by that analysis, it asks the service to restart
 * the market service for this server.
 */
package com.alnevik.phonestock.socketServices;

import android.app.Dialog;

import com.alnevik.phonestock.socketServices.exception.NoStartMarketServiceException;
import com.alnevik.phonestock.socketServices.interfaces.BaseSocketHandler;
import com.alnevik.phonestock.socketServices.interfaces.CallBack;
import com.alnevik.phonestock.socketServices.interfaces.Server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * 
 * socket数据接收程序
 * 
 * 接收到数据包解析
 * 
 * 
 *
 */
public class ReceiverReset extends BaseSocketHandler {


	private CallBack callBack;
	
	public CallBack getCallBack() {
		return callBack;
	}

	public void setCallBack(CallBack callBack) {
		this.callBack = callBack;
	}

	public Dialog mDialog;
	
	
	public ReceiverReset(Socket socket,Server server,SocketToast  socketToast) {
		super(socket,server,socketToast);
		
	}
	

	@Override
	public void run() {

		try {

			// 读取接收的数据包
			BufferedReader rd = new BufferedReader(new InputStreamReader(
					this.getSocket().getInputStream(), SocketHelper.ECODE));

			// Only one line is read. A null result means the stream ended before a full line
			// arrived, and then nothing is analysed.
			String line = rd.readLine();

			if (line != null) {

				this.getAnalysis().analysisData(line);
			}

			rd.close();

		} catch (Exception e) {

			try {
				// A restart failure is only printed. There is no further retry from here.
				this.getService().resStartMarketService(this.getServer());
			} catch (NoStartMarketServiceException e1) {
				e1.printStackTrace();
			}

		}
	}
}
