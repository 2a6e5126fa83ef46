/*
 * Writes the server's loginMsg to the socket once. The reply is read separately by Receiver.
 */
package com.alnevik.phonestock.socketServices;

import com.alnevik.phonestock.socketServices.interfaces.BaseSocketHandler;
import com.alnevik.phonestock.socketServices.interfaces.Server;
import com.alnevik.phonestock.socketServices.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * 
 * socket数据发送
 * 
 *
 */
public class Sender extends BaseSocketHandler {

	public Sender(Socket socket, Server server, SocketToast handler) {
		super(socket, server, handler);
	}

	@Override
	public void run() {

		try {

			PrintWriter pw = new PrintWriter(this.getSocket()
					.getOutputStream(), true);
			String loginMsg = this.getServer().loginMsg();
			// 登录信息含口令摘要，不写入日志
			Log.msg("devtag","login message sent");
			// Uses print with no line terminator, and PrintWriter auto-flush only fires on println
			// and similar calls, so the explicit flush is what actually sends the message.
			pw.print(loginMsg);
			pw.flush();

		} catch (IOException e) {
			// PrintWriter records write errors instead of throwing, so this catch is reached
			// through getOutputStream.
			this.getSocketToast().msg("服务器连接失败！");
		}
	}

}
