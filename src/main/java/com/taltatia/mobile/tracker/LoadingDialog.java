package com.taltatia.mobile.tracker;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The "Loading.." spinner that AddDeviceTask and UpdateLocationTask show while their request runs.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
    }
}
