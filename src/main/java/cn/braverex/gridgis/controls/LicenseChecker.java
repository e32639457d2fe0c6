/*
 * An AlertDialog with a lone OK button, made an application overlay when its context is no
 * Activity.
 */
package cn.braverex.gridgis.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;

/**
 * A message dialog of the library, shown over any screen.
 */
final class LicenseChecker extends AlertDialog {
	LicenseChecker(App app, Context context) {
		super(context);
		if (!(context instanceof Activity))
			getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		// With a null listener, OK just dismisses the dialog.
		setButton(BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null);
	}
}
