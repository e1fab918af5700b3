package com.welnonor.log;

import java.io.PrintStream;

/**
 * Log streams of the library: errors go to System.err, info and debug lines to System.out.
 */
public class Logger {
	public static final PrintStream err		= System.err;
	public static final PrintStream info	= System.out;
	public static final PrintStream debug	= System.out;
}
