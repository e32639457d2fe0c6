/*
 * Checks two dialogs of the main activity: the channel question, whose "否!" answer re-plans a
 * route without the 二三期通道 nodes, and the waiting-area choice, whose buttons set the area on the
 * map page. The class builds its own Host instead of extending NaviCase and waits a fixed time for
 * the sync. seen() drops server log lines, so each list compares only what the user saw and heard.
 */
package com.wellazo.navigation.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellazo.navigation.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PageView.class)
public class NewMainsActivityDialogsTest {
	private Host host;

	@After
	public void stop() {
		host.stop();
	}

	/** What the user saw and heard, without the server's log. */
	private List<String> seen() {
		List<String> seen = new ArrayList<String>();
		for (String change : host.changes()) {
			if (!change.startsWith("server ")) {
				seen.add(change);
			}
		}
		return seen;
	}

	/**
	 * This returns the first startNavi script in the changes, or "" when none was drawn, so
	 * contains checks fail cleanly.
	 */
	private static String drawnLine(List<String> changes) {
		for (String change : changes) {
			if (change.startsWith("page  javascript:startNavi(")) {
				return change;
			}
		}
		return "";
	}

	@Test
	public void theChannelQuestionsNoRebuildsTheRoutesWithoutTheChannel() throws Exception {
		host = new Host("1", "鲁B12345");
		NewMainsActivity activity = host.start();
		// A fixed three seconds stands in for NaviCase's wait for the sync, so that the route
		// graph exists before beginNavi.
		host.idle(3000);
		host.contact("beginNavi", "A01", "field", "A01");
		host.gps(120.2030, 36.0220, 5, 0);
		// The first route takes the channel, which the "否!" answer below must remove.
		assertTrue(drawnLine(host.changes()).contains("二三期通道西口"));

		// popupWindow is private and is called through reflection.
		ReflectionHelpers.callInstanceMethod(activity, "popupWindow");
		assertEquals(Arrays.asList("dialog 提示 | 请确认所拉集装箱货物是否可以通过二三期通道？ | 否! | 是!"), seen());
		host.click("是!");
		host.idle(1000);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// "是!" keeps the current route, so it leaves nothing seen apart from the dismissed dialog.
		assertEquals(Arrays.asList(), seen());

		ReflectionHelpers.callInstanceMethod(activity, "popupWindow");
		host.click("否!");
		host.idle(1000);
		List<String> changes = host.changes();
		assertTrue(changes.toString(), changes.contains("speak 正在为您重新规划路线"));
		String line = drawnLine(changes);
		// After "否!" the route runs north through 二期北路口 and 二期东北路口 and contains no 二三期通道 node.
		assertTrue(line, line.contains("\"nodeName\":\"二期北路口\"},{\"zbjd\":120.208,\"zbwd\":36.0275,\"nodeName\":\"二期东北路口\"}"));
		assertFalse(line, line.contains("二三期通道"));
	}

	@Test
	public void theWaitingAreaChoiceSetsItOnTheMap() throws Exception {
		host = new Host("1", "鲁B12345");
		NewMainsActivity activity = host.start();
		// This discards the changes from starting, so the first list below holds only the dialog.
		host.changes();

		activity.showDjqChoice("请选择待检区");
		host.idle(0);
		assertEquals(Arrays.asList("dialog 提示 | 请选择待检区 | 三期待检区 | 二期待检区 | 取消"), seen());
		host.click("三期待检区");
		assertEquals(Arrays.asList("page  javascript:setDjq('三期待检区')"), seen());
		activity.showDjqChoice("请选择待检区");
		// The changes are cleared before each click, so each list holds only that button's setDjq
		// script.
		host.changes();
		host.click("二期待检区");
		assertEquals(Arrays.asList("page  javascript:setDjq('二期待检区')"), seen());
		activity.showDjqChoice("请选择待检区");
		host.changes();
		host.click("取消");
		// 取消 sends nothing to the page and still dismisses the dialog.
		assertEquals(Arrays.asList(), seen());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
