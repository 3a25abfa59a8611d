/*
 * Shows the launch screen: it configures remote config, fades out a logo over 2.4 seconds and then
 * hands control to FirstLaunchRouter. Along the way it measures usable and status bar heights and
 * sets network logging flags. Global.isFirstViewExist marks whether this screen is visible: it is
 * set in onStart and cleared in onStop and on back press.
 */
package com.velvivio.tallavo.view;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import app.drawer.FirstLaunchRouter;
import app.drawer.StatusBarHeightCallback;

import com.flyingwing.android.graphics.ImageProcessor;
import com.flyingwing.android.net.NetworkAccess;
import com.flyingwing.android.util.DisplayUtils;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;

public class First extends CustomActivity {

    public static final int DEFAULT_VALUE = 0;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Global.isFirstViewExist = false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        //初始化远程配置：设置最小拉取间隔与默认值，然后拉取并启用
        FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(
                new FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(3600 * 8)
                        .build()
        );
        // Settings are applied before defaults. A minimum fetch interval of 3600 * 8 = 28800
        // seconds limits fetches to one every eight hours. fetchAndActivate runs asynchronously
        // and its result is not awaited.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
        super.onCreate(savedInstanceState);
        Global.requestOrientation(this);
        this.setContentView(R.layout.layout_relative_scroll_relative);
        RelativeLayout mainLayout = findViewById(R.id.relative_scroll_relative_layout);
        ImageView logo = findViewById(R.id.logo);
        logo.setVisibility(View.VISIBLE);
        // The router runs only when the 2400 ms alpha animation ends, so navigation waits for the
        // fade to finish.
        logo.animate().alpha(0f).setDuration(2400).withEndAction(new FirstLaunchRouter(this)).start();
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        mainLayout.setBackgroundResource(R.color.ColorControlNormal);
        // The layout height is forced to the full display height in pixels.
        mainLayout.getLayoutParams().height = dm.heightPixels;
        DisplayUtils.measureUsableHeightWaitOnDraw(this, StatusBarHeightCallback.instance);
        // Connection URLs and connect exceptions are logged, while requests, responses and image
        // stream load exceptions are not.
        NetworkAccess.setPrintConnectionUrl(true);
        NetworkAccess.setPrintConnectException(true);
        NetworkAccess.setPrintConnectRequest(false);
        NetworkAccess.setPrintConnectResponse(false);
        ImageProcessor.setPrintLoadStreamException(false);
        DisplayUtils.measureStatusBarHeightForOnDraw(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        Global.isFirstViewExist = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        Global.isFirstViewExist = false;
    }
}
