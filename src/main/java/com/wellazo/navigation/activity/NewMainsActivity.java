/*
 * Runs an in-vehicle yard navigator: an offline map page in a WebView is driven through JavaScript
 * calls, yard data is downloaded once, and routes are computed on the device and announced by
 * voice and text. onCreate checks network and GPS, starts location updates and launches
 * SynchThread, which fills the HashMaps and posts SUCCESS; the handler then starts GpsService and
 * InitThread to build the route tables. The page calls back through Contact, and the handler turns
 * those calls into naviGoon, which sets isNavi. Each GPS fix then runs reDesignLine and
 * changeLocation, which find the nearest route segment, count down while off route, and issue
 * distance-based turn prompts. Static flags (isNavi, designRes, isRight, draw) and pointList are
 * shared by the UI thread, worker threads and page callbacks.
 */
package com.wellazo.navigation.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.Point;

import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.wellazo.navigation.application.CrashHandler;
import com.wellazo.navigation.application.LocationApplication;
import com.wellazo.navigation.business.ConnectServer;
import com.wellazo.navigation.dialog.SweetAlertDialog;
import com.wellazo.navigation.map.MyPoint;
import com.wellazo.navigation.map.UcmapBusiness;
import com.wellazo.navigation.map.Utils;
import com.wellazo.navigation.service.GpsService;
import com.wellazo.navigation.util.ExitApplication;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself as the listener to the speech synthesizer created in onCreate. The synthesizer
 * callbacks below all have empty bodies.
 */
public class NewMainsActivity extends Activity implements SpeechSynthesizerListener {
	/**
	 * Navigation info bar. naviGoon shows it and finishNavi hides it.
	 */
	private RelativeLayout	dqtitle ;
	private WebView web_test;
	private ProgressBar pg ;
	/**
	 * Created by doSubmit. The handler dismisses it on SUCCESS_NUMBER or FAIL_NUMBER, so it must
	 * exist before either message arrives.
	 */
	public ProgressDialog _processBar;
	/**
	 * Frame animation taken from the loading background in findView. onLocationChanged uses its
	 * running state to spot the first fix after naviGoon.
	 */
	public AnimationDrawable rocketAnimation;
	public ImageView iv_map_pic,iv_loc_loading;
	// 项目根目录
	private String server_ip = "navi.example/DHGL";
	// WMS服务器地址
	private String mapip = "http://map.example/geoserver/QQCTU/wms"; 
	// WMS  version
	private String mapversion="1.1.0"; 
	// WMS  layers
	private String layers="QQCTUGROUP"; 

	// WMS  bounds
	private String bounds = "120.17348564800011,35.98915778800006,120.33513534400004,36.11214937300006"; 
	// 机构代码
	private int gqdm = 1;
	/**
	 * Six fixed decimals with US symbols, so the output always uses '.' and Double.parseDouble can
	 * read it back on any device locale. For example, 36.0053761234 formats to "36.005376".
	 */
	DecimalFormat df = new DecimalFormat("#.000000", new DecimalFormatSymbols(Locale.US));
	//车牌号
	private String cph = "鲁A12345";
	//当前途经部位
	private String currDwbh = "Q2";

	/**
	 * onPause speaks its "still navigating" prompt only while this is false. onResume resets it.
	 */
	private boolean isNewActivity = false;

	// 导航后目标地名称
	private String endName = "";
	// 导航后目标地类型
	private String endType= "";
	
	/**
	 * Key into LkxxMap or MarkMap for "point" and "mark" destinations. It stays -1 until beginNavi
	 * receives a type with a ",id" suffix, and it keeps its old value when a later type has no
	 * suffix.
	 */
	private int endId = -1;

	// 最短路线长度
	private int shallLength = 1;

	// 车牌
	private String carNum = "";

	/**
	 * Current fix, rounded through df. onCreate replaces the defaults by yard id, and each GPS fix
	 * overwrites them. Several checks treat 0 as "no fix yet".
	 */
	private Double lon = 120.233567, lat = 36.005376;

	/**
	 * In km/h: onLocationChanged multiplies the m/s reading by 3.6, and test() adds 1 per
	 * simulated update.
	 */
	private float speed = 0;
	/**
	 * Direction class from UcmapBusiness.getDireShow(bearing). changeLocation compares it with the
	 * route's Utils.getFangxiangjiao class, and drawGPSPoint sends it to the page as "driver".
	 */
	int gpsIndex = 5;
	int sensorIndex=0;
	// 获取规划路线的方向角
	private int lineFxj = 0;

	// 偏离路线重新规划
	private int cxsj = reDesignTime;
	/**
	 * Distance from the fix to the nearest route segment. getMinTancePointInLine writes it, and
	 * isInNaviRegion first resets it to 0 and then compares it with minRange; changeLocation
	 * compares it with reDesignRange.
	 */
	private double departureRange=0;

	// 规划路径类型
	private int ghlxIndex=0;


	//语音提示类型
	private int tsindex = 0;

	// 场地信息
	private HashMap<String, HashMap<String, String>> dcxxMap = new HashMap<String, HashMap<String, String>>();
	// 卸点信息
	private HashMap<String, HashMap<String, String>> dwxxMap = new HashMap<String, HashMap<String, String>>();
	// 路口信息
	private HashMap<String, HashMap<String, String>> LkxxMap = new HashMap<String, HashMap<String, String>>();
	// 路线信息
	private HashMap<String, HashMap<String, String>> LxxxMap = new HashMap<String, HashMap<String, String>>();
	// 区域范围
	private HashMap<String, HashMap<String, String>> QyfwMap = new HashMap<String, HashMap<String, String>>();
	// 标记点信息
	private HashMap<String, HashMap<String, String>> MarkMap = new HashMap<String, HashMap<String, String>>();
	// 道闸语音提示信息
	private HashMap<String, HashMap<String, String>> DdyyMap = new HashMap<String, HashMap<String, String>>();

	// 语音提示频次
	HashMap<Integer, Long> nrtsMap=new HashMap<Integer, Long>();

	/**
	 * Set only in openGPS after the permission check passes. closeGPS relies on isGPSOpened so it
	 * never touches a null manager.
	 */
	private LocationManager lm;

	private LocationProvider gpsProvider;

	/**
	 * True only while locationListener is registered, so a repeated closeGPS or openGPS removes
	 * the listener at most once.
	 */
	private boolean isGPSOpened = false;
	/**
	 * Counts on-route updates with valid direction classes. The gate voice check runs when it
	 * reaches 10.
	 */
	private int tts_count = 0;
	/**
	 * Segment endpoint indices into pointList, stored by isInNaviRegion when off route.
	 * startDrawLine uses them to draw the connector from the vehicle to that segment.
	 */
	private int pl1 = 0;
	private int pl2 = 0;

	/**
	 * Application object holding login values (server, project, yard id, car number), the
	 * synthesizer and the shared position and speed.
	 */
	private LocationApplication agentApp;
	// 当日日期
	private String NowTime;
	//部位坐标点
	private Point dwbhPointPO;

	/**
	 * Text line for guidance messages. setDhxxText is its only writer in this class.
	 */
	private TextView dhxxTextView;
	//导航有效范围
	private Double minLat = 35.98905162268215;
	/**
	 * Defaults for the guidance box. SynchThread replaces all four with Utils.getDcxxRange results
	 * when that map is non-empty. changeLocation runs speed and route checks only strictly inside
	 * them.
	 */
	private Double maxLat = 36.038482293480655;
	private Double minLon = 120.17340743243564;
	private Double maxLon = 120.2479739687487;


	/**
	 * overSpeedCount throttles the speeding voice to every tenth over-limit update. dtts throttles
	 * the U-turn voice.
	 */
	int overSpeedCount = 0,dtts=0;
	//位标识
	private List<Integer> PointXhList = new ArrayList<Integer>();
	/**
	 * naviPosition is set by SynchThread from the first matching bill. naviCw holds the
	 * destination's full name given by the page or by activity results.
	 */
	private int isTips = 0;
	private String naviPosition = "";
	private String naviCw = "";
	// 是否绘制到最近路段的连线
	private boolean isDrawMinDancePointLine;
	/**
	 * Log tag. It is not used by the methods shown here.
	 */
	private static final String TAG = "JPush";
	/**
	 * 偏离路线后重新规划的距离阈值
	 */
	public static int reDesignRange = 30;

	/**
	 * 重新规划时间间隔
	 */
	public static int reDesignTime = 7;

	/**
	 *判断是否需要重新规划
	 * */
	public static  boolean designRes =false;

	/**
	 * Set true only when reDesignLine accepts a new route, and false on the next call that does
	 * not replan. So changeLocation redraws the whole route line only on the update right after
	 * planning.
	 */
	public static  boolean draw =false;
	/**
	 * Yard code used by getLineByEndPoint. changeDwbhSpinner and getLine set it from the app's
	 * yard id.
	 */
	private int dcdm;
	/**
	 * Alias and tag codes. setAlias posts MSG_SET_ALIAS, and the handler switch has no case for
	 * either, so both fall to its default branch.
	 */
	private static final int MSG_SET_ALIAS = 1001;
	private static final int MSG_SET_TAGS = 1002;
	/**
	 * Message codes for handler.what. Worker threads and page callbacks post them so the UI work
	 * runs in handleMessage.
	 */
	static final int INITSUCCESS =14;
	static final int INITFAIL =15;
	static final int INITALLSUCCESS =16;
	static final int INITALLFAIL =17;
	public static final int SUCCESS =1;
	static final int FAIL =2;
	static final int INIT_ERROR=6;
	static final int SUCCESS_SFZC=5;
	static final int SUCCESS_TEST=3;
	static final int SUCCESS_SFGB=10;
	static final int SUCCESS_NUMBER=11;
	static final int SUCCESS_QXDH=13;
	static final int FAIL_NUMBER=12;
	/**
	 * Extra keys and action name for pushed notifications read by MessageReceiver.
	 */
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";
	public static final String MESSAGE_RECEIVED_ACTION = "com.wellazo.navigation.activity.NOTIFICATION_RECEIVED";
	/**
	 * Active route. null means no route; getLineByEndPoint sets it, and finishNavi and
	 * reDesignLine clear it. Segment search, drawing and prompts all index into it.
	 */
	public static List<MyPoint> pointList;
	/**
	 * Passed to requestLocationUpdates: at most one update per 1000 ms, and only after a movement
	 * of at least 0.01 m.
	 */
	private static final float minDistance = 0.01f;
	private static final long minTime = 1000;

	/**
	 * Server-configured default, replaced by SynchThread when the server sends a non-zero value.
	 * changeLocation compares speed with the local value from getLimitSpeed instead.
	 */
	public static  int limitSpeed = 30;

	/**
	 * Distance threshold. isInNaviRegion treats a departure below it as on route, and it is also
	 * the search radius passed to Utils.getLimitSpeed and Utils.isContaintLine.
	 */
	public static  int minRange = 30;
	// 导航开始
	public static  boolean isNavi=false;
	// 是否移动中心
	public static  boolean isMoveCenter=true;

	// 是否初始化数据
	public static  boolean  isInitEnd=true;

	/**
	 * Not read by the methods shown here.
	 */
	float currentDegree = 0f;

	/**
	 * One instance, registered twice: through LocalBroadcastManager for MESSAGE_RECEIVED_ACTION
	 * (removed in onDestroy), and globally for the app message action between onResume and
	 * onPause.
	 */
	private MessageReceiver mMessageReceiver;
	/**
	 * Raw speed in m/s. changeLocation subtracts two seconds of travel from the distance it
	 * announces.
	 */
	public float speedMi ;//米/秒
	private float bear;//方向角

	/**
	 * Set by getLineByEndPoint once a route is accepted. changeLocation does nothing until it is
	 * true; finishNavi and INITSUCCESS clear it.
	 */
	public static  boolean   isRight =false;

	/**
	 * Request code matched in onActivityResult next to the literal 10000.
	 */
	final int REQUEST_ORDER = 10086;

	/**
	 * 创建消息处理器
	 */
	final Handler handler = new Handler() {
		// Runs on the thread that created the handler, the main thread, because it is built during
		// activity construction. Worker threads post here so dialogs, views and WebView calls stay
		// on that thread.
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SUCCESS_TEST :
					test();
					break;
				// Yard data is loaded. The background GpsService starts, and InitThread builds
				// route tables from LkxxMap and LxxxMap.
				case SUCCESS :
					startService(new Intent(NewMainsActivity.this, GpsService.class));
					new InitThread().start();
					break;
				// reInitThread switched isNavi off while it rebuilt routes. This turns it back on
				// and clears designRes so reDesignLine replans. isFirst 1 keeps a "没有道路" result
				// from taking the failure path.
				case INITSUCCESS:
					isNavi  =true;
					designRes =false;
					isRight =false;
					speakMsg("正在为您重新规划路线");
					lineFxj = 0;
					reDesignLine(1);
					changeLocation();
					break;
					
				case INITFAIL:
					isNavi  =false;
					
					break;
				// Route tables are ready again. beginNavi is accepted from now on.
				case INITALLSUCCESS:
					isInitEnd =true;
					break;
				case INITALLFAIL:
					isNavi  =false;
					
					break;
				case SUCCESS_SFZC :
					showDialog();
					break;
				case INIT_ERROR :
					showNotice((String)msg.obj);
					break;
				case SUCCESS_SFGB :
					changeDwbhSpinner();
					break;
				// Submission failed. The progress dialog from doSubmit is closed before the error
				// is shown.
				case FAIL_NUMBER :
					_processBar.dismiss();
					showNotice((String)msg.obj);
					break;
				case FAIL :
					showNotice((String)msg.obj);
					break;
				// Posted by the page's finishNavi, so the outer finishNavi runs on the main
				// thread.
				case SUCCESS_QXDH :
					finishNavi();
					break;
				case SUCCESS_NUMBER:
					_processBar.dismiss();
					break;
				default :
					break;
			}
			super.handleMessage(msg);
		}
	};

	/** GPS状态监听 */
	GpsStatus.Listener listener = new GpsStatus.Listener() {
		@Override
		public void onGpsStatusChanged(int event) {
			switch (event) {
				case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
					// getGpsStatus(null) makes the framework allocate a new status object for each
					// event. The satellite values read here are not stored.
					GpsStatus gpsStatus = lm.getGpsStatus(null);
					gpsStatus.getMaxSatellites();
					gpsStatus.getSatellites().iterator();
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_map_main);
		ExitApplication.getInstance().addActivity(this);
		// 保持屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// 初始化检查
		if (!initCheck()) {
			finish();
			return;
		} else {
			// GPS也打开
			openGPS();
			// 注册捕捉
			CrashHandler catchHandler = CrashHandler.getInstance();
			catchHandler.init(this);
		}
		agentApp = (LocationApplication) getApplicationContext();
		// The synthesizer is stored on the application so speakMsg and the page's SpeakMsg share
		// one instance.
		agentApp.setmSpeechSynthesizer(new SpeechSynthesizer(agentApp, this));
		carNum=agentApp.getCarnum();
		cph=carNum;
		// 机构代码
		gqdm = Integer.parseInt(agentApp.getYhid());
		if ( agentApp.getPhonenum() == null ) {
			finish();
		}
		//拼接路径
		server_ip=agentApp.getServerip()+"/"+agentApp.getProjectname();
		// Day string (for example 2024-05-01 style, yyyy-MM-dd) sent as NowTime in SynchThread's
		// request.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate = new Date(System.currentTimeMillis());//获取当前时间
		NowTime = formatter.format(curDate);
		// 按机构设置初始坐标
		if("1".equals(agentApp.getYhid())){
			lon = 120.203340;
			lat = 36.023362;
		}
		if("2".equals(agentApp.getYhid())){
			lon = 120.190634;
			lat = 35.99431;
		}
		if("3".equals(agentApp.getYhid())){
			lon = 120.327070;
			lat = 36.093240;
		}

		findView();
		initData();
		registerMessageReceiver();
		new SynchThread().start();
		initPrompt();
	}
	/**
	 * Posts to the WebView's message queue so worker threads, such as the delayed setDjq threads
	 * in onActivityResult, can call it. The "javascript:" URL runs in the loaded page.
	 */
	private void loadjavascript(final String data){

		web_test.post(new Runnable() {
			@Override
			public void run() {
				web_test.loadUrl(data);
			}});
	}

	/**
	 * 将文本转义为可放入JavaScript单引号字符串中的内容
	 */
	private static String jsString(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (Character.isLetterOrDigit(c)) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
	/**
	 * 使用提示。
	 */
	private void initPrompt() {
		// Shows the usage hint dialog (dialog type 4) whenever the app reports getIsUse() as
		// false.
		if (!agentApp.getIsUse()) {
			new SweetAlertDialog(this, 4)
					.setTitleText("提示")
					.setContentText("   如果您在使用本软件过程中，出现地图无法正常使用的情况（如：地图无法拖动），可尝试以下解决方式：保持手机联网状态，停留本界面，等待2分钟后，关闭并重新登录本软件。")
					.show();
		}

    }

	/**@Description 获取UI
	 */
	private void findView(){

		// The loading background is set before getBackground() so the cast to AnimationDrawable
		// gets the frame animation.
		web_test = (WebView) findViewById(R.id.web_test);  
		pg = (ProgressBar) findViewById(R.id.progressBar);
		dqtitle = (RelativeLayout) findViewById(R.id.rl_map_dhxx);
		iv_map_pic=(ImageView) findViewById(R.id.iv_map_pic);
		iv_loc_loading=(ImageView) findViewById(R.id.iv_loc_loading);
		dhxxTextView=(TextView) findViewById(R.id.dhxxTextView);//地图文字提示信息
		iv_map_pic=(ImageView) findViewById(R.id.iv_map_pic);//地图对应图标显示
		iv_loc_loading=(ImageView) findViewById(R.id.iv_loc_loading);//定位动画
		iv_loc_loading.setBackgroundResource(R.drawable.loading);
		rocketAnimation = (AnimationDrawable) iv_loc_loading.getBackground();
	}
	/**
	 * Description: 初始化数据
	 *
	 */
	private void initData(){
		//地图
		WebSettings setting = web_test.getSettings();

		//开启JavaScript
		setting.setJavaScriptEnabled(true);
		//开启应用程序缓存
		setting.setAppCacheEnabled(true);
		// DOM storage and file access from file URLs let the offline page under android_asset load
		// its local resources and keep state.
		setting.setDomStorageEnabled(true);
		setting.setAllowFileAccessFromFileURLs(true);

		// 获取加载进度
		web_test.setWebChromeClient(new WebChromeClient() {
			// index counts page loads that reach 100%. The 1st triggers setup, the 2nd returns
			// early, and the 3rd and later run setup again.
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100) {
					index++;
					if(index==2){
						return;
					}
					pg.setVisibility(View.GONE);
					// Sends server, WMS, yard and car settings to the page's getMapIpAndQqdm. The
					// values are joined into the JavaScript call as they are.
					loadjavascript(
									"javascript:getMapIpAndQqdm('"
											+ server_ip
											+ "','"
											+ mapip
											+ "','"
											+ gqdm
											+ "','"
											+ mapversion
											+ "','"
											+ layers
											+ "','"
											+ bounds
											+ "','"
											+ agentApp.getCarnum()

											+ "');");
					// A "cw" extra on the launching intent preselects the destination on the page
					// and centres the map on the current lon/lat.
					Intent mIntent = getIntent();
					if (mIntent != null) {
						String cw = mIntent.getStringExtra("cw");
						if (cw != null && cw.length() > 0) {
							loadjavascript(
									"javascript:setMdd('" + jsString(cw) + "')");
							loadjavascript("javascript:moveCenter('"
									+ String.valueOf(lon)+"','"
									+ String.valueOf(lat)+"')");
						}
					}
					new Thread() {
						public void run() {
							getBillNum();
						}
					}.start();

				} else {
					pg.setVisibility(View.VISIBLE);
					pg.setProgress(newProgress);
				}
			}

		});
		// Registered before loadUrl so the page finds window.contact from its first script. Only
		// @JavascriptInterface methods are callable from the page.
		web_test.addJavascriptInterface(new Contact(), "contact");
		web_test.loadUrl("file:///android_asset/mobile/QQCToffline.html");
		// ViewClient keeps every link inside this WebView.
		web_test.setWebViewClient(new ViewClient());
	}

	/**
	 * 获取最短时间路线定线
	 * @param endName			卸点部位名称或者其他type
	 * @param endType			终点type
	 *  @param  qdlon 问题起点经度
	 *  @param  qdlat               问题起点纬度
 	 *
	 */
	public void getLine( String endName, String endType, double qdlon, double qdlat, int endId1) {
		List<MyPoint> lineList = null;
		Point gpsPointPO = new Point(lon, lat);
		//如果起点经度，纬度都为不为0，设定起点为问题点
		if (qdlon != 0 && qdlat != 0) {
			gpsPointPO = new Point(qdlon, qdlat);
		//如果起点经纬度均为0，提醒用户位置还没获取到！
		}else if(lon == 0.0 && lat == 0.0){
			Toast.makeText(NewMainsActivity.this, "未获取到当前位置坐标", Toast.LENGTH_LONG).show();
			return;
		}
		UcmapBusiness ucmapBusi = new UcmapBusiness();
		// A yard id of "0" means no yard, so no route is attempted.
		dcdm = Integer.parseInt(agentApp.getYhid());
		if (dcdm == 0) {
			Toast.makeText(NewMainsActivity.this, "没有找到合适的路线", Toast.LENGTH_LONG).show();
			return;
		}
		try {
			lineList = Utils.getLine( dcxxMap, dwxxMap, LxxxMap,
					LkxxMap,MarkMap, gpsPointPO, endName, endType,endId1, dcdm, shallLength);
		} catch (Exception e) {
			e.printStackTrace();
			// A message ending in "!" produces two toasts: first the prefixed
			// "获取<endName>的线路异常：..." text, then the raw message.
			if(e.getMessage()!= null && e.getMessage().endsWith("!")){
				Toast.makeText(NewMainsActivity.this,
						"获取" + endName + "的线路异常：" + e.getMessage(), Toast.LENGTH_LONG).show();
			}
			Toast.makeText(NewMainsActivity.this,e.getMessage(), Toast.LENGTH_LONG).show();
		}
		if(lineList!=null){
			startLine(lineList);
		}
	}

	/**
	 * 在地图上绘制规划的线路。
	 *
	 * @param lineList 线路点
	 *
	 */
	public void startLine(List<MyPoint> lineList) {

		JSONArray array = new JSONArray();
		JSONObject result = new JSONObject();
		try {
			result.put("isDrawMinDancePointLine", false); ;
			LineString ls = new LineString(2, null);
			ls.setPoint(0, lineList.get(0).getPoint());
			ls.setPoint(1, lineList.get(1).getPoint());
			// Arithmetic.GetNearestPoint projects the current fix onto the first segment. That
			// projection ends the short connector line.
			IPoint p3 = Arithmetic.GetNearestPoint(lon, lat, ls);
			JSONArray tempArray=new JSONArray();
			JSONObject temp=new JSONObject();
			temp.put("zbjd",lineList.get(0).getPoint().getX());
			temp.put("zbwd",lineList.get(0).getPoint().getY());
			tempArray.put(temp);
			temp=new JSONObject();
			temp.put("zbjd",p3.getX());
			temp.put("zbwd",p3.getY());
			tempArray.put(temp);
			result.put("nearLine",tempArray);
			for (int i = 0; i < lineList.size(); i++) {
				JSONObject obj = new JSONObject();
				obj.put("zbjd", lineList.get(i).getPoint().getX());
				obj.put("zbwd", lineList.get(i).getPoint().getY());
				obj.put("nodeName", lineList.get(i).getNodename());
				array.put(obj);
			}
			result.put("naviLine", array);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		loadjavascript("javascript:startNavi('" + result.toString() + "');");

	}
	/**
	 * Redraws the active route with its first point replaced by the current fix, so the drawn line
	 * starts at the vehicle. It returns when not navigating or when there is no route.
	 */
	public void startDrawLine() {
		if(!isNavi){
			return ;
		}

		if(pointList==null){
			return;
		}

		JSONArray array = new JSONArray();
		JSONObject result = new JSONObject();
		try {
			result.put("isDrawMinDancePointLine", isDrawMinDancePointLine); ;

			// Only when off route: the connector runs from the fix to its projection on segment
			// pl1–pl2, the segment isInNaviRegion found nearest.
			if(isDrawMinDancePointLine){
				LineString ls = new LineString(2, null);
				ls.setPoint(0, pointList.get(pl1).getPoint());
				ls.setPoint(1, pointList.get(pl2).getPoint());
				IPoint p3 = Arithmetic.GetNearestPoint(lon, lat, ls);
				JSONArray tempArray=new JSONArray();
				JSONObject temp=new JSONObject();
				temp.put("zbjd",lon);
				temp.put("zbwd",lat);
				tempArray.put(temp);
				temp=new JSONObject();
				temp.put("zbjd",p3.getX());
				temp.put("zbwd",p3.getY());
				tempArray.put(temp);
				result.put("nearLine",tempArray);
			}

			for (int i = 0; i < pointList.size(); i++) {
				JSONObject obj = new JSONObject();
				if(i==0){
					obj.put("zbjd", lon);
					obj.put("zbwd", lat);
				}else{
					obj.put("zbjd", pointList.get(i).getPoint().getX());
					obj.put("zbwd", pointList.get(i).getPoint().getY());
				}

				obj.put("nodeName",pointList.get(i).getNodename());
				array.put(obj );
			}
			result.put("naviLine", array );

		} catch (JSONException e) {

			e.printStackTrace();
		}
		loadjavascript(
				"javascript:startNavi('" + result.toString() + "');");

	}

	/**
	 * Sends the fix and the direction class to the page's pointTo to move the vehicle marker.
	 */
	public void drawGPSPoint() {

		JSONObject obj = new JSONObject();
		try {
			obj.put("zbjd", lon);
			obj.put("zbwd", lat);
			obj.put("driver", gpsIndex);

		} catch (JSONException e) {
			Log.e("error", e.getMessage());

		}

		loadjavascript(
				"javascript:pointTo('" + obj.toString() + "');");

	}

	/**
	 * 获取单号
	 */
	public void getBillNum() {
	}
	/**
	 * obtainMessage reuses pooled messages. Processing happens later on the handler's thread, not
	 * in the caller.
	 */
	public void  sendMsg(Handler handler ,int nMsg){
		Message	msg = handler.obtainMessage();
		msg.what = nMsg;
		handler.sendMessage(msg);
	}
	/**
	 * par travels as msg.obj. The FAIL, INIT_ERROR and FAIL_NUMBER cases cast it to String for
	 * showNotice.
	 */
	public void  sendMsg(Handler handler ,int nMsg, Object par){
		Message	msg = handler.obtainMessage();
		msg.what = nMsg;
		msg.obj = par;
		handler.sendMessage(msg);
	}
	/* 显示数据
	 * @param msg
		*/
	public void showMsg(String msg){
		AlertDialog.Builder bd=new AlertDialog.Builder(this);
		bd.setTitle("提示");
		bd.setIcon(R.drawable.ic_launcher);
		bd.setMessage(msg);
		bd.setPositiveButton("是", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		bd.setNegativeButton("否", null);
		bd.show();
	}
	/**
	 * 显示消息
	 * @param msg
	 */
	public void showNotice(String msg){
		AlertDialog.Builder bd=new AlertDialog.Builder(this);
		bd.setTitle("提示");
		bd.setIcon(R.drawable.ic_launcher);
		bd.setMessage(msg);
		bd.setNegativeButton("确定", null);
		bd.show();
	}
	/**
	 * 显示消息
	 * @param msg
	 */
	public void showDjqChoice(String msg){
		AlertDialog.Builder bd=new AlertDialog.Builder(this);
		bd.setTitle("提示");
		bd.setIcon(R.drawable.ic_launcher);
		bd.setMessage(msg);
		bd.setNegativeButton("二期待检区", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				loadjavascript( "javascript:setDjq('二期待检区')");
			}
		});
		bd.setNeutralButton("三期待检区", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				loadjavascript( "javascript:setDjq('三期待检区')");
				}
		});
		bd.setPositiveButton("取消", null);
		bd.show();
	}

	/**
	 * 显示消息
	 * @param msg
	 */
	public void showToast(String msg){
		android.widget.Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 语音合成出错
	 * @param utteranceId
	 */
	@Override
	public void onError(String utteranceId, SpeechError error) {
		
	}

	/**
	 * 语音播放结束
	 * @param utteranceId
	 */
	@Override
	public void onSpeechFinish(String utteranceId) {
		
	}

	/**
	 * 语音播放进度
	 * @param utteranceId
	 * @param progress
	 */
	@Override
	public void onSpeechProgressChanged(String utteranceId, int progress) {
		
	}

	/**
	 * 语音播放开始
	 * @param utteranceId
	 */
	@Override
	public void onSpeechStart(String utteranceId) {
		
	}

	@Override
	public void onSynthesizeDataArrived(String utteranceId, byte[] data,
			int progress, int length) {
		
	}
	/**
	 * 合成结束
	 * @param utteranceId
	 */
	@Override
	public void onSynthesizeFinish(String utteranceId) {
		
	}

	/**
	 * 合成开始
	 * @param utteranceId
	 */
	@Override
	public void onSynthesizeStart(String utteranceId) {
		
	}

	/**
	 * Returns false as soon as either check fails, and onCreate then finishes. Each dialog's
	 * button opens the matching system settings screen and finishes as well.
	 */
	private boolean initCheck() {

		if (!isConnect(NewMainsActivity.this)) {
			new AlertDialog.Builder(NewMainsActivity.this)
					.setTitle("网络错误")
					.setMessage("网络连接失败，请设置网络连接")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
													int which) {

									startActivity(new Intent(
											android.provider.Settings.ACTION_WIRELESS_SETTINGS));
									finish();
								}

							}).show();
			return false;
		}

		if (!isOpenGps(NewMainsActivity.this)) {

			new AlertDialog.Builder(NewMainsActivity.this)
					.setTitle("GPS未开启")
					.setMessage("GPS尚未开启，请打开GPS")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
													int which) {

									startActivity(new Intent(
											android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
									finish();
								}

							}).show();

			return false;
		}
		return true;
	}

	/* 检测网络状态
	 * @param context
		* @return */
	public static boolean isConnect(Context context) {
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			Toast.makeText(context, "检测网络畅通异常:"+e.getMessage(), Toast.LENGTH_LONG).show();
		}

		return false;
	}

	/**
	 * Checks only the GPS provider. Network-based location does not count as on.
	 */
	public static boolean isOpenGps(Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// 通过GPS卫星定位，定位级别可以精确到街（通过24颗卫星定位，在室外和空旷的地方定位准确、速度快）
		return locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

	}

	/**
	 * 通过导航编码获取最短路线的dcdm值
	 */
	public int getDcdmByDwbh() {
		Point dwbhPoint = null;
		if(currDwbh.equals("出口")){
			if (lon == 0.0) {
				String msg = "正在定位，请稍候再试！";
				speakMsg(msg);
				setDhxxText(msg);
				return 0;
			}
			dwbhPoint = new Point(lon, lat);
		}else{
		HashMap<String, String> temp = dwxxMap.get(currDwbh);
		if (temp != null) {
			dwbhPoint = new Point(Double.parseDouble(temp.get("vertex1_long")),
					Double.parseDouble(temp.get("vertex1_latitude")));
		}}
		if (dwbhPoint == null) {
			String msg = "当前垛位(" + currDwbh + ")不存在！";
			speakMsg(msg);
			setDhxxText(msg);
			return 0;
		}
		UcmapBusiness ucmapBusi = new UcmapBusiness();
		int dcdm = Integer.parseInt(ucmapBusi.getDcdm(dcxxMap, dwbhPoint));
		if (currDwbh.equals("出口") && dcdm == 0) {
			String msg = "您不在堆场内，无需进行出口导航！";
			speakMsg(msg);
			setDhxxText(msg);
			return dcdm;
		}
		if (dcdm == 0) {
			String msg = "当前垛位不属于任何堆场，无法导航！";
			speakMsg(msg);
			setDhxxText(msg);
			return dcdm;
		}
		return dcdm;
	}
	/**
	 * 通过导航编码获取最短路线的dcdm值
	 */
	public int getDcdmByEnd() {
		Point dwbhPoint = null;
		if(endType.equals("point") || endType.equals("mark")  ){
			if (lon == 0.0) {
				String msg = "正在定位，请稍候再试！";
				speakMsg(msg);
				setDhxxText(msg);
				return 0;
			}
			Double x = 0.0;
			Double y = 0.0;
			if(endType.equals("point")){
				// Map keys are strings. For example, endId 42 looks up "42".
				HashMap<String, String> LkxxMapB = LkxxMap.get( "" + endId+"");
				// SynchThread stores JSON null as the text "null", which is read here as
				// coordinate 0.
				x = Double.parseDouble(LkxxMapB.get("longitude").equals("null")? "0" : LkxxMapB.get("longitude") );
				y = Double.parseDouble(LkxxMapB.get("latitude").equals("null")? "0" : LkxxMapB.get("latitude") );
	
			}else{
				HashMap<String, String> MarkMapB = MarkMap.get( "" + endId+"");
				x = Double.parseDouble(MarkMapB.get("longitude").equals("null")? "0" : MarkMapB.get("longitude") );
				y = Double.parseDouble(MarkMapB.get("latitude").equals("null")? "0" : MarkMapB.get("latitude") );
			}
			dwbhPoint = new Point(x, y);
		}else{
		HashMap<String, String> temp = dwxxMap.get(endName);
		if (temp != null) {
			dwbhPoint = new Point(Double.parseDouble(temp.get("vertex1_long")),
					Double.parseDouble(temp.get("vertex1_latitude")));
		}}
		if (dwbhPoint == null) {
			
			String msg = "当前箱区(" + endName + ")不存在！";
			speakMsg(msg);
			setDhxxText(msg);
			
			
			return 0;
		}
		UcmapBusiness ucmapBusi = new UcmapBusiness();
		int dcdm = Integer.parseInt(ucmapBusi.getDcdm(dcxxMap, dwbhPoint));

		if (dcdm == 0) {
			String msg = "当前箱区不属于任何场区，无法导航！";
			speakMsg(msg);
			setDhxxText(msg);
			return dcdm;
		}
		return dcdm;
	}


	/**
	 * Remembers which prompts were spoken per segment, under key "first_second" with tags such as
	 * "c|", "e|", "a|", "b|" or a hundreds digit plus "|". reDesignLine replaces it, so a new
	 * route repeats its prompts.
	 */
	private  HashMap<String, String> tripMap;

	/**
	 * removeCallbacks first keeps at most one pending run. After 5000 ms the runnable posts
	 * SUCCESS_TEST once.
	 */
	private void autoNavi(){
		handler.removeCallbacks(runnable);
		handler.postDelayed(runnable, 5000);
	}

	/**
	 *  测试项目
	 */

	private void test(){
		speed =speed +1;
		Toast.makeText(NewMainsActivity.this, speed+"", Toast.LENGTH_SHORT).show();
		reDesignLine(0);
		changeLocation();
	}

	/**
	 * Description 出口导航
	 */
	private void changeDwbhSpinner() {
		dcdm =  Integer.parseInt(agentApp.getYhid());
		if (dcdm == 0) {
			return;
		}
		naviGoon();
	}
	private  Runnable runnable = new Runnable() {
		@Override
		public void run() {
			sendMsg(handler, SUCCESS_TEST, null);
		}
	};
	/**
	 * 开始导航
	 *
	 */
	private void naviGoon() {
		dqtitle .setVisibility(View.VISIBLE);
		//进入界面 状态一直为定位中 赋值区域两点见显示出来,当前定位
		showLoading();
		final String msg = "正在定位，请行驶至开阔地带";
		isNavi  =true;
		isMoveCenter =true;
		loadjavascript("javascript:changeNaviText(0)");

		designRes =false;
		setDhxxText(msg);
	}
	private void showLoading() {
		iv_map_pic.setVisibility(View.GONE);
		iv_loc_loading.setVisibility(View.VISIBLE);
		rocketAnimation.start();
	}

	/**
	 * 隐藏动画
	 */
	public void hideLoading() {
		iv_map_pic.setVisibility(View.VISIBLE);
		iv_loc_loading.setVisibility(View.GONE);
		rocketAnimation.stop();
		
	}

	/**
	 * Uses the synthesizer stored on the application in onCreate.
	 */
	private void speakMsg(String msg) {
		agentApp.getmSpeechSynthesizer().speak(msg);
	}

	public void setDhxxText(String msg) {
		dhxxTextView.setText(msg);
	}
	/**
	 * closeGPS runs first so the listener is never registered twice. On Android 6+ with both
	 * location permissions denied, it requests both under code 100 and returns. Holding either
	 * permission continues to registration.
	 */
	public void openGPS() {
		closeGPS();
		//进行6.0版本判断
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_COARSE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION
				}, 100);
				// GPS opens when the user grants the request (onRequestPermissionsResult).
				return;
			}
		}

		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		gpsProvider = lm.getProvider(LocationManager.GPS_PROVIDER);
		// Updates arrive on the looper of the calling thread, the main thread from onCreate and
		// onRequestPermissionsResult.
		lm.requestLocationUpdates(gpsProvider.getName(), minTime,
				minDistance, locationListener);
		isGPSOpened = true;
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		for (int result : grantResults) {
			if (requestCode == 100 && result == PackageManager.PERMISSION_GRANTED) {
				openGPS();
				return;
			}
		}
	}
	public void closeGPS() {
		if (isGPSOpened)
			lm.removeUpdates(locationListener);

		isGPSOpened = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dcxxMap.clear();
		dwxxMap.clear();
		LkxxMap.clear();
		LxxxMap.clear();
		QyfwMap.clear();
		DdyyMap.clear();
		closeGPS();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

	}

	/**
	 * Replans only while navigating with no accepted route (designRes false); any other call just
	 * clears draw. Outcomes: null message with isRight true accepts the route and resets prompt
	 * state; a message without "没有道路" ends navigation and speaks it; "没有道路" with isFirst 0 also
	 * ends it and opens a dialog. ghlxIndex above 9 (a two-point route) or isRight false takes the
	 * else branch and ends navigation.
	 */
	public void reDesignLine(int isFirst){

		if(isNavi && designRes==false){
			pointList =null;
			String message = getLineByEndPoint( endName,endType);
			if(ghlxIndex <=9 && isRight) {

				ghlxIndex =0;

				if (message != null  &&  message.indexOf("没有道路") ==-1) {
					finishNavi();
					speakMsg(message);
					setDhxxText(message);
					changeTurnPic(message);
					return ;
				}

				tripMap =new HashMap<String, String>();
				distanceMap =new HashMap<String, Integer>();
				pl1=0;
				pl2=0;
				if(isFirst ==0 && message !=null  &&  message.indexOf("没有道路") >-1){

					String msg ="没有可规划道路！";
					finishNavi();
					speakMsg(msg);
					setDhxxText(message);
					changeTurnPic(message);
					showNotice(msg+(message));


					return ;
				}
				// The off-route countdown restarts at reDesignTime, and designRes blocks
				// replanning until finishNavi, naviGoon or INITSUCCESS clears it.
				cxsj = reDesignTime;
				designRes =true;
				draw =true;


			}else{
				String msg ="没有可规划道路！";
				finishNavi();
				speakMsg(msg);
				setDhxxText(message);
				changeTurnPic(message);
				Toast.makeText(NewMainsActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		}else{
			draw =false;
		}
		

	}
	
	/**
	 * Indices of the on-route segment's endpoints, set by isInNaviRegion when the departure is
	 * below minRange.
	 */
	private int firstPoint ;
	private int secondPoint;

	/**
	 * Answering "否" replaces PointXhList with fixed ids for Utils.reInitAllRoutes and rebuilds
	 * routes on reInitThread. Answering "是" only records tsindex 2.
	 */
	private void popupWindow(){

		new SweetAlertDialog(this, 0)
				.setTitleText("提示")
				.setContentText("请确认所拉集装箱货物是否可以通过二三期通道？")
				.setCancelText("否!")
				.setConfirmText("是!")
				.showCancelButton(true)
				.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.cancel();
						PointXhList.clear();
						PointXhList.add(27);
						PointXhList.add(153);

						PointXhList.add(153);
						PointXhList.add(27);
						tsindex =1 ;

						new reInitThread().start();

					}
				})
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						tsindex =2 ;

						sDialog.cancel();

					}
				})
				.show();
	}

	/**
	 * Resets every navigation flag and the route, clears the page's lines around the current fix,
	 * and rebuilds route tables on InitThread. isInitEnd stays false until that finishes. It
	 * touches views, so it must run on the main thread.
	 */
	public void finishNavi() {
		PointXhList.clear();
		isNavi =false;
		draw =false;
		isMoveCenter =false;
		isRight =false;
		designRes  =false;
		pointList  =null;
		dqtitle .setVisibility(View.GONE);
		
		loadjavascript("javascript:changeNaviText(1)");
		loadjavascript("javascript:removeAllLine('"+lon+"','"+lat+"')");
		ghlxIndex =0;
		tsindex  = 0;
		new InitThread().start();

	}

	/**
	 * Matches one of four exact words. Any other text, such as "您已超速,限速30", hides the icon.
	 */
	public void changeTurnPic(String zwStr) {
		iv_map_pic.setVisibility(View.VISIBLE);
		if ("左转".equals(zwStr)) {
			iv_map_pic.setImageDrawable(getResources().getDrawable(
					R.drawable.nav_turn_left_s));
		} else if ("右转".equals(zwStr)) {
			iv_map_pic.setImageDrawable(getResources().getDrawable(
					R.drawable.nav_turn_right_s));
		} else if ("直行".equals(zwStr)) {
			iv_map_pic.setImageDrawable(getResources().getDrawable(
					R.drawable.nav_turn_front_s));
		} else if ("掉头".equals(zwStr)) {
			iv_map_pic.setImageDrawable(getResources().getDrawable(
					R.drawable.nav_turn_back_s));
		} else {
			iv_map_pic.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns null on success, after storing pointList, setting isRight and running
	 * isInNaviRegion. Otherwise it returns a message. "出口" plans an exit line. "point" and "mark"
	 * plan to an id. The else-if holds when endType is a suffix of "field", such as "field"
	 * itself, and rejects targets in a different non-zero yard from the vehicle.
	 */
	public String getLineByEndPoint(String endName, String endType) {
		List<MyPoint> lineList = null;
		Point gpsPointPO = new Point(lon, lat);
		try {
			if("出口".equals(endType)){
				lineList = Utils.getExitNaviLine(dcxxMap, LxxxMap, LkxxMap, gpsPointPO, dcdm, lineFxj);
			}
			if("point".equals(endType) || "mark".equals(endType)){
				lineList = Utils.getNaviLine(dcxxMap, dwxxMap, LxxxMap,
						LkxxMap,MarkMap, gpsPointPO, endName, endType,this.endId, dcdm, lineFxj, shallLength, isContaintLine(), gpsIndex);
			}else if("field".endsWith(endType)){
				dwbhPointPO = Utils.getPointByBwbh(dwxxMap, endName,gpsPointPO);
				UcmapBusiness ucmapBusi = new UcmapBusiness();
				int gpsDcdm = Integer.parseInt(ucmapBusi.getDcdm(dcxxMap, gpsPointPO));

				int dwbhDcdm = Integer.parseInt(ucmapBusi.getDcdm(dcxxMap, dwbhPointPO));
				if (gpsDcdm != dwbhDcdm && gpsDcdm != 0) {
					return "规划"+endName+"的线路失败";
				}
				lineList = Utils.getNaviLine(dcxxMap, dwxxMap, LxxxMap,
						LkxxMap,MarkMap, gpsPointPO, endName, endType,this.endId, dcdm, lineFxj, shallLength, isContaintLine(), gpsIndex);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(e.getMessage()!= null && e.getMessage().endsWith("!")){

				return "获取" + endName + "的线路异常：" + e.getMessage();
			}
			return  e.getMessage();
		}
		if(lineList ==null ){
			return "规划"+endName+"的线路失败";
		}else{


			// On the road network, fewer than two points means "没有道路". Off the network, shorter
			// lines are still accepted. In both cases, exactly two points sets ghlxIndex to 10.
			if (isContaintLine()) {
				if(lineList.size()<2){
					return "没有道路";
				}else if(lineList.size()==2){
					ghlxIndex=10;
				}
				isRight =true;
			}else{
				if(lineList.size()==2){
					ghlxIndex=10;
				}
				isRight =true;
			}

		}
		pointList =lineList;
		isInNaviRegion();
		return null;
	}

	/**
	 * 通知管理人员
	 */
	public void doSubmit(final String index) {
		_processBar = ProgressDialog.show(NewMainsActivity.this, "", "正在通知管理人员，请稍后...");
		_processBar.show();
		new Thread() {
			@Override
			public void run() {
				submitData(index);
			}
		}.start();
	}
	/**
	 * 执行通知
	 */
	private void submitData(String index){
		ConnectServer connectServer = new ConnectServer();
		try {
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("index",index));
			list.add(new BasicNameValuePair("cph", cph));
			list.add(new BasicNameValuePair("mddw", currDwbh));
			String url="http://"+server_ip+"/msgForAndroid.do?method=sendMddwMsg&mod="+Math.random()+"&yardid="+agentApp.getYhid();

			String body = connectServer.getContentPost(url, list);
			JSONObject jsonObject = new JSONObject(body);
			Boolean isTrue = jsonObject.getBoolean("isTrue");
			if(!isTrue){
				String errMsg = jsonObject.getString("errMsg");
				sendMsg(handler, FAIL_NUMBER, errMsg);
				return;
			}
			sendMsg(handler, SUCCESS_NUMBER, null);
		} catch (Exception e) {
			sendMsg(handler, FAIL_NUMBER, e.getMessage() );
		}

	}

	/** 定位监听 */
	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) { 

			}

		@Override
		public void onProviderEnabled(String provider) { 
			}

		@Override
		public void onProviderDisabled(String provider) {
			return;
		}

		@Override
		public void onLocationChanged(Location location) {

			lat = Double.parseDouble( df.format(location.getLatitude()));
			lon = Double.parseDouble(df.format(location.getLongitude()));
			speed = location.getSpeed() * 3.6f;
			// 跟随模式下移动地图中心
			if (lon > 0d && lat > 0d && isMoveCenter ) {
				loadjavascript("javascript:moveCenter('"
						+ String.valueOf(lon)+"','"
						+ String.valueOf(lat)+"','1"+"')");
			}
			agentApp.setLatitudeWGS(lat);
			agentApp.setLongitudeWGS(lon);
			agentApp.setSpeed(speed);
			speedMi=location.getSpeed();
			bear =location.getBearing();
			gpsIndex  = UcmapBusiness.getDireShow(bear);
			if(!isNavi){
				return ;
			}
			// A running animation means this is the first fix since naviGoon, so the loading view
			// gives way and planning is announced.
			if(rocketAnimation!=null &&rocketAnimation.isRunning()){
				hideLoading();
				String msg = "正在为您规划行驶路线";
				speakMsg(msg);
				setDhxxText(msg);
			}
			lineFxj = 0;
			reDesignLine(0);
			changeLocation() ;
		}

	};

	/**
	 * Runs only with navigation on and a route accepted. Outside the box from minLat to maxLon,
	 * only centring happens. Inside it come the speed check, on-route classification, the
	 * off-route countdown or the turn prompts, and finally redrawing.
	 */
	private void changeLocation() {
		if (isNavi && isRight) {

			// 是否移动中心
			if (isMoveCenter) {
				loadjavascript("javascript:moveCenter('"
						+ String.valueOf(lon)+"','"
						+ String.valueOf(lat)+"')");
			}
			isDrawMinDancePointLine =false;
			// 当前位置是否在维护的范围内
			if (lon > minLon && lon < maxLon && lat > minLat
					&& lat < maxLat) {
				// -1 means no limit applies here. The counter speaks on every tenth over-limit
				// update; at one fix per second that is about every 10 s while speeding.
				int limitSpeed = getLimitSpeed();
				agentApp.setOverSpeed(false);
				loadjavascript("javascript:setSpeed('"+(int)speed+"')");
				if(speed >limitSpeed &&limitSpeed!=-1){
					String msg = "您已超速,限速" +limitSpeed;
					agentApp.setOverSpeed(true);
					overSpeedCount++;
					if(overSpeedCount>=10){
						speakMsg(msg);
						setDhxxText(msg);
						changeTurnPic(msg);
						overSpeedCount=0;
					}
				}
				// Recomputes the nearest segment. The result is 1 on route (firstPoint/secondPoint
				// set), 0 off route (pl1/pl2 set) or -1 undecidable.
				int isIn = isInNaviRegion();
				if (isIn == 0) {
					
					isDrawMinDancePointLine =true;
					final String msg;
					msg = "偏离路线(偏离:"+(int)departureRange+"时间:"+cxsj+")";
					setDhxxText(msg);
					changeTurnPic(msg);
					// The countdown moves only while the departure exceeds reDesignRange. Between
					// minRange and reDesignRange the message shows without counting. With
					// reDesignTime 7, seven such updates reach 0 and routes are rebuilt.
					if (departureRange > reDesignRange) {
						cxsj--;
					}

					
					if (departureRange > reDesignRange&& cxsj == 0) {
						Point gpsPointPO = new Point(lon, lat);
						UcmapBusiness ucmapBusi = new UcmapBusiness();
						PointXhList.clear();
						new reInitThread().start();
						return;
					}

					setDhxxText(msg);
					changeTurnPic(msg);
				

				} else if (isIn == 1) {
					cxsj = reDesignTime;
					// Distance from the fix to the current segment's end. Values above 11 lose 10,
					// for example 45 becomes 35. It drives "请保持直行" when below 25.
					double distance =Utils.getDistance(new Point(new Double(df.format(lon)),new Double(df.format(lat))), pointList.get(secondPoint).getPoint());
					if(distance>11){
						distance=distance-10;
					}
					//提醒掉头
					int fxj = Utils.getFangxiangjiao(pointList.get(firstPoint).getPoint(), pointList.get(secondPoint).getPoint());
					if(gpsIndex >0  &&  fxj>0){
						int dt =Math.abs( gpsIndex-fxj);

						dtts ++;
						if(dt==4){
							String msg;
							msg  ="港区内请在前方路口调头！";
							setDhxxText(msg);
							changeTurnPic("掉头");
							
							if(draw){
								startDrawLine();
							}

							drawGPSPoint();
							if(dtts >6){
								dtts =0;
								speakMsg(msg);
							}
						}

					}
					if(gpsIndex >0  &&  fxj>0){
						int dt =Math.abs( gpsIndex-fxj);
						tts_count++;
						// Gate voice prompts are checked only on the tenth qualifying update, and
						// tts_count is reset after the loop or before a prompt ends navigation.
						if(tts_count ==10  &&  DdyyMap.size() >0){
							Iterator<String> ite = DdyyMap.keySet().iterator();
							while (ite.hasNext()) {
								HashMap<String, String> temp = DdyyMap.get(ite
										.next());
								int id = Integer.parseInt(temp.get("id"));
								if (nrtsMap.containsKey(id)) {
									long _time = nrtsMap.get(id);
									long cti = System.currentTimeMillis();
									// 86,400,000 ms is 24 hours, so each gate speaks at most once
									// a day. SynchThread seeds every id with 0, which makes the
									// first pass eligible.
									if (cti - _time < 86400000) {
										continue;
									}
									double bj = Double.parseDouble(temp.get("bj"));
									String tsnr = temp.get("nrts");
									String dxflag = temp.get("dxflag");
									int yyfxj = Integer.parseInt(temp.get("yyfxj"));
									double distanceYY = Utils.getDistance(new Point(lon, lat), new Point(new Double(df.format(Double.parseDouble(temp.get("jd")))),new Double(df.format(Double.parseDouble(temp.get("wd"))))));
									// Within bj of the gate, the heading must differ from yyfxj by
									// less than 2, or by exactly 7 (the wrap-around neighbour).
									// dxflag "1" then ends navigation.
									if (distanceYY < bj && (Math.abs(gpsIndex-yyfxj)<2 || Math.abs(gpsIndex-yyfxj)==7)) {
										nrtsMap.put(id, System.currentTimeMillis());
										speakMsg(tsnr);
										if("1".equals(dxflag)){
											tts_count = 0;
											finishNavi();
											Toast.makeText(NewMainsActivity.this, tsnr, Toast.LENGTH_SHORT).show();
											return ;
										}
										
									}
								}
							}
							tts_count = 0;
						}
					}

					// zwIndex is the index of the next turn from this point; -1 means no turn
					// remains. The last point then becomes the target with "到达终点".
					MyPoint currPoint = pointList.get(firstPoint);
					int zwindex =currPoint.getZwIndex();
					String zwStr = currPoint.getZwStr();
					if(zwindex==-1){
						zwindex =pointList.size()-1;
						zwStr ="到达终点";
					}
					isMoveCenter =true;

					// 到转向点的距离
					double distanceZw =Utils.getDistance(new Point(new Double(df.format(lon)),new Double(df.format(lat))), pointList.get(zwindex).getPoint());
					if(distanceZw>11){
				  		distanceZw=distanceZw-10;
					}
					// Announced distance = (raw distance − 10 when above 11) − 2 × speed in m/s,
					// never below 1. For example, raw 130 at 5 m/s becomes 120 − 10 = 110, giving
					// "前方110米后".
					double  sjDistance  =distanceZw-2*speedMi;
					if(sjDistance<=0){
						sjDistance =1;
					}
					String msg ="前方"+(int)sjDistance+"米后"+zwStr;
					String s="前方"+(int)sjDistance+"米后"+zwStr;
					changeTurnPic(zwStr);
					// Hundreds bucket of the turn distance. For example, 250 gives 2 and 95 gives
					// 0.
					int dh =(int) Math.floor(distanceZw/100.00d);
					
					// On the segment ending at the turn, each bucket is spoken once through its
					// tag. For example, 250 gives "前方200米后" (tag "2|"). Between 50 and 100 gives
					// "前方50米后" ("c|"), and below 40 gives just the turn word ("e|"). Below 50 on
					// the final segment, navigation ends.
					if(firstPoint+1 ==zwindex){
						if (dh==0){
							if(distanceZw > 50 &&distanceZw <  100){
								
								if (tripMap.containsKey(firstPoint+"_"+secondPoint)) {
									String trip = tripMap.get(firstPoint+"_"+secondPoint);
									if(trip.indexOf("c|")==-1){
										msg = "前方50米后"+zwStr;
										tripMap.put(firstPoint+"_"+secondPoint, trip+"c|");
										speakMsg(msg);
										setDhxxText(msg);
										changeTurnPic(zwStr);
									}
								}else{
									tripMap.put(firstPoint+"_"+secondPoint, "c|");
									msg = "前方50米后"+zwStr;
										speakMsg(msg);
										setDhxxText(msg);
										changeTurnPic(zwStr);
								}

							}
							if(distanceZw < 50 && secondPoint ==pointList.size()-1){
								
								finishNavi();
								msg ="到达终点附近本次导航结束";
								speakMsg(msg);
								setDhxxText(msg);
								changeTurnPic(msg);
								return;
							}
							if(distanceZw < 40){
								if (tripMap.containsKey(firstPoint+"_"+secondPoint)) {
									String trip = tripMap.get(firstPoint+"_"+secondPoint);
									if(trip.indexOf("e|")==-1){
										msg = ""+zwStr;
										tripMap.put(firstPoint+"_"+secondPoint, trip+"e|");
										speakMsg(msg);
										setDhxxText(msg);
										changeTurnPic(zwStr);
									}
								}else{
									tripMap.put(firstPoint+"_"+secondPoint, "e|");
									msg = ""+zwStr;
										speakMsg(msg);
										setDhxxText(msg);
										changeTurnPic(zwStr);
								}
							}
						}else{
							if (tripMap.containsKey(firstPoint+"_"+secondPoint)) {
								String trip = tripMap.get(firstPoint+"_"+secondPoint);
								if(trip.indexOf(dh+"|")==-1){
									msg="前方"+dh*100+"米后"+zwStr;
									s="前方"+dh*100+"米后"+zwStr;
									tripMap.put(firstPoint+"_"+secondPoint, trip+dh+"|");
									speakMsg(msg);
									setDhxxText(msg);
									changeTurnPic(zwStr);
								}
							}else{
								tripMap.put(firstPoint+"_"+secondPoint, dh+"|");
								msg="前方"+dh*100+"米后"+zwStr;
								s="前方"+dh*100+"米后"+zwStr;
									speakMsg(msg);
									setDhxxText(msg);
									changeTurnPic(zwStr);
							}

						}
					}else{
						
						if (tripMap.containsKey(firstPoint+"_"+secondPoint)) {
							
							String trip = tripMap.get(firstPoint+"_"+secondPoint);
							
							if(trip.indexOf("a|")==-1){
								
								if(sjDistance>100){
									
									msg="前方"+dh*100+"米后"+zwStr;
								}else if(sjDistance>50){
									
									msg = "前方50米后"+zwStr;
								}
								// trip += "a|" also updates the local copy, so a "b|" added later
								// in the same update keeps the "a|" tag.
								tripMap.put(firstPoint+"_"+secondPoint, trip+="a|");
									speakMsg(msg);
									setDhxxText(msg);
									changeTurnPic(zwStr);
							}

							if(distance <25  && trip.indexOf("b|")==-1){
								msg= "请保持直行";
								tripMap.put(firstPoint+"_"+secondPoint, trip+"b|");
									speakMsg(msg);
									setDhxxText(msg);
									changeTurnPic("直行");
							}


						}else{
							
							tripMap.put(firstPoint+"_"+secondPoint, "a|");
							
							if(sjDistance>100){
								
								msg="前方"+dh*100+"米后"+zwStr;
							}else if(sjDistance>50){
								
								msg = "前方50米后"+zwStr;
							}

								speakMsg(msg);
								setDhxxText(msg);
								changeTurnPic(zwStr);
						}

					}
				}
				// draw is true only on the update where reDesignLine accepted a route, so the full
				// line is sent just then; the marker moves on every update.
				if(draw){
				startDrawLine();
			}


			drawGPSPoint();}
		}



	}



	/**
	 * 判断当前点是否在导航路线范围内
	 * @return 1 在范围内，0 偏离路线，-1 无法判断
	 */
	public int isInNaviRegion( ) {
		departureRange =0.0;
		isDrawMinDancePointLine  =false;
		if(!isNavi){
			return -1;
		}
		int pointIndex = getMinTancePointInLine();
		if(pointIndex==-1){
			return -1;
		}
		if(pointList.size()==1){
			return -1;
		}
		if (departureRange < minRange){
			firstPoint =pointIndex;
			secondPoint =pointIndex+1;
			
			return 1;

		}else{
			isDrawMinDancePointLine  =true;
			pl1=pointIndex;
			pl2=pointIndex+1;
			
			return 0;
		}
	}
	/**
	 * 获取当前位置到线路各段之间的距离，返回距离最近的一段线路
	 * @return
	 */
	private int  getMinTancePointInLine()  {
		int pointIndex = -1;
		Point pt = new Point(lon, lat);
		double minDistance = -1;
		int size =pointList.size();
		for (int i = 0; i <size; i++) {
			Point tempPoint1  ;
			Point tempPoint2  ;

			if(i<size-1){
				tempPoint1  = pointList.get(i).getPoint();
				tempPoint2  = pointList.get(i+1).getPoint();
			}else{
				continue;
			}

			LineString ls = new LineString(2, null);
			ls.setPoint(0,tempPoint1);
			ls.setPoint(1,tempPoint2);
			IPoint p3 = Arithmetic.GetNearestPoint(pt.getX(), pt.getY(), ls);
			if(p3!=null){
				double distance = Arithmetic.getDistance(pt.getX(), pt.getY(),
						p3.getX(), p3.getY());
				if (i==0){
					minDistance = distance;
					pointIndex = i;
				}else{
					minDistance = Math.min(minDistance, distance);
					if (minDistance == distance) {
						pointIndex = i;
					}
				}
	
			}else{
				continue;
			}

		}

		departureRange = minDistance;
		return pointIndex;
	}

	/**
	 * 当前位置是否有限速信息（路线与路口）
	 * @return 限速值，无限速信息时为-1
	 */
	public int getLimitSpeed() {

		Point pt = new Point(lon, lat); 
		UcmapBusiness ucmapBusi = new UcmapBusiness();
		int dcdm = Integer.parseInt(ucmapBusi.getDcdm(dcxxMap, pt));
		if (dcdm == 0) {
			return -1;
		}
		int limitSpeed = -1;
		try {
			limitSpeed = Utils.getLimitSpeed(LxxxMap, LkxxMap, dcdm, pt,
					minRange);
		} catch (Exception e) {
			limitSpeed = -1;
		}
		return limitSpeed;
	}

	/**
	 * 判断当前位置是否在路线上
	 *
	 * @return
	 */
	public boolean isContaintLine(){

		Point pt = new Point(lon, lat); 
		UcmapBusiness ucmapBusi = new UcmapBusiness();
		int dcdm = Integer.parseInt(agentApp.getYhid());
		if (dcdm == 0) {
			return false;
		}
		boolean isSysLine = false;
		try {
			isSysLine = Utils.isContaintLine(LxxxMap, LkxxMap, dcdm, pt,
					minRange);
		} catch (Exception e) {
			isSysLine = false;
		}
		return isSysLine;
	}
	/**
	 * Confirming makes "出口" the target name and type, then posts SUCCESS_SFGB. naviGoon starts,
	 * and getLineByEndPoint takes the exit branch.
	 */
	protected void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确认已装车完毕并进行出口导航吗?");
		builder.setTitle("提示");
		builder.setPositiveButton("确认",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						currDwbh = "出口";
						endName = endType = currDwbh;
						sendMsg(handler, SUCCESS_SFGB, null);
					}
				});

		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * 再按一次退出程序
	 *
	 */
	private static Boolean isExit = false;
	/**
	 * Static, so the pending reset is shared by every instance of this activity.
	 */
	private static Timer tExit = null;
	/**
	 * Recreated on each accepted route and cleared nowhere else in this class.
	 */
	private HashMap<String, Integer> distanceMap;


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {		
				if (isExit == false) {
					isExit = true; // 准备退出
									
					if (tExit != null) {
						tExit.cancel(); // 如果任务调度，取消
					}
					tExit = new Timer();
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							isExit = false; // 取消退出
						}
					};					
					Toast.makeText(NewMainsActivity.this, "再按一次退出导航", Toast.LENGTH_SHORT).show();
					tExit.schedule(task, 2000); // 如果2秒没按返回键，取消退出										

			        } 
			       else {
					if (pointList != null) {
						pointList.clear();
					}
					if (dcxxMap != null) {
						dcxxMap.clear();
					}
					if (dwxxMap != null) {
						dwxxMap.clear();
					}

					if (LkxxMap != null) {
						LkxxMap.clear();
					}
					if (LxxxMap != null) {
						LxxxMap.clear();
					}
					if (QyfwMap != null) {
						QyfwMap.clear();
					}
					if (DdyyMap != null) {
						DdyyMap.clear();
					}
					if (tripMap != null) {
						tripMap.clear();
					}
					closeGPS();
					ExitApplication.getInstance().exit();
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);
				
			}
				return true;
			}
		return super.onKeyUp(keyCode, event);
	}

    /**
     * @Description 注册广播
     */
    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();

        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mMessageReceiver, filter);

    }

    /**
     * @Description 更新提箱通知状态
     */
    public void updateBillStatus() {
    	ConnectServer connectServer = new ConnectServer();
        String url = "http://" + agentApp.getServerip() + "/"
                + agentApp.getProjectname() + "/updateBillSendStatus?cph=" + agentApp.getCarnum()
                + "&mod=" + Math.random()+ "&yardid=" + agentApp.getYhid();
        try {
            String body = connectServer.getContent(url);
            JSONObject jsonObject = new JSONObject(body);
            Boolean isTrue = jsonObject.getBoolean("isTrue");
            if (isTrue) {
            }
        } catch (Exception e) {

        }
    }

    /**
     * @Description 查询未发送的单据
     */
    public void getUnSendBill() {
    	ConnectServer connectServer = new ConnectServer();
        String url = "http://" + agentApp.getServerip() + "/"
                + agentApp.getProjectname() + "/getUnSendBill?cph=" + agentApp.getCarnum()
                + "&mod=" + Math.random()+ "&yardid=" + agentApp.getYhid();
        try {
            String body = connectServer.getContent(url);
            JSONObject jsonObject = new JSONObject(body);
            Boolean isTrue = jsonObject.getBoolean("isTrue");
            if (isTrue) {
            }
        } catch (Exception e) {

        }
    }

    /**
     * @Description 发送设置别名消息
     */
    private void setAlias() {
        String alias = agentApp.getCarnum();
        handler.sendMessage(handler.obtainMessage(MSG_SET_ALIAS, alias));
    }

    /**
     * @Description 接收通知
     */
    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction()) || "com.wellazo.navigation.msg".equals(intent.getAction())) {
                    String messge =intent.getStringExtra(KEY_MESSAGE);
                    if (!"".equals(messge ) && messge  !=null  && messge.length()>4 && "#001".equals(messge.substring(0,4)) ) {
                        showMsg("您收到一张进闸小票是否查看");
                        new Thread() {
                            public void run() {
                                getBillNum();
                            };
                        }.start();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

	 /**
	  * Clears isNavi first so fixes arriving during the rebuild skip guidance. Junction ids come
	  * from the "id" field of each LkxxMap entry, and PointXhList is passed as extra input to
	  * Utils.reInitAllRoutes. The result returns as INITSUCCESS or INITFAIL.
	  */
	 class reInitThread extends Thread {
		 
		@Override
		public void run() {
			try {
				 isNavi  =false;	
				 List<Integer> pointIdList = new ArrayList<Integer>();
				 for (String key : LkxxMap.keySet()) {
					 pointIdList.add(Integer.parseInt(LkxxMap.get(key).get("id")));
				 }
				Utils.reInitAllRoutes( shallLength, pointIdList, LxxxMap, LkxxMap,PointXhList);
				
				sendMsg(handler, INITSUCCESS, null);
			} catch (Exception e) {
				sendMsg(handler, INITFAIL, e.getMessage());
			}
		}
	};
	
	 /**
	  * isInitEnd stays false until INITALLSUCCESS is handled. After INITALLFAIL it remains false,
	  * so beginNavi keeps returning early until a later build succeeds.
	  */
	 class InitThread extends Thread {
		 
			@Override
			public void run() {
				try {
					 isInitEnd =false;	
					
					initAllRoutes();
					
					sendMsg(handler, INITALLSUCCESS, null);
				} catch (Exception e) {
					sendMsg(handler, INITALLFAIL, e.getMessage());
				}
			}
		};
		
	 /**
	  * Fetches all yard data in one GET. Each array element becomes a String-to-String map under
	  * its key field, with every value turned into text (JSON null becomes "null"). A bad element
	  * is skipped by its own catch. A missing array or field throws and is reported as FAIL with a
	  * "test:" prefix.
	  */
	 class SynchThread extends Thread {

		@Override
		public void run() {
			ConnectServer connectServer = new ConnectServer();
			try {
				String url = "http://" + server_ip
						+ "/getAllForAndroid?&NowTime=" + NowTime
						+ "&cph=" + agentApp.getCarnum()
						+ "&yardid="+ agentApp.getYhid()
						+ "&mod=" + Math.random();
				String body = connectServer.getContent(url);
				JSONObject json = new JSONObject(body);
				Boolean isTrue = json.getBoolean("isTrue");
				if (isTrue) {
					JSONArray dcArray = json.getJSONArray("dcArray");
					JSONArray massArray = json.getJSONArray("massArray");
					JSONArray keypointArray = json.getJSONArray("keypointArray");
					JSONArray routeArray = json.getJSONArray("routeArray");
					JSONArray qyxxArray = json.getJSONArray("qyxxArray");
					JSONArray markArray = json.getJSONArray("markArray");
					JSONArray ddyytsArray = json.getJSONArray("ddyytsArray");
					JSONArray billArray = json.getJSONArray("billArray");

					for (int i = 0; i < dcArray.length(); i++) {
						try {
							JSONObject jsonObject = dcArray.getJSONObject(i);
							String hashMap_key = jsonObject.get("id")
									.toString();
							HashMap<String, String> hashMap_dc = new HashMap<String, String>();
							Iterator ite = jsonObject.keys();
							while (ite.hasNext()) {
								String hashMap_key_temp = ite.next().toString();
								String hashMap_value_temp = jsonObject.get(
										hashMap_key_temp).toString();
								hashMap_dc.put(hashMap_key_temp,
										hashMap_value_temp);
							}
							dcxxMap.put(hashMap_key, hashMap_dc);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Narrows the guidance box to the logged-in yard's extent when Utils finds
					// one.
					HashMap<String, Double> m = Utils.getDcxxRange(dcxxMap, agentApp.getYhid());
					if(m.size()>0){
						minLat = m.get("minLat");
						maxLat = m.get("maxLat");
						minLon = m.get("minLon");
						maxLon = m.get("maxLon");
						
					}
					
					for (int i = 0; i < massArray.length(); i++) {
						try {
							JSONObject jsonObject = massArray.getJSONObject(i);
							String hashMap_key = jsonObject.get("mass_num")
									.toString();
							HashMap<String, String> hashMap_dw = new HashMap<String, String>();
							Iterator ite = jsonObject.keys();
							while (ite.hasNext()) {
								String hashMap_key_temp = ite.next().toString();
								String hashMap_value_temp = jsonObject.get(
										hashMap_key_temp).toString();
								hashMap_dw.put(hashMap_key_temp,
										hashMap_value_temp);
							}
							dwxxMap.put(hashMap_key, hashMap_dw);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					for (int i = 0; i < keypointArray.length(); i++) {
						try {
							JSONObject jsonObject = keypointArray
									.getJSONObject(i);
							String hashMap_key = jsonObject.get("id")
									.toString();
							// shallLength is taken from the id of the first keypoint, then passed
							// to every Utils route call.
							if (i == 0) {
								shallLength = Integer.parseInt(hashMap_key);
							}
							HashMap<String, String> hashMap_lk = new HashMap<String, String>();
							Iterator ite = jsonObject.keys();
							while (ite.hasNext()) {
								String hashMap_key_temp = ite.next().toString();
								String hashMap_value_temp = jsonObject.get(
										hashMap_key_temp).toString();
								hashMap_lk.put(hashMap_key_temp,
										hashMap_value_temp);
							}
							LkxxMap.put(hashMap_key, hashMap_lk);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					for (int i = 0; i < routeArray.length(); i++) {
						try {
							JSONObject jsonObject = routeArray.getJSONObject(i);
							String hashMap_key = jsonObject.get("id")
									.toString();
							HashMap<String, String> hashMap_lx = new HashMap<String, String>();
							Iterator ite = jsonObject.keys();
							while (ite.hasNext()) {
								String hashMap_key_temp = ite.next().toString();
								String hashMap_value_temp = jsonObject.get( hashMap_key_temp)
										.toString();
								hashMap_lx.put(hashMap_key_temp,
										hashMap_value_temp);
							}
							LxxxMap.put(hashMap_key, hashMap_lx);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					for (int i  = 0 ; i < qyxxArray.length(); i++) {
						try {
							JSONObject jsonObject = qyxxArray.getJSONObject(i);
							// Keyed by area type, so later entries of the same type replace
							// earlier ones.
							String hashMap_key = jsonObject.get("qylx")
									.toString();
							HashMap<String, String> hashMap_qy = new HashMap<String, String>();
							Iterator ite = jsonObject.keys();
							while (ite.hasNext()) {
								String hashMap_key_temp = ite.next().toString();
								String hashMap_value_temp = jsonObject.get(
										hashMap_key_temp).toString();
								hashMap_qy.put(hashMap_key_temp,
										hashMap_value_temp);
							}
							QyfwMap.put(hashMap_key, hashMap_qy);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					for (int i  = 0 ; i < markArray.length(); i++) {
						try {
							JSONObject jsonObject = markArray.getJSONObject(i);
							String hashMap_key = jsonObject.get("markid").toString();
							HashMap<String, String> hashMap_mark = new HashMap<String, String>();
							Iterator ite = jsonObject.keys();
							while (ite.hasNext()) {
								String hashMap_key_temp = ite.next().toString();
								String hashMap_value_temp = jsonObject.get(hashMap_key_temp).toString();
								hashMap_mark.put(hashMap_key_temp,
										hashMap_value_temp);
							}
							MarkMap.put(hashMap_key, hashMap_mark);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					for (int i = 0; i < ddyytsArray.length(); i++) {
						try {
							JSONObject jsonObject = ddyytsArray
									.getJSONObject(i);
							String hashMap_key = jsonObject.get("id")
									.toString();
							HashMap<String, String> hashMap_yy = new HashMap<String, String>();
							Iterator ite = jsonObject.keys();
							while (ite.hasNext()) {
								String hashMap_key_temp = ite.next().toString();
								String hashMap_value_temp = jsonObject.get(
										hashMap_key_temp).toString();
								hashMap_yy.put(hashMap_key_temp,
										hashMap_value_temp);
							}
							DdyyMap.put(hashMap_key, hashMap_yy);
							// Seeds the 24-hour timer with 0. Only ids seeded here are checked by
							// the gate prompt loop.
							nrtsMap.put(Integer.parseInt(hashMap_key), 0L);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					for (int i = 0; i < billArray.length(); i++) {
						try {
							JSONObject jsonObject = billArray
									.getJSONObject(i);
							String billType=jsonObject.get("billtype").toString();
							String position=jsonObject.get("position").toString();
							if(!(billType.contains("提箱")||billType.contains("收箱"))){
								continue;
							}
							// This is true only for a non-empty position. A position shorter than
							// three characters is kept whole.
							if(!"".endsWith(position)){
								// For example, position "A1234" gives "A12".
								naviPosition=position.substring(0,Math.min(3,position.length()));
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// A value of 0 keeps the current setting. A non-numeric value throws, failing
					// the whole sync, and the maps stay filled while SUCCESS is never posted.
					if( Integer.parseInt(json.getString("limitSpeed"))!=0){
						limitSpeed= Integer.parseInt(json.getString("limitSpeed"));
					}
					if( Integer.parseInt(json.getString("minRange"))!=0){
						minRange= Integer.parseInt(json.getString("minRange"));
					}
					if( Integer.parseInt(json.getString("reDesignRange"))!=0){
						reDesignRange= Integer.parseInt(json.getString("reDesignRange"));
					}
					if( Integer.parseInt(json.getString("reDesignTime"))!=0){
						reDesignTime= Integer.parseInt(json.getString("reDesignTime"));
					}
					if( Integer.parseInt(json.getString("returnInterval"))!=0){
						agentApp.setReturnInterval(Integer.parseInt(json.getString("returnInterval")));
					}
					agentApp.setMaxNum(Integer.parseInt(json.getString("maxNum")));
					// Posted only after every map is filled, because the SUCCESS case starts
					// InitThread, which reads LkxxMap and LxxxMap.
					sendMsg(handler, SUCCESS, null);
				} else {
					String errMsg = json.getString("errMsg");
					sendMsg(handler, FAIL, errMsg);
				}

			} catch (Exception e) {
				sendMsg(handler, FAIL, "test:"+e.getMessage());
			}

		}

	};

	/**
	 * Runs on InitThread. Every LkxxMap entry must have a numeric "id".
	 */
	private void initAllRoutes() {
		List<Integer> pointIdList = new ArrayList<Integer>();
		for (String key : LkxxMap.keySet()) {
			pointIdList.add(Integer  .parseInt(LkxxMap.get(key).get("id")));
		}
		Utils.initAllRoutes( shallLength, pointIdList, LxxxMap, LkxxMap);
	}
	@Override
	protected void onPause() {
		if(!isNewActivity && isNavi){
			speakMsg("箱区导航应用将持续为您导航，请注意收听语音指示");
		}
		unregisterReceiver(mMessageReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver also takes the app's message broadcast while the screen is in front (unregistered in onPause).
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.wellazo.navigation.msg");
		registerReceiver(mMessageReceiver, filter);
		isForeground = true;
		isNewActivity = false;
	}
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Bridge exposed to the page as "contact". Methods that change navigation state post to the
	 * handler through sendMsg, and map updates go through loadjavascript.
	 */
	private class Contact {
		@JavascriptInterface
		public void toast(String text) {
			Toast.makeText(NewMainsActivity.this, text, Toast.LENGTH_LONG).show();
		}
		@JavascriptInterface
		public void goHelp() {
			Intent intent = new Intent();
			intent.setClass(NewMainsActivity.this, HelpActivity.class);
			startActivity(intent);

		}
		@JavascriptInterface
		public void getMzsm() {
			Intent intent = new Intent();
			intent.setClass(NewMainsActivity.this, StatementActivity.class);
			startActivity(intent);

		}
		/**
		 * 更新提箱列表
		 *
		 */
		@JavascriptInterface
		public void refMylist() {
			new Thread() {
				public void run() {
					getUnSendBill();
				};
			}.start();
		}


		@JavascriptInterface
		public void SpeakMsg(String msg){		
			agentApp.getmSpeechSynthesizer().speak(msg);
		}
		/**
		 * 退出程序
		 *
		 */
		@JavascriptInterface
		public void exit() {
			finish();
		}

		@JavascriptInterface
		public void naviExit() {
			sendMsg(handler, SUCCESS_SFZC, "确认已装车完毕？");
		}

		@JavascriptInterface
		public void restartNavi(String dwxx) {
			
			currDwbh =dwxx;
			endName = currDwbh;
			endType = "field";
			sendMsg(handler, SUCCESS_SFGB, null);
		}

		@JavascriptInterface
		public void changeDwxx() {
			// Sends car number, current target, server and map settings back to the page's
			// changeDwxx.
			loadjavascript(
					"javascript:changeDwxx('"
							+ cph
							+ "','"
							+ currDwbh
							+ "','"
							+ server_ip
							+ "','"
							+ mapip
							+ "','"
							+ gqdm

							+ "');");
		}

		@JavascriptInterface
		public void getMapIpAndQqdm() {
		}

		/**
		 * 开始导航
		 *
		 * @param endNameOff  终点名称
		 * @param endTypeOff  终点类型（可带“,id”）
		 * @param endAllName  终点全称
		 *
		 */
		@JavascriptInterface
		public void beginNavi(String endNameOff,String endTypeOff,String endAllName) {
			if(isInitEnd==false){
				return;
			}
			endName=endNameOff;
			endType =endTypeOff;
			naviCw =endAllName;
			String[] endTypeArray=endType.split(",");
			endType=endTypeArray[0];
			if(endTypeArray.length>1){
				endId=Integer.parseInt(endTypeArray[1]);
			}
			sendMsg(handler, SUCCESS_SFGB, null);

		}

		/**
		 * 开始规划线路
		 * @param endName  卸点部位名称或者其他type
		 * @param endType  终点type
		 *  @param  qdlonStr 问题起点经度
		 *  @param  qdlatStr               问题起点纬度
		 *
		 *
		 */
		@JavascriptInterface
		public void beginRoutes(String endName,String endType,String qdlonStr,String qdlatStr) {
			String endTypeQ=null;
			int endId1=-1;

			String[] endTypeArray=endType.split(",");
			endTypeQ=endTypeArray[0];
			if(endTypeArray.length>1){
				endId1=Integer.parseInt(endTypeArray[1]);
			}

			getLine( endName,endTypeQ,Double.parseDouble(qdlonStr),Double.parseDouble(qdlatStr),endId1);
			new InitThread().start();
		}

		/**
		 * 结束导航
		 */
		@JavascriptInterface
		public void finishNavi() {
			naviCw ="";
			sendMsg(handler, SUCCESS_QXDH, null);
		}

		/**
		 * 回到中心点
		 */
		@JavascriptInterface
		public void moveCenter() {
			if (lon > 0d && lat > 0d) {
				loadjavascript("javascript:moveCenter('"
						+ String.valueOf(lon)+"','"
						+ String.valueOf(lat)+"')");
				isMoveCenter =true;
			} else {
				Toast.makeText(NewMainsActivity.this, "未获取到当前位置信息！", Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * 取消跟随中心点
		 */
		@JavascriptInterface
		public void changeCenterPara() {
			isMoveCenter =false;
		}
	}
	/**
	 * Page-completion counter read by onProgressChanged.
	 */
	int index = 0;

	private class ViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

	public static boolean isForeground = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 10000:
				if(resultCode == RESULT_OK){
					String carnum = data.getStringExtra("carNum");
					if (!carNum.equals(carnum)) {
						carNum = carnum;
						loadjavascript("javascript:clearText();");
					}
				}
				if (resultCode == 2) {
					String cw = data.getStringExtra("cw");
					if (cw != null && cw.length() > 0) {
						naviCw=cw;
						if(isNavi){
							finishNavi();
							Toast.makeText(NewMainsActivity.this,"正在初始化数据，请稍等2秒钟",Toast.LENGTH_LONG).show();
							new Thread() {
								public void run() {
									try {
										sleep(2000);
										loadjavascript("javascript:setDjq('" + jsString(cw) + "')");
									} catch (Exception e) {
									}
								};
							}.start();
						}else{
							loadjavascript("javascript:setDjq('" + jsString(cw) + "')");
						}
					}
				}
				break;
			case REQUEST_ORDER:
				if (resultCode == RESULT_OK) {
					String cw = data.getStringExtra("cw");
					if (cw != null && cw.length() > 0) {
						naviCw=cw;
						if(isNavi){
							finishNavi();
							Toast.makeText(NewMainsActivity.this,"正在初始化数据，请稍等2秒钟",Toast.LENGTH_LONG).show();
							new Thread() {
								public void run() {
									try {
										sleep(2000);
										loadjavascript("javascript:setDjq('" + jsString(cw) + "')");
									} catch (Exception e) {
									}
								};
							}.start();
						}else{
							loadjavascript("javascript:setDjq('" + jsString(cw) + "')");
						}
					}
				}
				default:
					break;
		}
	}
}
