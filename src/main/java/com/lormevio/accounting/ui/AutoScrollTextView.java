/*
 * A TextSwitcher that cycles through a list of strings, sliding each new line up from below. A
 * Handler drives the loop: startScrolling posts a scroll message, and each scroll message advances
 * currentIndex, shows the next string and reposts itself after scrollInterval. stopScrolling
 * removes the pending repost. Once scrolling has begun, setText takes the string from textList by
 * currentIndex and colours a leading 【…】 tag apart from the rest. The factory's views report the
 * shown index on click.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lormevio.accounting.R;

import java.util.ArrayList;
import java.util.List;

public class AutoScrollTextView extends TextSwitcher implements ViewSwitcher.ViewFactory {

    private static final int MSG_SCROLL_NEXT = 1001;
    private static final int MSG_STOP_SCROLL = 1002;
    private int scrollInterval;
    private int animDuration;
    /**
     * -1 means no list entry has been shown yet; setText and click handling use it to tell whether
     * the index is valid.
     */
    private int currentIndex = -1;
    private List<String> textList;
    private Handler scrollHandler;
    private OnItemClickListener onItemClickListener;
    private float textSize;
    private int textPadding;
    private Context context;

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    public AutoScrollTextView(Context context) {
        this(context, null);
        this.context = context;
    }

    public AutoScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Attributes are read by index 0 to 3, and each default applies when that attribute is
        // absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoScrollTextView);
        // The default is 12sp converted to pixels, because makeView applies the size in PX units.
        textSize = a.getDimension(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                context.getResources().getDisplayMetrics()));
        textPadding = (int) a.getDimension(1, 20);
        // The defaults are a 4000 ms interval and a 400 ms animation.
        scrollInterval = a.getInteger(2, 4000);
        animDuration = a.getInteger(3, 400);
        a.recycle();
        // initView must run after the attributes are read, because it builds the animations with
        // animDuration.
        initView();
    }

    private void initView() {
        textList = new ArrayList<>();
        // The Handler is created on the constructing thread, so messages run on that thread's
        // looper.
        scrollHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SCROLL_NEXT: {
                        // An empty list skips the text change but still reposts, so the loop keeps
                        // ticking until stopped and picks up a list set later.
                        if (textList.size() > 0) {
                            currentIndex++;
                            // Modulo wraps the ever-growing index: with 3 items, index 4 shows
                            // item 1.
                            setText(textList.get(currentIndex % textList.size()));
                        }
                        //延迟发送下一次轮播的消息
                        scrollHandler.sendEmptyMessageDelayed(MSG_SCROLL_NEXT, scrollInterval);
                        break;
                    }
                    case MSG_STOP_SCROLL: {
                        //移除轮播消息
                        scrollHandler.removeMessages(MSG_SCROLL_NEXT);
                        break;
                    }
                }
            }
        };

        setFactory(this);
        // The incoming view slides from 300 px below into place while decelerating; the outgoing
        // one slides 300 px up while accelerating, so the text scrolls upward.
        TranslateAnimation in = new TranslateAnimation(0, 0, 300, 0);
        in.setDuration(animDuration);
        in.setInterpolator(new DecelerateInterpolator());
        TranslateAnimation out = new TranslateAnimation(0, 0, 0, -300);
        out.setDuration(animDuration);
        out.setInterpolator(new AccelerateInterpolator());
        setInAnimation(in);
        setOutAnimation(out);
    }

    public void setTextList(List<String> newTextList) {
        textList.clear();
        textList.addAll(newTextList);
        // Resetting to -1 makes the next tick show the first item.
        currentIndex = -1;
    }

    public void startScrolling() {
        scrollHandler.sendEmptyMessage(MSG_SCROLL_NEXT);
    }

    public void stopScrolling() {
        scrollHandler.sendEmptyMessage(MSG_STOP_SCROLL);
    }

    @Override
    public View makeView() {
        TextView t = new TextView(context);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setMaxLines(1);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        t.setClickable(true);
        t.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks before the first scroll or with an empty list are ignored; otherwise the
                // index is wrapped the same way setText wraps it.
                if (onItemClickListener != null && textList.size() > 0 && currentIndex != -1) {
                    onItemClickListener.onItemClick(currentIndex % textList.size());
                }
            }
        });
        return t;
    }

    @Override
    public void setText(CharSequence text) {
        TextView nextView = (TextView) getNextView();
        // Once scrolling has begun, the argument is replaced by the list entry; before that, the
        // text is shown as given.
        if (currentIndex != -1) {
            if (textList.size() < 2) {
                text = textList.get(0);
            } else {
                text = textList.get(currentIndex % textList.size());
            }
        }
        // Colours are read from the skin on each call, so a skin change takes effect with the next
        // item.
        com.skin.core.SkinConfig config = com.skin.core.SkinManager.getInstance().getSkinConfig();
        int subTitleColor = config.getColor("skin_color_text_third");
        int titleColor = config.getColor("skin_color_text_primary");
        // For text like 【Tip】Body, the part up to and including 】 gets the subtitle colour and the
        // rest gets the title colour.
        if (!TextUtils.isEmpty(text) && text.toString().startsWith("【")) {
            SpannableString spannableString = new SpannableString(text);
            int symbolIndex = text.toString().indexOf("】");
            spannableString.setSpan(new ForegroundColorSpan(subTitleColor), 0, symbolIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(titleColor), symbolIndex + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            nextView.setText(spannableString);
        } else {
            nextView.setTextColor(titleColor);
            nextView.setText(text);
        }
        // Switches to the view just filled, which runs the in and out animations.
        showNext();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
