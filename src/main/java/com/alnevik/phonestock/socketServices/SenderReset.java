/*
 * Writes the server's loginMsgRest to the socket once. On any failure it shows a toast, waits
 * three seconds and asks the service to restart the market service for this server.
 */
package com.alnevik.phonestock.socketServices;

import com.alnevik.phonestock.socketServices.interfaces.BaseSocketHandler;
import com.alnevik.phonestock.socketServices.interfaces.Server;
import com.alnevik.phonestock.utils.LogUtils;

import java.io.PrintWriter;
import java.net.Socket;

/**
 * 
 * socket数据发送
 * 
 *
 */
public class SenderReset extends BaseSocketHandler {

	public SenderReset(Socket socket, Server server, SocketToast handler) {
		super(socket, server, handler);
	}

	@Override
	public void run() {

		try {

			PrintWriter pw = new PrintWriter(this.getSocket()
					.getOutputStream(), true);
			// loginMsgRest throws NullPointerException when agreementNum or the login range is
			// unset. That lands in the catch below and triggers a restart.
			String loginMsg = this.getServer().loginMsgRest();

			// 登录信息含口令摘要，不写入日志
			LogUtils.e("SenderReset: login message sent");

			pw.print(loginMsg);
			pw.flush();

		} catch (Exception e) {

			e.printStackTrace();

			this.getSocketToast().msg("服务器重连失败！");

			try {
				// Blocks this thread for 3000 ms before asking for a restart. A failure of that
				// request is only printed.
				Thread.sleep(3000);
				this.getService().resStartMarketService(this.getServer());
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		}
	}
}
