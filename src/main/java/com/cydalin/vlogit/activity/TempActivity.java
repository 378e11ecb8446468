/*
 * Receives an incoming share and passes it on to MainActivity only when its MIME type starts with
 * video/ or image/ and write storage permission is already held or then granted; any other type,
 * or a refusal, just finishes. forwardToMain copies type, data and extras, marks the intent with
 * intentShare true, then finishes this activity.
 */
package com.cydalin.vlogit.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.cydalin.vlogit.R;

public class TempActivity extends BaseActivity {

    private void forwardToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("intentShare", true);
        intent.putExtra("type", getIntent().getType());
        intent.setData(getIntent().getData());
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_temp);

        String intentType = getIntent().getType();
        // A null type counts as unsupported and closes the activity at once.
        if (intentType != null && (intentType.startsWith("video/") || intentType.startsWith("image/"))) {
            int permissionWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionWrite != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else {
                forwardToMain();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Request code 1 matches the request made in initViews; an empty result array, as
                // when the request is interrupted, is treated as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    forwardToMain();
                } else {
                    finish();
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
