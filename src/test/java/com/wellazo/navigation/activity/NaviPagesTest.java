package com.wellazo.navigation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.wellazo.navigation.Host;

import org.junit.Test;

/** The help and statement pages, the car's bills and the notice to the staff. */
public class NaviPagesTest extends NaviCase {

	/** goHelp and getMzsm open screens that load the server's pages; their back control closes them. */
	@Test
	public void helpAndStatementLoadTheServersPagesAndClose() throws Exception {
		start("1");
		String server = "http:127.0.0.1:" + host.server.getPort() + "/DHGL/version/";
		host.contact("goHelp");
		assertTrue(host.top() instanceof HelpActivity);
		assertEquals(server + "help.html", Host.loaded.get(Host.loaded.size() - 2));
		// the server's page reads no local file
		android.webkit.WebSettings settings = ((android.webkit.WebView) ((com.tencent.smtt.sdk.WebView) host.top().findViewById(R.id.web_test)).getView()).getSettings();
		assertFalse(settings.getAllowFileAccess() || settings.getAllowFileAccessFromFileURLs());
		host.tap("title_back");
		saw(look(), "page  close HelpActivity");
		assertEquals(main, host.top());
		host.contact("getMzsm");
		assertTrue(host.top() instanceof StatementActivity);
		assertEquals(server + "statement.html", Host.loaded.get(Host.loaded.size() - 2));
		host.tap("title_back");
		saw(look(), "page  close StatementActivity");
		assertEquals(main, host.top());
	}

	/** refMylist fetches the car's unsent bills; updateBillStatus (no caller in the app) marks them sent. */
	@Test
	public void unsentBillsAreFetchedAndMarkedSent() throws Exception {
		start("1");
		host.contact("refMylist");
		host.idle(500);
		String seen = look();
		assertTrue(seen, seen.contains("\nserver /DHGL/getUnSendBill {cph=鲁A12345, "));
		assertTrue(seen, seen.contains("\"billArray\":[{\"billId\":\"TX0001\"") && seen.contains("{\"billId\":\"SX0002\""));
		main.updateBillStatus();
		assertTrue(look().contains("\nserver /DHGL/updateBillSendStatus {cph=鲁A12345, "));
		host.contact("refMylist");
		host.idle(500);
		seen = look();
		assertTrue(seen, seen.contains("-> {\"isTrue\":true,\"errMsg\":\"\",\"billArray\":[]}"));
	}

	/** doSubmit (no caller in the app) sends the notice and dismisses its progress dialog; it and changeDwxx name the settings' car. */
	@Test
	public void doSubmitSendsTheNotice() throws Exception {
		start("1", "鲁B54321");
		host.contact("changeDwxx");
		assertTrue(look().contains("\npage  javascript:changeDwxx('鲁B54321','Q2','127.0.0.1:"));
		main.doSubmit("1");
		assertTrue(main._processBar.isShowing());
		host.idle(500);
		assertFalse(main._processBar.isShowing());
		String seen = look();
		saw(seen, "dialog 正在通知管理人员，请稍后...");
		assertTrue(seen, seen.contains("\nserver /DHGL/msgForAndroid.do {method=sendMddwMsg, ") && seen.contains("index=1, cph=鲁B54321, mddw=Q2} -> {\"isTrue\":true"));
	}

	/** A push message starting with #001 (a gate bill) asks to be shown; any other shows nothing. */
	@Test
	public void aGateBillPushAsksToShowIt() throws Exception {
		start("1");
		host.push("#001TX0003");
		saw(look(), "dialog 提示 | 您收到一张进闸小票是否查看 | 否 | 是");
		host.click("是");
		host.push("hello");
		sawNot(look(), "dialog");
		// the app's message broadcast asks too, once however often the screen came back to the front
		host.activities.get(0).pause().resume().pause().resume();
		host.app.sendBroadcast(new Intent("com.wellazo.navigation.msg").putExtra(NewMainsActivity.KEY_MESSAGE, "#001TX0003"));
		host.idle(0);
		assertEquals(2, look().split("您收到一张进闸小票是否查看").length);
	}

	/** A refusal of the notice (here: a yard the server does not know, whose sync failed too) shows its message. */
	@Test
	public void doSubmitShowsTheServersRefusal() throws Exception {
		saw(start("9"), "dialog 提示 | 堆场(9)不存在，无法获取堆场数据 | 确定");
		main.doSubmit("2");
		host.idle(500);
		assertFalse(main._processBar.isShowing());
		saw(look(), "dialog 提示 | 堆场(9)不存在，无法通知管理人员 | 确定");
	}
}
