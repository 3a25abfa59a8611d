/*
 * Shared activity base that sets window transitions and edge-to-edge drawing, caches the
 * application object as Global and keeps the options menu. It also turns the toolbar home button
 * into up navigation. Subclasses call super.onCreate before setContentView, which keeps the window
 * feature request ahead of content creation.
 */
package com.velvivio.tallavo.view;

import android.content.Intent;
import android.os.Bundle;
import android.transition.Explode;
import android.transition.Slide;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import com.velvivio.tallavo.Global;
import com.velvivio.tallavo.R;

public class CustomActivity extends AppCompatActivity {
    public Global mGlobal;
    public Menu mMenu;

    public void callNavigateUpTo() {
        // The parent comes from the manifest's parent activity declaration, but a non-null intent
        // action overrides it and is used as a class name. When both are null, nothing happens.
        String action = NavUtils.getParentActivityName(this);
        if (getIntent().getAction() != null) action = getIntent().getAction();
        if (action != null) {
            Intent creatIntent = new Intent();
            creatIntent.setClassName(this, action);
            // CLEAR_TOP with SINGLE_TOP brings back an existing instance of the target and drops
            // the activities above it, instead of creating a new copy.
            creatIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            creatIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            NavUtils.navigateUpTo(this, creatIntent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Feature requests must come before setContentView. Any failure here is swallowed so
            // the activity still starts, and only the First screen shows the error as a toast.
            this.getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            this.getWindow().setExitTransition(new Slide(Gravity.START));
            this.getWindow().setReenterTransition(new Slide(Gravity.START));
            this.getWindow().setEnterTransition(new Explode());
            this.getWindow().setReturnTransition(new Explode());
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            this.getWindow().getDecorView().setSystemUiVisibility((View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE));
            this.getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.White));
        } catch (Exception e) {
            if (this.getClass().getName().equals(First.class.getName())) Toast.makeText(this, new StringBuilder("no support some setting, ").append(e.toString()).toString(), Toast.LENGTH_LONG).show();
        }
        // The cast assumes the manifest's application class is Global.
        mGlobal = (Global) this.getApplication();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            callNavigateUpTo();
        }
        return super.onOptionsItemSelected(item);
    }
}
