/*
 * Wraps android.util.Log so that a message reaches the platform logger only while the shared
 * static flag mDebugMode is true. When the flag is false, each method returns 0 without logging,
 * and getStackTraceString returns an empty string. The four-argument println returns 0 in both
 * cases.
 */
package cn.garnovex.toolkit;

import android.util.Log;

/*
 * SDK内部使用的Log工具类
 * 引入了全局的开关,当mDebugMode 为false不打印log
 */
public final class FenvoTorLog {
	/**
	 * Public and static, so it can be set directly or through setDebugMode; it is shared by every
	 * caller in the process and starts false, so nothing is logged until it is switched on.
	 */
	public static boolean mDebugMode = false;//动态设置

	/**
	 * Private so the class cannot be instantiated; callers use only the static methods.
	 */
	private FenvoTorLog(){
		
	}
	
	public static void setDebugMode(boolean debugMode) {
		mDebugMode = debugMode;
	}

	public static int d(String tag, String msg) {
		if(mDebugMode){				
			return Log.d(tag, msg);
		}
		// With logging off, 0 is returned in place of the value Log.d would give; the other level
		// methods below follow the same pattern.
		return 0;
	}

	public static int d(String tag, String msg, Throwable tr) {
		if(mDebugMode){
			return Log.d(tag, msg, tr);
		}
		return 0;
	}

	public static int e(String tag, String msg) {
		if(mDebugMode){
			return Log.e(tag, msg);
		}
		return 0;
	}

	public static int e(String tag, String msg, Throwable tr) {
		if(mDebugMode){
			return Log.e(tag, msg, tr);
		}
		return 0;
	}

	/**
	 * With debug mode off this yields "" rather than null, so concatenating it into a message adds
	 * no text.
	 */
	public static String getStackTraceString(Throwable tr) {
		if(mDebugMode){
			return Log.getStackTraceString(tr);
		}
		return "";
	}

	public static int i(String tag, String msg) {
		if(mDebugMode){
			return Log.i(tag, msg);
		}
		return 0;
	}

	public static int i(String tag, String msg, Throwable tr) {
		
		if(mDebugMode){
			return Log.i(tag, msg, tr);
		}
		return 0;
	}

	/**
	 * Ignores all four arguments and the debug flag and returns 0.
	 */
	public static int println(int priority, int bufferId, String tag, String msg) {
		return 0;
	}

	public static int println(int priority, String tag, String msg) {
		if(mDebugMode){
			return Log.println(priority, tag, msg);
		}
		return 0;
	}

	public static int v(String tag, String msg) {
		if(mDebugMode){
			return Log.v(tag, msg);
		}
		return 0;
	}

	public static int v(String tag, String msg, Throwable tr) {
		
		if(mDebugMode){
			return Log.v(tag, msg, tr);
		}
		return 0;
	}

	public static int w(String tag, String msg) {
		
		if(mDebugMode){
			return Log.w(tag, msg);
		}
		return 0;
	}

	public static int w(String tag, String msg, Throwable tr) {
		
		if(mDebugMode){
			return Log.w(tag, msg, tr);
		}
		return 0;
	}

	public static int w(String tag, Throwable tr) {
		
		if(mDebugMode){
			return Log.w(tag, tr);
		}
		return 0;
	}
}
