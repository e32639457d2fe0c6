/*
 * Binds a list of OfflinePO entries to download rows, showing each entry's file name, display name
 * and download state. The state is read from the public Download folder on each bind: a finished
 * file means 100%, a matching .tmp file means the stored progress, and neither means 0%. Rows are
 * recycled through a ViewHold kept in the view tag, so inflation and view lookups happen only for
 * new rows.
 */
package com.wellazo.navigation.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellazo.navigation.R;
import com.wellazo.navigation.map.OfflinePO;

import java.io.File;
import java.util.List;

/**
 * 离线文件下载列表适配器
 *
 */
public class OfflineAdapter extends BaseAdapter {
	private List<OfflinePO> dataList;
	private Context context;

	public OfflineAdapter(List<OfflinePO> list, Context context) {
		this.dataList = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every displayed field is rewritten below on each call, so a recycled row never keeps
		// values from its previous entry.
		final OfflinePO po = dataList.get(position);
		ViewHold viewHold;
		if (convertView == null) {
			viewHold = new ViewHold();
			convertView = LayoutInflater.from(context).inflate(R.layout.layout_offline_item, null);
			viewHold.tv_filename = (TextView) convertView.findViewById(R.id.tv_filename);
			viewHold.tv_displayname = (TextView) convertView.findViewById(R.id.tv_displayname);
			viewHold.pb_loadprogress = (ProgressBar) convertView.findViewById(R.id.pb_loadprogress);
			viewHold.tv_progress = (TextView) convertView.findViewById(R.id.tv_progress);
			viewHold.tv_progresstext = (TextView) convertView.findViewById(R.id.tv_progresstext);
			convertView.setTag(viewHold);
		} else {
			viewHold = (ViewHold) convertView.getTag();
		}
		viewHold.tv_filename.setText(po.getFileName());
		viewHold.tv_displayname.setText(po.getDisplayName());
		
		String dirPath = Environment.getExternalStorageDirectory().toString() + "/Download";
		File zipFile = new File(dirPath + File.separator + po.getFileName());
		// For an entry named "a.zip": if Download/a.zip exists the row shows 100% and the
		// completion text; if only a.zip.tmp exists with stored progress 40 it shows 40%; if
		// neither exists it shows 0%.
		if (zipFile.exists()) {
			viewHold.pb_loadprogress.setProgress(100);
			viewHold.tv_progresstext.setText("下载完成");
			viewHold.tv_progress.setText("100%");
		} else {
			zipFile = new File(dirPath + File.separator + po.getFileName()+".tmp");
			int progress = 0;
			if(zipFile.exists()) {
				progress = po.getProgress();
			} 
			viewHold.pb_loadprogress.setProgress(progress);
			viewHold.tv_progresstext.setText("点击开始下载");
			viewHold.tv_progress.setText(progress + "%");
		}
		return convertView;
	}

	public class ViewHold {
		public TextView tv_filename;
		public TextView tv_displayname;
		public ProgressBar pb_loadprogress;
		public TextView tv_progress;
		public TextView tv_progresstext;
	}
}
