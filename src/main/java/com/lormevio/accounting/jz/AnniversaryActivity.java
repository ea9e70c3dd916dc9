/*
 * Plays a one-off intro animation on a plain Activity and offers two ways out. onCreate stores a
 * preference flag, puts every view in its start state, then starts staggered ViewCompat
 * animations. In that start state the tree frame is turned 90 degrees, the tree and the button are
 * at scale 0, and the text, the close view and five points are transparent. The points turn opaque
 * only when the tree's scale-up ends. The button opens a web page and closes this screen, and the
 * close view only closes it.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.utils.PrefUtil;

public class AnniversaryActivity extends Activity implements View.OnClickListener {

    /**
     * Overshooting easing for the tree rotation. It is 0 at x=0 and 1 at x=1/7, then swings around
     * 1 in shrinking steps: 1.33 at x=2/7, 0.89 at x=4/7 and 1.05 at x=6/7. It is exactly 1 from
     * x=1 on. Values above 1 carry the rotation past 0.
     */
    private static class WobbleInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float x) {
            float result = 1.0f;
            if (x < 1 / 7f) {
                result = (float) (1.0f + Math.sin((x - 1 / 7f) / 2.0f * 7.0f * Math.PI));
            } else if (x < 3 / 7f) {
                result = (float) (1.0f + Math.sin((x - 1 / 7f) / 2.0f * 7.0f * Math.PI) / 3);
            } else if (x < 5 / 7f) {
                result = (float) (1.0f - Math.sin((x - 3 / 7f) / 2.0f * 7.0f * Math.PI) / 9);
            } else if (x < 1) {
                result = (float) (1.0f + Math.sin((x - 5 / 7f) / 2.0f * 7.0f * Math.PI) / 20);
            }
            return result;
        }
    }

    /**
     * Grows linearly to 1 over the first third, then makes two bumps to 1.1 (at x=1/2 and x=5/6)
     * that fall back to 1 at each third. The button scale therefore pulses twice after it appears.
     */
    private static class SwayInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float x) {
            float result = 1.0f;
            if (x < 1.0f / 3.0f) {
                result = x * 3;
            } else if (x < 2.0f / 3.0f) {
                result = (float) (1.0f + Math.sin((x - 1.0f / 3.0f) * 3 * Math.PI) / 10);
            } else if (x < 1.0f) {
                result = (float) (1.0f + Math.sin((x - 2.0f / 3.0f) * 3 * Math.PI) / 10);
            }
            return result;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anniversary);

        // Written before any view work, so the flag is stored even if the screen closes during the
        // animation.
        PrefUtil.put(this, "SP_SUMMARY_2018", true);

        final View mRlTree = findViewById(R.id.rl_tree);
        final View mTree = findViewById(R.id.view_tree);
        final View mText = findViewById(R.id.view_text);
        final View mBtn = findViewById(R.id.view_btn);
        final View mClose = findViewById(R.id.view_close);

        final View mPoint1 = findViewById(R.id.view_1);
        final View mPoint2 = findViewById(R.id.view_2);
        final View mPoint3 = findViewById(R.id.view_3);
        final View mPoint4 = findViewById(R.id.view_4);
        final View mPoint5 = findViewById(R.id.view_5);

        // The frame rotates around the horizontal middle of the screen as it swings from 90
        // degrees to 0.
        mRlTree.setPivotX(getWindowManager().getDefaultDisplay().getWidth() / 2);
        mRlTree.setRotation(90);
        mTree.setScaleX(0);
        mTree.setScaleY(0);
        mText.setAlpha(0);
        mBtn.setScaleX(0);
        mBtn.setScaleY(0);
        mBtn.setOnClickListener(this);

        mClose.setAlpha(0);
        mClose.setOnClickListener(this);

        mPoint1.setAlpha(0);
        mPoint2.setAlpha(0);
        mPoint3.setAlpha(0);
        mPoint4.setAlpha(0);
        mPoint5.setAlpha(0);

        ViewCompat.animate(mRlTree).rotation(0).setInterpolator(new WobbleInterpolator()).setDuration(2500).start();
        ViewPropertyAnimatorListener listener = new ViewPropertyAnimatorListener() {
            @Override
            public void onAnimationEnd(View view) {
                mPoint1.setAlpha(1);
                mPoint2.setAlpha(1);
                mPoint3.setAlpha(1);
                mPoint4.setAlpha(1);
                mPoint5.setAlpha(1);
            }

            @Override
            public void onAnimationStart(View view) {

            }

            @Override
            public void onAnimationCancel(View view) {

            }
        };
        // The tree grows from 357 ms to 1557 ms, and its end listener is what makes the points
        // visible.
        ViewCompat.animate(mTree).scaleX(1).scaleY(1).setInterpolator(new AccelerateInterpolator())
                .setStartDelay(357).setListener(listener).setDuration(1200).start();
        ViewCompat.animate(mText).alpha(1.0F).setInterpolator(new AccelerateDecelerateInterpolator())
                .setStartDelay(800).setDuration(1300).start();
        // The button starts at 1428 ms and runs for 2628 ms, the longest scale animation here.
        ViewCompat.animate(mBtn).scaleX(1).scaleY(1).setStartDelay(1428)
                .setInterpolator(new SwayInterpolator()).setDuration(2628).start();
        ViewCompat.animate(mClose).alpha(1.0F).setStartDelay(2000).setInterpolator(new AccelerateInterpolator()).setDuration(2700).start();


        // The points start moving at 1200 ms while still transparent and become visible at 1557
        // ms, partway through their 2000 ms move.
        slideUpView(mPoint1);
        slideUpView(mPoint2);
        slideUpView(mPoint3);
        slideUpView(mPoint4);
        slideUpView(mPoint5);


    }

    private void slideUpView(View view) {
        // The offset is 80dp converted to pixels; translationYBy adds it to whatever translation
        // the view already has.
        int top = AppUtils.dp2px(this, 80);
        ViewCompat.animate(view).translationYBy(top).setStartDelay(1200).setDuration(2000)
                .setInterpolator(new AccelerateDecelerateInterpolator()).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_btn:
                // The web page opens first, then this screen finishes, so going back does not
                // return to the intro.
                AppUtils.openUrl(this, "", "http://www.app.example/app/anniversary2/index.html", true);
                finish();
                break;
            case R.id.view_close:
                finish();
                break;
        }
    }
}
