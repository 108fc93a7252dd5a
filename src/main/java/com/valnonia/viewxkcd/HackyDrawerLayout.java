/*
 * A DrawerLayout that, each time it examines a touch, shows the descendant info floating action
 * button 200 ms later. showButton acts only on a hidden button: it zooms the button in and
 * schedules a hide 5 seconds later on timeoutHandler. Touches while the button is visible do not
 * extend that timer. hideButton zooms the button out and marks it INVISIBLE 300 ms later on its
 * own Handler.
 */
package com.valnonia.viewxkcd;

import android.content.Context;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.getbase.floatingactionbutton.FloatingActionButton;

public class HackyDrawerLayout  extends DrawerLayout {
    /**
     * Holds only the pending auto-hide, so showButton can cancel it by clearing this handler.
     */
    Handler timeoutHandler = new Handler();

    public HackyDrawerLayout(Context context) {
        super(context);
    }

    public HackyDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HackyDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public void showButton(final FloatingActionButton button) {
        if (button.getVisibility() == View.INVISIBLE || button.getVisibility() == View.GONE) {
            timeoutHandler.removeCallbacksAndMessages(null);
            Runnable showButton = new Runnable() {
                @Override
                public void run() {
                    button.setVisibility(View.VISIBLE);
                }
            };
            showButton.run();
            YoYo.with(Techniques.ZoomIn).duration(100).playOn(button);
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideButton(button);
                }
            }, 5000);
        }
    }

    public void hideButton(final FloatingActionButton button) {
        if (button.getVisibility() == View.VISIBLE) {
            Runnable hideButton = new Runnable() {
                @Override
                public void run() {
                    button.setVisibility(View.INVISIBLE);
                }
            };
            YoYo.with(Techniques.ZoomOut).duration(100).playOn(button);
            Handler h = new Handler();
            // The delay outlasts the 100 ms zoom-out, so the button disappears after the animation
            // ends.
            h.postDelayed(hideButton, 300);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        try {
            Runnable showButton = new Runnable() {
                @Override
                public void run() {
                    // A layout without the info button makes this a no-op.
                    FloatingActionButton button = (FloatingActionButton) findViewById(R.id.info_icon);
                    if (button != null) {
                        showButton(button);
                    }
                }
            };
            new Handler().postDelayed(showButton, 200);
            // An exception from DrawerLayout's own interception is caught, and the event is
            // reported as not intercepted.
            result = super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
        }
        return result;
    }

}
