/*
 * Checks, under Robolectric, that a failed licence check leads to a dialog showing the device's
 * machine code. The test grants the phone-state permission and gives the shadow telephony manager
 * a fixed device ID. It builds App on the application context and confirms that
 * DataProvider.rewhnsgg does not return 1 for an arbitrary licence. It then sends message 257,
 * carrying the code from DataProvider.cxzvasf under "key", to App's message handler, and runs the
 * main looper so the dialog is shown.
 */
package cn.braverex.gridgis.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import cn.braverex.gridgis.geodatabase.DataProvider;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LicenceTest {
	@Test
	public void aFailedCheckShowsTheMachineCode() {
		Application context = RuntimeEnvironment.getApplication();
		shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("860000000000001");
		App app = new App(context);
		assertNotEquals(1, DataProvider.rewhnsgg("a licence".getBytes(), tm, app.getPackageName(), 1));

		// what a licensed layer does when the check fails
		String code = DataProvider.cxzvasf(tm, app.getPackageName());
		Message msg = new Message();
		msg.what = 257;
		Bundle data = new Bundle();
		data.putString("key", code);
		msg.setData(data);
		msg.arg1 = 1;
		App.getInstance().getMessageHandler().sendMessage(msg);
		// The handler runs on the main looper, so idling it delivers the message before the latest
		// dialog is looked up.
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("License Error,your machine code is\n" + code, shadowOf(dialog).getMessage().toString());
		// The message text alone would accept any code string, so this also requires a code other
		// than "-1".
		assertNotEquals("-1", code);
	}
}
