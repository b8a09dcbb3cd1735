package com.galnovel.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.gzsll.jsbridge.WVJBWebView;

/**
 * The app's web view for book pages: the JavaScript bridge, with touches also sent to a gesture
 * detector when one is set.
 */
public class WerkzWebView extends WVJBWebView {

    private GestureDetector gestureDetector;

    public WerkzWebView(Context context) {
        super(context);
    }

    public WerkzWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }
}
