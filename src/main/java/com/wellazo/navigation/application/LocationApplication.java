/*
 * Holds process-wide state for the app, which other classes read and write through getters and
 * setters. This covers the server address and project name, user and group identifiers, device and
 * car numbers, reporting interval, speed flags, WGS84 coordinates, and the location and speech
 * objects. onCreate restores yhid, phone number, car number and server address from default
 * SharedPreferences. It then copies a bundled database to external storage if absent and starts X5
 * WebView kernel initialisation, whose result lands in isUse. Activities registered with
 * addActivity are finished in onTerminate before the process is killed.
 */
package com.wellazo.navigation.application;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.tts.client.SpeechSynthesizer;
import com.tencent.smtt.sdk.QbSdk;

import io.dcloud.application.DCloudApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class LocationApplication extends DCloudApplication {
	/**
	 * Only grows: addActivity appends and nothing here removes entries, so registered activities
	 * stay referenced until onTerminate.
	 */
	private List<Activity> activities = new ArrayList<Activity>();

	/**
	 * These are the default server and project used to build web page URLs. onCreate may replace
	 * serverip from preferences, while projectname changes only through setProjectname.
	 */
	private String serverip = "server.example";
	private String projectname = "DHGL";

	private Integer yhdh = 0;// 用户代号
	private String yhzh;// 用户账号
	private String yhxm = "XXX";// 用户姓名
	private String bzmc;// 班组名称
	private String qzid;// 群组ID
	private int gsdm = 13;// 公司代码
	private String imei;
	private String imsi;
	private String phonenum;
	private String carnum = "";

	private int maxNum;
	private int ShallLen;
	private int returnInterval = 60;// 位置上报时间间隔
	/**
	 * Set from the X5 view-initialisation callback in initTBS; it stays false until that callback
	 * reports success.
	 */
	private Boolean isUse = false;
	public Float speed = 0.0f;// 速度
	private boolean isOverSpeed = false;// 是否超速
	private String yhid;

	// 语音合成
	private SpeechSynthesizer mSpeechSynthesizer;

	private double longitudeWGS = 0;// wgs84坐标系经度
	private double latitudeWGS = 0;// wgs84坐标系纬度
	public LocationClient mLocationClient = null;
	public BDLocationListener mMyLocationListener;

	public int getMaxNum() {
		return maxNum;
	}

	public void setMaxNum(int maxNum) {
		this.maxNum = maxNum;
	}

	public int getShallLen() {
		return ShallLen;
	}

	public void setShallLen(int shallLen) {
		ShallLen = shallLen;
	}

	public int getReturnInterval() {
		return returnInterval;
	}

	public void setReturnInterval(int returnInterval) {
		this.returnInterval = returnInterval;
	}

	public Boolean getIsUse() {
		return isUse;
	}

	public void setIsUse(Boolean isUse) {
		this.isUse = isUse;
	}

	public Float getSpeed() {
		return speed;
	}

	public void setSpeed(Float speed) {
		this.speed = speed;
	}

	public String getYhid() {
		return yhid;
	}

	public void setYhid(String yhid) {
		this.yhid = yhid;
	}

	public SpeechSynthesizer getmSpeechSynthesizer() {
		return mSpeechSynthesizer;
	}

	public void setmSpeechSynthesizer(SpeechSynthesizer mSpeechSynthesizer) {
		this.mSpeechSynthesizer = mSpeechSynthesizer;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getImsi() {
		return imsi;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public String getPhonenum() {
		return phonenum;
	}

	public void setPhonenum(String phonenum) {
		this.phonenum = phonenum;
	}

	public String getCarnum() {
		return carnum;
	}

	public void setCarnum(String carnum) {
		this.carnum = carnum;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public String getServerip() {
		return serverip;
	}

	public void setServerip(String serverip) {
		this.serverip = serverip;
	}

	public String getProjectname() {
		return projectname;
	}

	public void setProjectname(String projectname) {
		this.projectname = projectname;
	}

	public Integer getYhdh() {
		return yhdh;
	}

	public void setYhdh(Integer yhdh) {
		this.yhdh = yhdh;
	}

	public String getYhzh() {
		return yhzh;
	}

	public void setYhzh(String yhzh) {
		this.yhzh = yhzh;
	}

	public String getYhxm() {
		return yhxm;
	}

	public void setYhxm(String yhxm) {
		this.yhxm = yhxm;
	}

	public String getBzmc() {
		return bzmc;
	}

	public void setBzmc(String bzmc) {
		this.bzmc = bzmc;
	}

	public String getQzid() {
		return qzid;
	}

	public void setQzid(String qzid) {
		this.qzid = qzid;
	}

	public int getGsdm() {
		return gsdm;
	}

	public void setGsdm(int gsdm) {
		this.gsdm = gsdm;
	}

	public double getLongitudeWGS() {
		return longitudeWGS;
	}

	public void setLongitudeWGS(double longitudeWGS) {
		this.longitudeWGS = longitudeWGS;
	}

	public double getLatitudeWGS() {
		return latitudeWGS;
	}

	public void setLatitudeWGS(double latitudeWGS) {
		this.latitudeWGS = latitudeWGS;
	}

	public LocationClient getmLocationClient() {
		return mLocationClient;
	}

	public void setmLocationClient(LocationClient mLocationClient) {
		this.mLocationClient = mLocationClient;
	}

	public BDLocationListener getmMyLocationListener() {
		return mMyLocationListener;
	}

	public void setmMyLocationListener(BDLocationListener mMyLocationListener) {
		this.mMyLocationListener = mMyLocationListener;
	}

	public boolean isOverSpeed() {
		return isOverSpeed;
	}

	public void setOverSpeed(boolean isOverSpeed) {
		this.isOverSpeed = isOverSpeed;
	}

	/**
	 * Tag used only for the onCreate start-up log.
	 */
	private static final String TAG = "JPush";

	/** 创建数据库 */
	private void createDB(){
		// Copies assets/db/qqctnavigation.db to QQCTNavigation/qqctnavigation.db on external
		// storage only when the target file is missing, so an existing copy is never overwritten.
		// Any failure is logged and swallowed, so app start continues without the database.
		try {
			String DATABASE_PATH = android.os.Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/QQCTNavigation";
			File folder = new File(DATABASE_PATH);
			if (!folder.exists()) {
				folder.mkdir();
			}
			String path = DATABASE_PATH + File.separator + "qqctnavigation.db";
			File dbDir = new File(DATABASE_PATH);
			if (!dbDir.exists()) {
				dbDir.mkdir();
			}
			File dbf = new File(path);
			if (!dbf.exists()) {
				try (InputStream is = this.getAssets().open("db/qqctnavigation.db");
						FileOutputStream fos = new FileOutputStream(path)) {
					// Copies in 8192-byte chunks until read returns -1 at end of stream; a
					// 20000-byte asset is written as 8192, 8192 and 3616 bytes.
					byte[] buffer = new byte[8192];
					int count = 0;
					while ((count = is.read(buffer)) > 0) {
						fos.write(buffer, 0, count);
					}
				} catch (Exception e) {
					// 复制失败时删除不完整的文件，下次启动重新复制
					dbf.delete();
					// Rethrowing after deleting the partial file lets the outer handler log the
					// failure, and the now-missing file triggers a fresh copy on the next start.
					throw e;
				}
			}
		} catch (Exception e) {
			Log.e("ApplicationActivity", "数据库复制失败", e);
		}
	}

	// 程序终止的时候执行
	@Override
	public void onTerminate() {
		super.onTerminate();
		// Every registered activity is finished before killProcess ends the process.
		for (Activity activity : activities) {
			activity.finish();
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public void onCreate() {
		Logger.d(TAG, "[LocationApplication] onCreate");
		super.onCreate();
		// 读取设置，未设置的项保持默认值；yhid 未设置时为 "0"（无场区）
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Unlike yhid, the other three keys fall back to the values their fields already hold, so
		// a missing preference leaves the field defaults in place.
		yhid = settings.getString("yhid", "0");
		phonenum = settings.getString("phonenum", phonenum);
		carnum = settings.getString("carnum", carnum);
		serverip = settings.getString("serverip", serverip);

		// The database copy runs synchronously here, so a large asset delays the rest of start-up.
		createDB();
		initTBS();
	}

	// 配置变化的时候执行
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i("ApplicationActivity", "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onLowMemory() {
		Log.i("ApplicationActivity", "onLowMemory");
		super.onLowMemory();
	}
	
	// tbs内核初始化
	private void initTBS() {
		//非wifi情况下，主动下载x5内核
		QbSdk.setDownloadWithoutWifi(true);
		// With downloads on mobile data enabled just above, this callback stores whether X5 view
		// initialisation succeeded in isUse.
		QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
			@Override
			public void onViewInitFinished(boolean arg0) {
				Log.d("app", " onViewInitFinished is " + arg0);
				isUse = arg0;

			}
			@Override
			public void onCoreInitFinished() {
			}
		};
		QbSdk.initX5Environment(getApplicationContext(), cb);
	}
}
