/*
 * A full-screen splash built in code, with no layout file. The constructor creates the views, then
 * sets the font colour and the 0% text, and only then installs the root. The dialog is not
 * cancelable, so only a call to dismiss it closes it. The setters can be called at any time and
 * change the views that are already showing. setTips picks one random tip each time it is called.
 */
package com.triggergame.peace.android;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Random;

/**
 * The full-screen splash shown while the game loads: a background colour, the loading percent and
 * one of the tips, in the font colour.
 */
public class SplashDialog extends Dialog {
    private final LinearLayout mRoot;
    private final TextView mPercentView;
    private final TextView mTipView;

    public SplashDialog(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Back and outside touches do not close it; only dismissSplash or dismiss does.
        setCancelable(false);
        mRoot = new LinearLayout(context);
        mRoot.setOrientation(LinearLayout.VERTICAL);
        mRoot.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        // setPadding takes pixels, so the text sits 80 px above the bottom edge.
        mRoot.setPadding(0, 0, 0, 80);
        mRoot.setBackgroundColor(Color.BLACK);
        mPercentView = new TextView(context);
        // setTextSize with one argument uses sp, so these sizes follow the user's font scale.
        mPercentView.setTextSize(20);
        mTipView = new TextView(context);
        mTipView.setTextSize(14);
        mRoot.addView(mPercentView);
        mRoot.addView(mTipView);
        setFontColor(Color.WHITE);
        setPercent(0);
        setContentView(mRoot);
    }

    public void dismissSplash() {
        // Dismisses only while showing, so repeated calls do nothing.
        if (isShowing()) {
            dismiss();
        }
    }

    public void setFontColor(int color) {
        mPercentView.setTextColor(color);
        mTipView.setTextColor(color);
    }

    public void setTips(String[] tips) {
        if (tips != null && tips.length > 0) {
            // With three tips nextInt(3) picks index 0, 1 or 2; a null or empty array keeps the
            // current text, which is blank at first.
            mTipView.setText(tips[new Random().nextInt(tips.length)]);
        }
    }

    public void setBackgroundColor(int color) {
        mRoot.setBackgroundColor(color);
    }

    public void setPercent(int percent) {
        // No range check: 100 shows "100%" and -5 shows "-5%".
        mPercentView.setText(percent + "%");
    }

    public void showTextInfo(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        // GONE also removes the views from the layout, unlike INVISIBLE.
        mPercentView.setVisibility(visibility);
        mTipView.setVisibility(visibility);
    }
}
