/*
 * Base dialog that applies the AnsaDialogsStyle theme to every dialog built on it.
 */
package com.selvovia.messenger.ui.dialogs;

import android.app.Dialog;
import android.content.Context;

import com.selvovia.messenger.R;

public class BaseDialog extends Dialog {
	
	public BaseDialog(Context context) {
		super(context, R.style.AnsaDialogsStyle);
	}

}
