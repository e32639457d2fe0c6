/*
 * Turns messages posted to this handler into license dialogs: one kind shows a license error built
 * from a machine code, one shows a text message and keeps its dialog on the app, and one dismisses
 * that kept dialog.
 */
package cn.braverex.gridgis.controls;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

final class AppMessageHandler extends Handler 
{
	private App app = null;
	
	AppMessageHandler(App app) {
		super();		
		this.app = app;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 257: // license error
				Bundle d = msg.getData();
				String s = d.getString("key");
				if (s != null) {
					// The dialog made here is not stored in app.licenseChecker, so a later dismiss
					// message does not close it.
					LicenseChecker checker = new LicenseChecker(app, 
							App.getInstance().getApplicationContext());
					checker.setMessage(msg.arg1 == 1 ? 
							String.format("License Error,your machine code is\n%s", s) : null);
					checker.show();
				}
				break;
			case 258: // show message
				// Any earlier dialog held in app.licenseChecker is replaced without being
				// dismissed.
				app.licenseChecker = new LicenseChecker(app, 
						App.getInstance().getApplicationContext());
				app.licenseChecker.setMessage(msg.getData().getString("string"));
				app.licenseChecker.show();
				break;
			case 259: // dismiss message
				if (app.licenseChecker != null) {
					app.licenseChecker.dismiss();
				}
				app.licenseChecker = null;
				break;
		}		
		super.handleMessage(msg);
	}
}
