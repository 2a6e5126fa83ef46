/*
 * Runs a command through Runtime.exec, collects each line of its standard output and returns them
 * once the process ends. On any exception it prints the stack trace and returns the lines read so
 * far, possibly none.
 */
package com.alnevik.phonestock.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 执行系统命令
 */
public class CommandUtil {

	/**
	 * 执行命令，返回输出的每一行；失败时返回空列表
	 */
	public static List<String> execute(String command) {
		List<String> lines = new ArrayList<String>();
		try {
			Process process = Runtime.getRuntime().exec(command);
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
			reader.close();
			// Runs only after the output reaches its end; the exit code is not checked.
			process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lines;
	}
}
