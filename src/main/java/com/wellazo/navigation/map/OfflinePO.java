package com.wellazo.navigation.map;

/**
 * 离线文件下载列表的一项
 */
public class OfflinePO {
	// 文件名（下载目录中的文件名）
	private String fileName;
	// 显示名称
	private String displayName;
	// 下载进度（百分比）
	private int progress;

	public OfflinePO(String fileName, String displayName, int progress) {
		this.fileName = fileName;
		this.displayName = displayName;
		this.progress = progress;
	}

	public String getFileName() {
		return fileName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public int getProgress() {
		return progress;
	}
}
