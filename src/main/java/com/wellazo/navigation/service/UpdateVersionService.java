/*
 * Checks a server for a newer build of the app and, on request, downloads the package and hands it
 * to the system installer. checkUpdate reads the version file on a background thread through
 * isUpdate and parseXml, then posts a message code to the handler, which shows a toast or the
 * update dialog on the thread that built this object. Accepting the dialog opens a progress dialog
 * and starts downloadApk on another thread, which reports progress and completion through the same
 * handler; installAPK then launches the installer and ends the process. The map parsed by isUpdate
 * must exist before the download, since it supplies the file's URL and name.
 */
package com.wellazo.navigation.service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class UpdateVersionService {

	private Context context;

	/**
	 * 下载中
	 */
	private static final int DOWN = 1;
	/**
	 * 下载结束
	 */
	private static final int DOWN_FINISH = 0;
	/**
	 * 
	 * 弹出信息
	 */
	private static final int SHOWMSG = 2;
	/**
	 * 
	 * 更新版本
	 */
	private static final int SHOWDIALOG = 3;

	/**
	 * 
	 * 错误信息
	 */
	private static final int SHOWERRMSG = 4;

	/**
	 * Last error text, set by worker threads just before SHOWERRMSG is posted and then shown by
	 * the handler.
	 */
	private String errMsg;

	/**
	 * Joined directly to relative paths with no separator, so it must end with a slash for
	 * version/versioninfo.xml and the download path to land under it.
	 */
	private String serverip;
	/**
	 * 下载进度
	 */
	private int progress;

	/**
	 * 是否取消更新
	 */
	private boolean cancelUpdate = false;

	private ProgressBar progressBar;
	private TextView progressText;

	/**
	 * 下载进度对话框
	 */
	private Dialog downLoadDialog;
	/**
	 * 下载文件保存路径
	 */
	private String fileSavePath;

	/**
	 * Content view placed in the download dialog by showDownloadDialog.
	 */
	private View v;

	/**
	 * Tags from the server's version file under the keys versionCode, fileName and loadUrl; filled
	 * by isUpdate and read by downloadApk and getApkFile.
	 */
	private HashMap<String, String> hashMap;

	public UpdateVersionService(View v, ProgressBar progressBar,
			TextView progressText, Context context, String serverip) {

		this.v = v;
		this.progressBar = progressBar;
		this.progressText = progressText;
		this.context = context;
		this.serverip = serverip;

	}

	/**
	 * 发送消息
	 * 
	 * @param nMsg
	 *            - 消息标识。
	 */
	public void sendMsg(Handler handler, int nMsg) {
		Message msg = handler.obtainMessage();
		msg.what = nMsg;
		handler.sendMessage(msg);
	}

	/**
	 * 根据标识异步执行下一步
	 */
	final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Message codes arrive from background threads, and the UI work below runs here
			// because this handler belongs to the thread that created the object.
			switch (msg.what) {
			case DOWN_FINISH:// 下载完毕
				installAPK();
				break;
			case DOWN:// 下载中
				// progress is written by the download thread just before DOWN is posted.
				progressBar.setProgress(progress);
				progressText.setText(progress + "%");
				break;
			case SHOWMSG:// 弹出信息
				Toast toast = Toast.makeText(context, "当前已是最新版本！",
						Toast.LENGTH_SHORT);
				toast.show();
				break;
			case SHOWDIALOG:
				showUpdateVersionDialog();
				break;
			case SHOWERRMSG:
				Toast errToast = Toast.makeText(context, errMsg,
						Toast.LENGTH_LONG);
				errToast.show();
				break;
			}
		}
	};

	/**
	 * 检测软件更新
	 */
	public void checkUpdate(final boolean isFirst) {
		new Thread() {
			public void run() {
				try {
					// Any failure in the check, including a network error, ends in the catch
					// below, which shows the message as a long toast.
					boolean boo = isUpdate(serverip);
					if (boo) {
						sendMsg(handler, SHOWDIALOG);
					} else if (isFirst) { // 如果是第一次运行不提示。。

					} else {
						// When no newer version exists, the latest-version toast is shown only if
						// isFirst is false.
						sendMsg(handler, SHOWMSG);
					}
				} catch (Exception ex) {
					errMsg = ex.getMessage(); // 异常信息
					sendMsg(handler, SHOWERRMSG);
				}
			};
		}.start();

	}

	/**
	 * 检查软件是否有更新版本
	 * 
	 * @return
	 * @throws Exception
	 */

	public boolean isUpdate(String serverip) throws Exception {
		// 获取当前软件版本
		int versionCode = getVersionCode(context);
		try {
			// 把version.xml放到网络上，然后获取文件信息
			// 版本判断
			URL url = new URL(serverip + "version/versioninfo.xml");
			// 获取文件流
			InputStream is = url.openStream();

			// 使用Pull方式解析XML文件
			hashMap = parseXml(is);
			if (hashMap != null) {
				// A version file without a version tag gives null here, which fails to parse and
				// is rethrown below. Example: a server code of 12 against an installed 11 returns
				// true, and equal codes return false.
				int serviceCode = Integer.valueOf(hashMap.get("versionCode"));
				if (serviceCode > versionCode) {
					return true;
				}
			}
		} catch (Exception e) {
			// Every failure, including the parse error above, is rethrown as a plain Exception
			// with a prefix before the original message.
			throw new Exception("获取服务器版本异常:" + e.getMessage());
		}

		return false;
	}

	/**
	 * 获取软件版本号
	 * 
	 * @return
	 */
	public int getVersionCode(Context context) throws Exception {
		int versionCode = 0;
		try {
			// 获取软件版本号，对应AndroidManifest.xml下android:versionCode
			versionCode = this.context.getPackageManager().getPackageInfo(
					"com.wellazo.navigation.activity", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Wraps the missing-package error so that callers only handle Exception.
			throw new Exception(e.getMessage());
		}
		return versionCode;
	}

	/**
	 * 获取当前版本名称
	 * 
	 * @return
	 */
	public String getVersionName() throws Exception {
		String versionName = "";
		try {
			// 获取软件版本名称，对应AndroidManifest.xml下android:versionName
			versionName = context.getPackageManager().getPackageInfo(
					"com.wellazo.navigation.activity", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		}

		return versionName;
	}

	/**
	 * 显示版本更新通知对话框
	 */
	private void showUpdateVersionDialog() {
		// 构造对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("软件更新");
		builder.setMessage("检测到新版本,是否下载更新");
		// 更新
		builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// 显示下载对话框
				showDownloadDialog();
			}
		});
		Dialog noticeDialog = builder.create();
		noticeDialog.show();
	}

	/**
	 * 显示软件下载的对话框。
	 */

	protected void showDownloadDialog() {
		// 构造软件下载对话。
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("正在更新");
		// 给下载对话框增加进度条
		builder.setView(v);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The download loop checks this flag after each written chunk and stops once it is
				// set.
				cancelUpdate = true;
			}
		});
		downLoadDialog = builder.create();
		downLoadDialog.show();

		// 下载文件
		// 运行线程
		new Thread() {
			public void run() {
				downloadApk();
			}
		}.start();
	}

	/**
	 * 下载APK文件到本地。
	 */
	private void downloadApk() {
		URL url;
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			// 判断SD是否可用
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				String sdpath = Environment.getExternalStorageDirectory() + "/";
				// The package is saved in the download folder of external storage; if storage is
				// not mounted, the dialog is just closed with no message.
				fileSavePath = sdpath + "download";
				// loadUrl from the version file is taken as relative to serverip.
				url = new URL(serverip + hashMap.get("loadUrl"));

				conn = (HttpURLConnection) url
						.openConnection();
				conn.setReadTimeout(5000);
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Charser", "GBK,utf-8;q=0.7,*;q=0.3");

				// 获取文件大小
				int length = conn.getContentLength();
				// 创建输入流
				is = conn.getInputStream();

				File file = new File(fileSavePath);
				if (!file.exists()) {
					file.mkdir();
				}
				File apkFile = getApkFile(fileSavePath);
				fos = new FileOutputStream(apkFile);
				int count = 0;
				byte[] buf = new byte[1024];
				// 写入到文件中
				do {
					int numread = is.read(buf);
					// read returns -1 at end of stream, and Math.max keeps that from lowering the
					// byte count. The next line turns it into a percent of Content-Length, e.g.
					// 512000 of 1024000 bytes gives 50.
					count += Math.max(numread, 0);
					// 计算进度条位置
					progress = (int) (((float) count / length) * 100);
					// 更新进度
					sendMsg(handler, DOWN);
					// A read of zero or fewer bytes is taken as the end: the dialog closes and
					// DOWN_FINISH triggers installation.
					if (numread <= 0) {
						// 下载完成
						downLoadDialog.dismiss();
						sendMsg(handler, DOWN_FINISH);
						break;
					}
					// 写入文件
					fos.write(buf, 0, numread);
				} while (!cancelUpdate);// 点击取消就停止下载.
				fos.close();
				is.close();
			} else {
				downLoadDialog.dismiss();
			}
		} catch (Exception e) {
			// Any error closes the dialog and shows its message through the handler.
			downLoadDialog.dismiss();
			errMsg = e.getMessage(); // 异常信息
			sendMsg(handler, SHOWERRMSG);
		} finally {
			// 异常时也关闭文件、输入流和连接
			try {
				// Runs on every path; errors from close are swallowed so that the connection is
				// still disconnected.
				if (fos != null) fos.close();
			} catch (IOException e) {
			}
			try {
				if (is != null) is.close();
			} catch (IOException e) {
			}
			if (conn != null) conn.disconnect();
		}
	}

	/**
	 * 安装apk
	 */
	private void installAPK() {
		File apkfile;
		try {
			apkfile = getApkFile(fileSavePath);
		} catch (IOException e) {
			// If the saved name is rejected or the file is missing, installation does nothing and
			// shows no message.
			return;
		}
		if (!apkfile.exists()) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets the install screen start from a context that may not be an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The installer gets a file URI for the package together with the package-archive MIME
		// type.
		intent.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
		// 启动安装后结束当前进程
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * 获取下载目录中的apk文件
	 */
	private File getApkFile(String dir) throws IOException {
		// Both paths are made canonical so that .. and extra separators are resolved before
		// comparing. A name such as ../x resolves outside the folder and a name such as a/b
		// resolves into a subfolder, and both are rejected because their parent is not the
		// download folder.
		File base = new File(dir).getCanonicalFile();
		File apk = new File(base, hashMap.get("fileName") + ".apk")
				.getCanonicalFile();
		if (!base.equals(apk.getParentFile())) {
			throw new IOException("无效的文件名");
		}
		return apk;
	}

	/** 解析xml */
	@SuppressWarnings("null")
	public HashMap<String, String> parseXml(InputStream inputStream)
			throws Exception {
		HashMap<String, String> hashMap = null;
		XmlPullParser pullParser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
		pullParser.setInput(inputStream, "UTF-8"); // 设置输入流 并指明编码方式
		int event = pullParser.getEventType(); // 产生第一个事件
		// The parser starts at START_DOCUMENT, so the map exists before any tag is read; it stays
		// empty if no known tag occurs.
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_DOCUMENT: // 判断当前事件是否是文档开始事件
				hashMap = new HashMap<String, String>();
				break;
			case XmlPullParser.START_TAG: // 判断当前事件是否是标签元素开始事件
				boolean flag = true;
				String name = pullParser.getName(); // 获取标签元素的名称
				// Tags match regardless of case and their text is trimmed; a later tag with the
				// same name overwrites an earlier one, and other tags are skipped. Example:
				// <version>12</version> stores versionCode as "12".
				if (("version".equalsIgnoreCase(name)) && flag) { // 判断开始标签元素是否是version
					hashMap.put("versionCode", pullParser.nextText().trim()); // 得到version标签结束之前的文本内容

				} else if ("name".equalsIgnoreCase(name) && flag) { // 判断开始标签元素是否是name
					hashMap.put("fileName", pullParser.nextText().trim()); // 得到name标签结束之前的文本内容

				} else if ("url".equalsIgnoreCase(name) && flag) { // 判断开始标签元素是否是url
					hashMap.put("loadUrl", pullParser.nextText().trim()); // 得到url标签结束之前的文本内容

				}
				break;
			}
			event = pullParser.next(); // 进入下一个元素并触发相应事件
		}

		return hashMap;
	}

}
