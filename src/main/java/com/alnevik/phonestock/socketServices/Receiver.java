/*
 * Runs on the socket after the login message is sent. It reads the server's reply until it finds a
 * status marker or the "#@" terminator, then reports the outcome by toast and by CallBack codes:
 * "-1" for failure, "-2" when a newer app version is required, and "1" for success.
 */
package com.alnevik.phonestock.socketServices;

import com.alnevik.phonestock.socketServices.exception.TradeLoginException;
import com.alnevik.phonestock.socketServices.interfaces.BaseSocketHandler;
import com.alnevik.phonestock.socketServices.interfaces.CallBack;
import com.alnevik.phonestock.socketServices.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * 
 * socket数据接收
 * 
 * 验证服务器登录结果
 * 
 *
 */
public class Receiver extends BaseSocketHandler {

	private CallBack callBack;
	
	public CallBack getCallBack() {
		return callBack;
	}

	public void setCallBack(CallBack callBack) {
		this.callBack = callBack;
	}

	public Receiver(Socket socket,SocketToast socketToast) {
		super(socket,null,socketToast);
	} 
	@Override
	public void run() {

		try {
		    

			StringBuffer strb = new StringBuffer();
			ByteArrayOutputStream unread = new ByteArrayOutputStream();
			InputStream is = this.getSocket().getInputStream();
			
			while (!this.isClose()) {

				// Blocks until the first byte arrives. A return of -1 means the stream ended
				// before any reply, which is reported as a login failure.
				int n = is.read();
				if(n==-1){
					this.getSocketToast().msg("用户名或密码错误!");
					if(this.getCallBack() != null){
						this.getCallBack().execute("-1");
					}
					break;
				}
				
				// After the blocking byte, takes whatever is already buffered. With nothing
				// available, len is 0 and the read returns 0 bytes.
				int len = is.available();

				unread.write(n);

				byte[] more = new byte[len];
				unread.write(more, 0, is.read(more));
				strb.append(SocketHelper.decode(unread));
				String sysDataResult = strb.toString();
				Log.msg("devtag",sysDataResult);
				// indexOf > 0 means the status text must follow at least one character; a match at
				// position 0 is not counted.
				if (sysDataResult.indexOf("status:-1") > 0) {
					this.getSocketToast().msg("用户名或密码错误!");
					if(this.getCallBack() != null){
						this.getCallBack().execute("-1");
					}
					break;
				}else if(sysDataResult.indexOf("status:-2") > 0){
					this.getSocketToast().msg("当前服务器版本已更新，请下载最新应用!");
					if(this.getCallBack() != null){
						this.getCallBack().execute("-2");
					}
					break;
				}
				// The "#@" ending marks a complete reply. The text buffer is cleared and the whole
				// reply is handed to the analysis step, which may throw TradeLoginException,
				// before callback "1" is sent.
				if(sysDataResult.endsWith("#@")){
					this.getSocketToast().msg("连接成功!");
					strb.setLength(0);					
					this.getAnalysis().analysisData(sysDataResult);
					if(this.getCallBack() != null){
						this.getCallBack().execute("1");
					}
					break;
				}
			}
			// Reached only when the loop exits normally. Exceptions skip the close and go to the
			// catches below.
			is.close();

		} catch (TradeLoginException e) {
			
			this.getSocketToast().msg(e.getMessage());
			if(this.getCallBack() != null){
				this.getCallBack().execute("-1");
			}

		} catch (IOException e) {
			
			this.getSocketToast().msg("连接行情服务器失败");
			if(this.getCallBack() != null){
				this.getCallBack().execute("-1");
			}

		} catch (Exception e) {
			this.getSocketToast().msg("连接行情服务器失败");
			
			if(this.getCallBack() != null){
				this.getCallBack().execute("-1");
			}
		}
	}
}
