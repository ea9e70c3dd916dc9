/*
 * Animates coins falling through this layout. Each dropCoin call adds a new coin view at a random
 * horizontal position, slides it down from just above the top edge to the bottom edge over 600 ms
 * with acceleration, then removes it. Calls can overlap, and each coin has its own animator and
 * its own removal.
 */
package com.lormevio.accounting.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lormevio.accounting.R;

import java.util.Random;

/**
 * 心愿存钱时掉金币的层：每次 dropCoin 从顶部随机横向位置落下一枚金币，落到底部后移除。
 */
public class CoinDropDownLayout extends FrameLayout {

    private static final long DROP_DURATION = 600;

    private final Random random = new Random();
    private final int coinSize;

    public CoinDropDownLayout(Context context) {
        this(context, null);
    }

    public CoinDropDownLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CoinDropDownLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        coinSize = (int) (24 * context.getResources().getDisplayMetrics().density);
        // With child clipping, coins are hidden while above the top edge and after passing the
        // bottom edge.
        setClipChildren(true);
    }

    public void dropCoin() {
        int width = getWidth();
        int height = getHeight();
        // Before the first layout the size is 0, so nothing is dropped.
        if (width <= 0 || height <= 0) {
            return;
        }
        final ImageView coin = new ImageView(getContext());
        coin.setImageResource(R.drawable.ic_wish_money);
        LayoutParams params = new LayoutParams(coinSize, coinSize);
        // Keeps the coin inside the width; the max with 1 keeps the bound for nextInt positive
        // when the layout is no wider than a coin, which places the coin at 0.
        params.leftMargin = random.nextInt(Math.max(1, width - coinSize));
        addView(coin, params);
        coin.setTranslationY(-coinSize);
        coin.setRotation(random.nextInt(360));
        ObjectAnimator animator = ObjectAnimator.ofFloat(coin, "translationY", -coinSize, height);
        animator.setDuration(DROP_DURATION);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Each coin is removed when its fall ends, so repeated drops do not pile up views.
                removeView(coin);
            }
        });
        animator.start();
    }
}
