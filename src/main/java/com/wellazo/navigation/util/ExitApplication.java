package com.wellazo.navigation.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 退出程序时关闭所有已登记的界面
 */
public class ExitApplication {
	private static final ExitApplication INSTANCE = new ExitApplication();

	private final List<Activity> activityList = new ArrayList<Activity>();

	private ExitApplication() {
	}

	public static ExitApplication getInstance() {
		return INSTANCE;
	}

	/**
	 * 登记界面
	 * @param activity
	 */
	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * 关闭所有已登记的界面
	 */
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}
}
