package com.wellazo.navigation.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * 提示对话框：标题、内容、确认按钮，以及可选的取消按钮。
 * A button without a click listener just closes the dialog.
 */
public class SweetAlertDialog extends AlertDialog {
	private String mCancelText = "取消";
	private String mConfirmText = "确定";
	private boolean mShowCancel = false;
	private OnSweetClickListener mCancelClickListener;
	private OnSweetClickListener mConfirmClickListener;

	public interface OnSweetClickListener {
		void onClick(SweetAlertDialog sweetAlertDialog);
	}

	/**
	 * @param context
	 * @param alertType	提示类型；此对话框对各类型显示相同
	 */
	public SweetAlertDialog(Context context, int alertType) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Buttons have to be set before the dialog builds its views.
		setButton(BUTTON_POSITIVE, mConfirmText, clickListener(mConfirmClickListener));
		if (mShowCancel) {
			setButton(BUTTON_NEGATIVE, mCancelText, clickListener(mCancelClickListener));
		}
		super.onCreate(savedInstanceState);
	}

	private DialogInterface.OnClickListener clickListener(final OnSweetClickListener listener) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onClick(SweetAlertDialog.this);
				}
			}
		};
	}

	public SweetAlertDialog setTitleText(String text) {
		setTitle(text);
		return this;
	}

	public SweetAlertDialog setContentText(String text) {
		setMessage(text);
		return this;
	}

	public SweetAlertDialog setCancelText(String text) {
		mCancelText = text;
		return this;
	}

	public SweetAlertDialog setConfirmText(String text) {
		mConfirmText = text;
		return this;
	}

	public SweetAlertDialog showCancelButton(boolean isShow) {
		mShowCancel = isShow;
		return this;
	}

	public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
		mCancelClickListener = listener;
		return this;
	}

	public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
		mConfirmClickListener = listener;
		return this;
	}
}
