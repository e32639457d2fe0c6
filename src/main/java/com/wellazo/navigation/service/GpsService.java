/*
 * Runs as a foreground service that periodically uploads the device's latest position and speed,
 * read from the shared application object, to a server. A timer fires every return interval
 * seconds and posts message 1 to a handler on the main thread. The handler starts a new
 * SendGpsThread, which calls sendGps to do the HTTP post away from the main thread. onDestroy
 * cancels the task and the timer so no further uploads start.
 */
package com.wellazo.navigation.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.wellazo.navigation.R;
import com.wellazo.navigation.activity.NewMainsActivity;
import com.wellazo.navigation.application.LocationApplication;
import com.wellazo.navigation.business.ConnectServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class GpsService extends Service {
	private final Timer timer = new Timer();

	private TimerTask task;

	LocationApplication agentApp;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		agentApp = (LocationApplication) getApplication();

		Notification notification = null;
		NotificationManager mNM = (NotificationManager) agentApp
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent activityIntent = new Intent(this, NewMainsActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				activityIntent, 0);
		// From Android O on, a notification must belong to a channel, so one is created here and
		// its id matches the id passed to the builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel mChannel = new NotificationChannel(
					"NaviChannel", "My content",
					NotificationManager.IMPORTANCE_HIGH);
			mNM.createNotificationChannel(mChannel);
			Notification.Builder nb = new Notification.Builder(this,
					"NaviChannel");
			notification = nb
					.setSmallIcon(R.drawable.ic_launcher)
					.setAutoCancel(true).setContentTitle("My title")
					.setContentText("My content").setContentIntent(contentIntent)
					.setWhen(System.currentTimeMillis()).build();
		} else {
			// 获取一个Notification构造器
			Notification.Builder nb = new Notification.Builder(this);
			notification = nb
					.setAutoCancel(true).setContentTitle("My title")
					.setContentText("My content").setContentIntent(contentIntent)
					.setWhen(System.currentTimeMillis()).build();
		}
		// 把该service设置为前台服务不会被系统回收
		startForeground(1, notification);

		// Posts an upload request at once, before the timer is set up.
		sendMsg(handler, 1);
		task = new TimerTask() {
			@Override
			public void run() {
				sendMsg(handler, 1);
			}
		};

		// Delay 0 and a period in milliseconds derived from the configured interval in seconds,
		// e.g. an interval of 10 gives a run every 10000 ms.
		timer.schedule(task, 0, agentApp.getReturnInterval() * 1000);
	}

	public void sendMsg(Handler handler, int nMsg) {
		Message msg = handler.obtainMessage();
		msg.what = nMsg;
		handler.sendMessage(msg);
	}

	/**
	 * Created with the no-argument constructor while the service is built on the main thread, so
	 * messages posted from the timer thread are handled on the main looper.
	 */
	final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The upload does network I/O, so it runs on its own new thread rather than on the
				// main thread that handles this message.
				SendGpsThread sendGpsThread = new SendGpsThread();
				sendGpsThread.start();
				break;
			}
			super.handleMessage(msg);
		}

	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (task != null) {
			task.cancel();
			task = null;
		}
		if (timer != null) {
			// A cancelled Timer cannot be scheduled again; a new service instance creates its own
			// timer.
			timer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * 提交GPS坐标
	 */
	public void sendGps() {
		if (agentApp == null) {
			return;
		}
		// The mod parameter is a fresh random number on each call, so every request URL differs;
		// yardid carries the same value as the yhid form field.
		String url = "http://" + agentApp.getServerip() + "/"
				+ agentApp.getProjectname() + "/saveGps?mod="
				+ Math.random() + "&yardid="
				+ agentApp.getYhid();
		ConnectServer connectServer = new ConnectServer();
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("yhid", agentApp.getYhid()
					.toString()));
			params.add(new BasicNameValuePair("lon", agentApp.getLongitudeWGS()
					+ ""));
			params.add(new BasicNameValuePair("lat", agentApp.getLatitudeWGS()
					+ ""));
			params.add(new BasicNameValuePair("speed", agentApp.getSpeed() + ""));
			params.add(new BasicNameValuePair("cph", agentApp.getCarnum()));
			// The flag is sent as the literal text true or false.
			if(agentApp.isOverSpeed()){
				params.add(new BasicNameValuePair("isOverSpeed", "true"));
			}else{
				params.add(new BasicNameValuePair("isOverSpeed", "false"));
			}
			String dataString = connectServer.getContentPost(url, params);
			// The server answers with JSON whose isTrue field tells whether the point was saved;
			// when it is false, its errMsg is logged.
			JSONObject ja = new JSONObject(dataString);
			Boolean isTrue = ja.getBoolean("isTrue");
			if (!isTrue) {
				String errMsg = ja.getString("errMsg");
				Log.e("保存GPS坐标异常", errMsg);
			}
		} catch (Exception ex) {
			// Any failure, whether from the network, from JSON parsing or from a null user id, is
			// only logged, so the upload thread ends without a retry.
			Log.e("提交GPS坐标异常", "异常信息" + ex.getMessage());
		}
	}
	class SendGpsThread extends Thread {

		@Override
		public void run() {
			sendGps();
		}
	}
}
