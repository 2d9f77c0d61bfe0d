/*
 * The launcher activity. onCreate creates and shows the splash, then has FGUnityBridge create the
 * SDK client. The client's debug flag is the manifest's debuggable bit. Every other lifecycle
 * callback calls super first, then passes the same arguments on to the matching static
 * FGUnityBridge method.
 */
package com.triggergame.peace.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.cyvonor.sdk.support.FGUnityBridge;

/**
 * The game's launcher: shows the splash and creates the SDK client, then forwards its lifecycle to
 * FGUnityBridge.
 */
public class UnityPlayerActivity extends Activity {

    /**
     * Static and replaced on each onCreate, so it holds the latest activity's dialog.
     */
    public static SplashDialog mSplashDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSplashDialog = new SplashDialog(this);
        // Shown before the client is created, so the splash is on screen while the SDK starts.
        mSplashDialog.show();
        // Tests the FLAG_DEBUGGABLE bit: a debuggable build turns SDK logging on.
        FGUnityBridge.createMSDKClient(this, (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FGUnityBridge.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FGUnityBridge.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        FGUnityBridge.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FGUnityBridge.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FGUnityBridge.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FGUnityBridge.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        FGUnityBridge.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        FGUnityBridge.onNewIntent(intent);
    }
}
