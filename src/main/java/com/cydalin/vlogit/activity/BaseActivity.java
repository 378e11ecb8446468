/*
 * Base activity that runs a fixed setup sequence and shared lifecycle bookkeeping for its
 * subclasses. onCreate registers the activity with ActivityStack and then calls the initViews,
 * initData and bindListeners hooks in that order, so a subclass must create its views in initViews
 * before initData or bindListeners touch them. onStart and onStop open and close an analytics
 * session, and onDestroy cancels floating toasts and unregisters the activity.
 */
package com.cydalin.vlogit.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.cydalin.vlogit.analytics.FlurryAnalytics;
import com.cydalin.vlogit.util.ActivityStack;
import com.cydalin.vlogit.view.FloatingToast;
import com.cydalin.vlogit.view.dialog.AlertDialog;

public class BaseActivity extends AppCompatActivity {
    /**
     * Set in onCreate before any hook runs, so subclasses can use it from initViews onward.
     */
    protected FragmentManager fragmentManager;

    protected void showErrorDialog(int messageRes) {
        super.showDialog(messageRes);
        // error
        final AlertDialog alertDialog = new AlertDialog(this);
        alertDialog.setMessageRes(messageRes);
        alertDialog.setOkText(android.R.string.ok);
        alertDialog.hideButtons();
        // Any choice sends the user to the system application settings screen and closes this
        // activity.
        alertDialog.setListener(new AlertDialog.AlertListener() {

            @Override
            public void onChoice(int choice) {
                alertDialog.dismiss();
                startActivity(new Intent(
                        Settings.ACTION_APPLICATION_SETTINGS));
                finish();
            }
        });
        alertDialog.show();
    }

    protected void initData() {
    }

    protected void bindListeners() {
    }

    protected void initViews() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.trackActivity(this);
        fragmentManager = getSupportFragmentManager();
        initViews();
        initData();
        bindListeners();
    }

    /**
     * @see AppCompatActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        FloatingToast.cancelAll();
        super.onDestroy();
        ActivityStack.untrackActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAnalytics.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAnalytics.endSession(this);
    }

}
