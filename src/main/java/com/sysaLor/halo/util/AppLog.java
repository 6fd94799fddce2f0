/*
 * Gives the tasks tag-and-message and caller-and-message logging calls with no side effects.
 * Callers still build their message strings, such as the response dumps in the network tasks, but
 * nothing is written anywhere.
 */
package com.sysaLor.halo.util;

/**
 * Logging hooks; every method is a no-op in this build.
 */
public class AppLog {

	public static void info(String tag, String str){
	}


	public static void debug(String tag, String str){
	}

	public static void warn(String tag, String str){
	}

	public static void verbose(String tag, String str){
	}

	public static void error(String tag, String str){
	}

	public static void infoWithException(String tag, String str, Throwable t){
	}

	public static void debugWithException(String tag, String str, Throwable t){
	}

	/**
	 * The caller object stands in for a tag and is not read.
	 */
	public static void infoFor(Object caller, String str){
	}

	public static void debugFor(Object caller, String str){
	}

	public static void warnFor(Object caller, String str){
	}
}
