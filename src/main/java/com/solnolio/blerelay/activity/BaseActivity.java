package com.solnolio.blerelay.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

/**
 * Shared screen helpers: a progress dialog, a loading view and short toasts.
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

    /**
     * Hides the loading view and shows the message, on the UI thread, so OkHttp's callbacks can call it.
     */
    public void showMessage(final View loadingView, final String message)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                loadingView.setVisibility(View.GONE);

                Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
