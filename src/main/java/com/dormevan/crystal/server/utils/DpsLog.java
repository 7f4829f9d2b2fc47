/*
 * Wraps logback loggers so each message starts with the calling method name and line number.
 * Configure resets the shared logger context and sends every event to both Android logcat and a
 * size-rolled file. Each logging method records its own caller in a thread-local, and createLog
 * reads it to build the prefix. setLogLevel changes the root level at runtime.
 */
package com.dormevan.crystal.server.utils;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;

import org.slf4j.LoggerFactory;

public class DpsLog {
	/** The caller of the logging method, per thread, so that parallel calls keep their own. */
	private static final ThreadLocal<StackTraceElement> caller = new ThreadLocal<>();
	static RollingFileAppender<ILoggingEvent> fileAppender;
	private Logger logger = null;

	private String tag;

	private DpsLog(Class<?> clazz) {
		tag = clazz.getSimpleName();
		logger = (Logger) LoggerFactory.getLogger(clazz);
	}

	public static synchronized void Configure(String logFilePath) {
		LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
		// Reset drops earlier appenders and configuration, so calling Configure again does not
		// duplicate output.
		lc.reset();
		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		encoder.setContext(lc);
		encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{} - %msg%n");
		encoder.start();

		fileAppender = new RollingFileAppender<>();
		fileAppender.setContext(lc);
		fileAppender.setFile(logFilePath);
		FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
		rollingPolicy.setContext(lc);
		rollingPolicy.setFileNamePattern(logFilePath + ".%i");
		// With max index 1, a full log file is renamed to logFilePath.1 and any older .1 is
		// replaced, so at most two files exist.
		rollingPolicy.setMaxIndex(1);
		rollingPolicy.setParent(fileAppender);
		rollingPolicy.start();
		SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<>();
		// A roll happens once the active file grows past 5MB.
		triggeringPolicy.setMaxFileSize("5MB");
		triggeringPolicy.start();

		fileAppender.setEncoder(encoder);
		fileAppender.setRollingPolicy(rollingPolicy);
		fileAppender.setTriggeringPolicy(triggeringPolicy);
		fileAppender.start();

		PatternLayoutEncoder logcatEncoder = new PatternLayoutEncoder();
		logcatEncoder.setContext(lc);
		logcatEncoder.setPattern("%msg%n");
		logcatEncoder.start();

		LogcatAppender logcatAppender = new LogcatAppender();
		logcatAppender.setContext(lc);
		logcatAppender.setEncoder(logcatEncoder);
		logcatAppender.start();
		//print on the same connected device
		Logger root = (Logger) LoggerFactory.getLogger("ROOT");
		root.addAppender(logcatAppender);

		root.addAppender(fileAppender);
		// ALL lets every event through until setLogLevel narrows it.
		root.setLevel(Level.ALL);
	}
	public static void setLogLevel(String level) {
		Logger root = (Logger) LoggerFactory.getLogger("ROOT");
		root.setLevel(str2LogLevel(level));
	}
	private static String createLog(String log) {

		StringBuffer buffer = new StringBuffer();
		buffer.append("[");
		// Reads the element stored by rememberCaller on this same thread, which each public
		// logging method sets just before calling here.
		buffer.append(caller.get().getMethodName());
		buffer.append(":");
		buffer.append(caller.get().getLineNumber());
		buffer.append("]");
		buffer.append(log);

		return buffer.toString();
	}

	private static void rememberCaller(StackTraceElement[] sts) {
		// Index 0 is the logging method itself (for example i), so index 1 is the code that called
		// it.
		caller.set(sts[1]);
	}

	public void e(String msg) {
		StackTraceElement[] sts = new Throwable().getStackTrace();
		rememberCaller(sts);
		String logStr = createLog(msg);
		this.logger.error(logStr);
	}

	public void i(String msg) {
		StackTraceElement[] sts = new Throwable().getStackTrace();
		rememberCaller(sts);
		String logStr = createLog(msg);
		this.logger.info(logStr);
	}

	public void w(String msg) {
		StackTraceElement[] sts = new Throwable().getStackTrace();
		rememberCaller(sts);
		String logStr = createLog(msg);
		this.logger.warn(logStr);
	}

	public void e(Throwable e) {
		StackTraceElement[] sts = new Throwable().getStackTrace();
		rememberCaller(sts);
		// The simple class name is logged as the message with the throwable's stack trace, and no
		// caller prefix is added.
		this.logger.error(this.tag, e);
	}

	public void d(String msg) {
		StackTraceElement[] sts = new Throwable().getStackTrace();
		rememberCaller(sts);
		String logStr = createLog(msg);
		this.logger.debug(logStr);
	}

	public void d(String format, Object... arguments) {
		StackTraceElement[] sts = new Throwable().getStackTrace();
		rememberCaller(sts);
		// Only the format string gets the prefix, so its {} placeholders are left for logback to
		// fill from arguments.
		String logStr = createLog(format);
		this.logger.debug(logStr, arguments);
	}

	public static DpsLog getLogger(Class<?> clazz) {
		return new DpsLog(clazz);
	}

	public static Level str2LogLevel(String levelStr) {
		Level level = Level.ALL;
		try {
            // Null or blank input keeps ALL. Otherwise " warn" becomes "WARN" and maps to
            // Level.WARN, while logback's toLevel returns DEBUG for an unknown name.
            if (levelStr != null && !levelStr.trim().equals(""))
			level = Level.toLevel(levelStr.trim().toUpperCase());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return level;
	}

}
