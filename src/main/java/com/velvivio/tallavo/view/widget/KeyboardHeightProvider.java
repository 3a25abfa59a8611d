/*
 * Measures the on-screen keyboard with an invisible popup that is zero pixels wide and full
 * height. Its soft-input mode resizes the popup while the keyboard is up. On each layout pass, the
 * gap between the screen height and the bottom of the popup's visible frame is taken as the
 * keyboard height. That height is reported to the single registered observer. start must run after
 * the activity's content view is attached, and close both detaches the observer and hides the
 * popup.
 */
package com.velvivio.tallavo.view.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.velvivio.tallavo.R;

/**
 * This object is used to measure the soft keyboard's height.
 */
public class KeyboardHeightProvider extends PopupWindow {
    public Activity activity;
    public KeyboardHeightObserver keyboardHeightObserver;
    /**
     * These hold the last nonzero height seen in each orientation. They stay 0 until the keyboard
     * appears and are not reset when it hides.
     */
    public int portraitKeyboardHeight;
    public int landscapeKeyboardHeight;
    public View popupView;
    public View anchorView;
    public KeyboardHeightProvider(Activity activity) {
        super(activity);
        this.activity = activity;
        LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = inflator.inflate(R.layout.popupwindow, null, false);
        setContentView(popupView);
        // The resize mode lets the popup's visible frame shrink by the keyboard's height, which
        // the layout listener then measures.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        anchorView = activity.findViewById(android.R.id.content);
        // A zero width leaves the popup covering no area, while its full height lets the visible
        // frame reach the screen bottom.
        setWidth(0);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        popupView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (popupView != null) {
                    Activity host = KeyboardHeightProvider.this.activity;
                    int orientation = host.getResources().getConfiguration().orientation;
                    Point size = new Point();
                    host.getWindowManager().getDefaultDisplay().getSize(size);
                    int screenHeight = size.y;
                    Rect rect = new Rect();
                    popupView.getWindowVisibleDisplayFrame(rect);
                    // For example, a screen height of 2000 px and a frame bottom of 1200 px give
                    // 800 px.
                    int keyboardHeight = screenHeight - rect.bottom;
                    // A zero result is reported as 0 without overwriting either stored height.
                    if(keyboardHeight == 0) {
                        notifyKeyboardHeightChanged(0, orientation);
                    } else {
                        if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                            portraitKeyboardHeight = keyboardHeight;
                            notifyKeyboardHeightChanged(keyboardHeight, orientation);
                        } else {
                            landscapeKeyboardHeight = keyboardHeight;
                            notifyKeyboardHeightChanged(keyboardHeight, orientation);
                        }
                    }
                }
            }
        });
    }

    public final void notifyKeyboardHeightChanged(int height, int orientation) {
        if (keyboardHeightObserver != null)
            keyboardHeightObserver.onKeyboardHeightChanged(height, orientation);
    }

    /**
     * The observer is cleared before dismiss, so a layout pass during dismissal notifies nobody.
     */
    public void close() {
        this.keyboardHeightObserver = null;
        dismiss();
    }

    public void setKeyboardHeightObserver(KeyboardHeightObserver observer) {
        this.keyboardHeightObserver = observer;
    }
    public void start() {
        // This does nothing while already showing or before the anchor has a window token, so a
        // call made before attachment has to be repeated later.
        if (!isShowing() && anchorView.getWindowToken() != null) {
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    public interface KeyboardHeightObserver {
        /**
         * Heights are in pixels, and orientation is the Configuration orientation constant.
         */
        void onKeyboardHeightChanged(int height, int orientation);
    }
}
