package com.alex.framepro.offline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Launcher. Shows the app's page from the assets in a WebView and joins ObraHardware to it: the
 * page calls the bridge, and results come back as 'framepro-obra-ble' window events.
 */
public final class MainActivity extends Activity {
    private ObraHardware hardware;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override public void onCreate(Bundle state) {
        setTheme(android.R.style.Theme_Material_NoActionBar);
        super.onCreate(state);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        setContentView(web);
        Premium.window(this, web);
        hardware = new ObraHardware(this, web);
        web.addJavascriptInterface(new Bridge(), "FrameProObra");
        web.loadUrl("file:///android_asset/obra.html");
    }

    /**
     * The page's calls arrive on a WebView thread and are handed to ObraHardware on the UI thread.
     */
    final class Bridge {
        @JavascriptInterface public void scan(String service, String characteristic) {
            runOnUiThread(() -> hardware.scan(service, characteristic));
        }
        @JavascriptInterface public void connect(String address) { runOnUiThread(() -> hardware.connect(address)); }
        @JavascriptInterface public void disconnect() { runOnUiThread(hardware::disconnect); }
        @JavascriptInterface public void speak(String text) { runOnUiThread(() -> hardware.speak(text)); }
        @JavascriptInterface public void updates() {
            runOnUiThread(() -> startActivity(new Intent(MainActivity.this, UpdateActivity.class)));
        }
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        if (request == ObraHardware.BLE_PERMISSION) hardware.permissionResult();
    }

    @Override
    protected void onDestroy() {
        hardware.destroy();
        super.onDestroy();
    }
}
