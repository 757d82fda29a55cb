package com.obrovan.ajt.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Modal spinner with a message, shown while a request runs.
 */
public class MProgressDialog extends ProgressDialog {

    public MProgressDialog(Context context, String message) {
        super(context);
        setMessage(message);
        setIndeterminate(true);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
