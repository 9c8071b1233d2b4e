/*
 * Builds the screen as one WebView with JavaScript on, exposes the bridge to the page under the
 * name AlignmentBridge, and loads the page from the app's assets. Permission results with request
 * code 42, activity results with code 43, and every pause are passed on to the bridge; other
 * request codes are ignored.
 */
package com.symevo.dadehlink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/** Launcher activity: shows the page and hands Android's callbacks on to the bridge. */
public final class MainActivity extends Activity {
  private AlignmentBridge bridge;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    bridge = new AlignmentBridge(this, web);
    web.addJavascriptInterface(bridge, "AlignmentBridge");
    setContentView(web);
    web.loadUrl("file:///android_asset/index.html");
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    if (requestCode == 42) bridge.permissionResult();
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 43) bridge.settingsResult();
  }

  @Override protected void onPause() {
    super.onPause();
    bridge.pause();
  }
}
