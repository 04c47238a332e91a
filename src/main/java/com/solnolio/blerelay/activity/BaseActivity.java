package com.solnolio.blerelay.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

/**
 * Shared screen helpers: a progress dialog and short toasts.
 */
public class BaseActivity extends AppCompatActivity
{
    protected String screenName;

    private ProgressDialog progressDialog;

    public void setScreenName(String screenName)
    {
        this.screenName = screenName;
    }

    public void showProgressDialog(Context context, boolean cancelable)
    {
        hideProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
    }

    /**
     * Safe to call when nothing shows, or once the screen is gone.
     */
    public void hideProgressDialog()
    {
        if (progressDialog != null && progressDialog.isShowing() && !isDestroyed())
        {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    public void showToastShort(Context context, String message)
    {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
