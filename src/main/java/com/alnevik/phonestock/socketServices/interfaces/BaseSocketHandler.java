/*
 * Abstract socket-handling thread base that bundles one Socket with its Server and, once they are
 * set, an Analysis, Service, SocketToast and Android Context. A close flag starts false and is
 * changed only through setClose. Subclasses read these through the getters.
 */
package com.alnevik.phonestock.socketServices.interfaces;

import android.content.Context;

import com.alnevik.phonestock.socketServices.BaseThread;
import com.alnevik.phonestock.socketServices.SocketToast;

import java.net.Socket;

public abstract class BaseSocketHandler extends BaseThread implements Runnable{
	private Socket socket;
	private Server server;
	private Analysis analysis;
    private SocketToast toast;
	private Service service;
	private boolean close = false;
    private Context context;
	
	/**
	 * Leaves toast null, so getSocketToast returns null for handlers built this way.
	 */
	public BaseSocketHandler(Socket s, Server server) {
		this.socket  = s;
		this.server = server;
	}
	public BaseSocketHandler(Socket s, Server server, SocketToast toast) {
		this.socket  = s;
		this.server = server;
        this.toast = toast;
	}
    public void setContext(Context context){
        this.context = context;
    }
    public SocketToast getSocketToast(){
        return toast;
    }

	public Analysis getAnalysis() {
		return analysis;
	}
	public void setAnalysis(Analysis analysis) {
		this.analysis = analysis;
	}
	public Socket getSocket() {
		return socket;
	}
	
	public void setSocket(Socket socket) {
		this.socket = socket;
	}

	public Server getServer() {
		return server;
	}

	public void setServer(Server server) {
		this.server = server;
	}
	
	
	/**
	 * Starts false and changes only through setClose; nothing in this class reads it by itself.
	 */
	public boolean isClose() {
		return close;
	}

	public void setClose(boolean close) {
		this.close = close;
	}

	public Service getService() {
		return service;
	}

	public void setService(Service service) {
		this.service = service;
	}
	
}
