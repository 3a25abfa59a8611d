/*
 * Shows one family member's screen. The window is made edge-to-edge with a transparent status bar,
 * a toolbar is titled from the name extra, and a FragHome fragment is added to fill the content.
 * The toolbar's navigation button closes the activity through the shared-element exit transition.
 */
package com.velvivio.tallavo.view.family;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;
import com.velvivio.tallavo.view.CustomActivity;
import com.velvivio.tallavo.view.fragment.FragHome;

import java.util.Objects;

public class FamilyInfo extends CustomActivity {

    public static final int REQUEST_CODE_RECORD_AUDIO_PERMISSIONS = 303;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int api = Build.VERSION.SDK_INT;
        // This flag is needed for setStatusBarColor below to take effect.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.Transparent));
        if (api >= Build.VERSION_CODES.M) {getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);}
        // These layout flags let content extend under the status and navigation bars while keeping
        // insets stable.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        Global.requestOrientation(this);
        setContentView(R.layout.layout_relative);
        RelativeLayout relativeLayout = findViewById(R.id.relative_layout);
        Toolbar toolbar = Global.getToolbar(this, ContextCompat.getDrawable(this, R.color.Transparent), true);
        relativeLayout.addView(toolbar);
        setSupportActionBar(toolbar);
        // The title is the name string extra exactly as the caller passed it.
        Global.setCustomToolbarTitle(Objects.requireNonNull(getSupportActionBar()), getIntent().getStringExtra("name"), toolbar);
        ViewCompat.setTransitionName(toolbar, "toolbar");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // finishAfterTransition runs the reverse shared-element transition, where
                // supported, before finishing.
                ActivityCompat.finishAfterTransition(FamilyInfo.this);
            }
        });
        // The fragment goes into the coordinator_layout view, which layout_relative must contain.
        // commitAllowingStateLoss does not throw if state has already been saved.
        getSupportFragmentManager().beginTransaction().add(R.id.coordinator_layout, new FragHome(), "FragHome").commitAllowingStateLoss();
    }

    @Override
    public void onPause() {
        super.onPause();
        isFinishing();
    }

}
