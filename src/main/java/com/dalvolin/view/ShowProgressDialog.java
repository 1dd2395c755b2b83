/*
 * A ProgressDialog that shows the loading string and can't be dismissed with back; only an
 * explicit dismiss closes it.
 */
package com.dalvolin.view;

import android.app.Activity;
import android.app.ProgressDialog;

import com.dalvolin.unchartedoceans.R;

/**
 * 加载中提示框，不可取消.
 */
public class ShowProgressDialog extends ProgressDialog {

	public ShowProgressDialog(Activity context) {
		super(context);
		setMessage(context.getString(R.string.str_loading));
		setCancelable(false);
	}
}
