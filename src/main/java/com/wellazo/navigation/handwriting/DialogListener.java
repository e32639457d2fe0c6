package com.wellazo.navigation.handwriting;

/**
 * 有返回值界面刷新
 */
public interface DialogListener {
	
	/**
	 * 界面刷新
	 * @param object	返回值
	 */
	public void refreshActivity(Object object);
}
