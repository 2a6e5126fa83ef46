/*
 * Sets the calling thread's Android scheduling priority to the given level.
 */
package com.alnevik.phonestock.socketServices;

public class BaseThread {

	public void setThreadLevel(int level){
		android.os.Process.setThreadPriority(level);
	}
}
