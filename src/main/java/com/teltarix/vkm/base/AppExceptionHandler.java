/*
 * Catches crashes for the whole process once init has installed it as the default
 * uncaught-exception handler, keeping the previous handler for cases it passes on. When a
 * throwable arrives and AppManager has a current activity, it builds a report of OS release,
 * device model, activity class, message and stack frames, logs it, appends it to a file on
 * external storage, shows a toast, waits 1.5 seconds and quits through AppManager. With a null
 * throwable or no current activity the previous handler receives the exception instead.
 */
package com.teltarix.vkm.base;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.widget.Toast;

import com.teltarix.vkm.util.AppLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * UncaughtException处理类
 * 
 */
public class AppExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final boolean Debug = false;

	/**
	 * Handler present before init ran; when it is null, uncaughtException does nothing more for
	 * unhandled cases.
	 */
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private static AppExceptionHandler INSTANCE = new AppExceptionHandler();

	private static final String APP_PACKAGE_NAME = "com.teltarix.vkm";
	private static final String errorlog = "errorlog.txt";

	public static AppExceptionHandler getAppExceptionHandler() {
		return INSTANCE;
	}

	public void init(Context context) {
		// Read before replacing it, so the earlier handler can still be reached.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * 当UncaughtException发生时会转入该函数来处理
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (!handleException(thread, ex) && mDefaultHandler != null) {
			// 如果用户没有处理则让系统默认的异常处理器来处理
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * 自定义错误处理,收集错误信息并保存日志.
	 *
	 * @param throwable
	 * @return true:如果处理了该异常信息;否则返回false.
	 */
	private boolean handleException(Thread thread, Throwable throwable) {
		if (throwable == null) return false;
		Context context = AppManager.getAppManager().currentActivity();
		if (context == null) return false;
		String crashReport = getCrashReport(throwable);
		AppLog.e(throwable.toString());
		saveErrorLog(crashReport);
		
		// The toast runs on its own Looper thread, and the 1500 ms sleep gives it time to show
		// before the app quits.
		showToast(context, "很抱歉,程序出现异常,即将退出!");
		try {
			Thread.sleep(1500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		AppManager.getAppManager().quitApp(context);
		return true;
	}

	private void showToast(final Context context, final String msg) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Toast needs a Looper on the calling thread; loop() keeps this thread alive so
				// the toast can display.
				Looper.prepare();
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
				Looper.loop();
			}
		}).start();
	}

	public void saveErrorLog(String crashReport) {
		FileWriter writer = null;
		PrintWriter printWriter = null;
		try {
			String filePath = "";
			// The log goes under external storage at com.teltarix.vkm/Log/errorlog.txt only when
			// the storage is mounted. Otherwise nothing is written.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				String sdpath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
				String savePath = sdpath + APP_PACKAGE_NAME
						+ File.separator + "Log" + File.separator;
				File savedir = new File(savePath);
				if (!savedir.exists()) {
					savedir.mkdirs();
				}
				filePath = savePath + errorlog;
			}
			if (filePath == "") {
				return;
			}

			File file = new File(filePath);
			if (!file.exists()) {
				file.createNewFile();
			}

			// Opened in append mode, so each crash adds a dashed header with the local date
			// followed by its report.
			writer = new FileWriter(file, true);
			printWriter = new PrintWriter(writer);
			printWriter.println("--------------------"
					+ (new Date().toLocaleString())
					+ "---------------------");
			printWriter.println(crashReport);
			printWriter.close();
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing again in finally covers a write that threw; closing an already closed writer
			// has no effect.
			if (printWriter != null) {
				printWriter.close();
			}
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}


	/**
	 * 获取系统版本、当前Activity和异常堆栈信息
	 */
	private String getCrashReport(Throwable throwable) {
		StringBuffer exceptionStr = new StringBuffer();
		exceptionStr.append("Android: " + Build.VERSION.RELEASE + "(" + Build.MODEL + ")\n");
		// currentActivity was checked for null in handleException before this is called.
		exceptionStr.append("Activity: " + AppManager.getAppManager().currentActivity().getClass().getName() + "\n");
		exceptionStr.append("Exception: " + throwable.getMessage() + "\n");
		StackTraceElement[] elements = throwable.getStackTrace();
		for (int i = 0; i < elements.length; i++) {
			exceptionStr.append(elements[i].toString() + "\n");
		}
		return exceptionStr.toString();
	}
}
