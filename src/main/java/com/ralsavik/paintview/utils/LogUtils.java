/*
 * Logging hook whose `log` method discards every message.
 */
package com.ralsavik.paintview.utils;

public class LogUtils {

	public static void log(String msg) {
	}

}
