/*
 * Builds a multi-select list popup in code each time show is called. Each row holds an icon, a
 * name and a checkbox inside a scroll view capped at six rows, followed by select-all and confirm
 * buttons. The chosen indices live in a set local to show, which the row click handlers, the
 * select-all button and the confirm button all share; the caller's set is read only once at the
 * start. Confirm dismisses the window and hands the listener a copy of that set, and any dismissal
 * rotates the optional arrow back to 0.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lormevio.accounting.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 报表筛选弹窗（账本、成员多选）：锚点下方弹出，逐行勾选，点“确定”回调选中的下标。
 */
public class MultiSelectPopup {

    /**
     * Palette for letter avatars, picked by the item's color value when that value has no alpha
     * byte.
     */
    private static final int[] AVATAR_COLORS = {
            0xFFF05A4A, 0xFF3F7BF5, 0xFF3DB86B, 0xFFFF9F2E, 0xFF9B59B6, 0xFF1ABC9C, 0xFFE67E22, 0xFF34495E
    };

    private final Context context;
    private final float density;
    /**
     * Holds only the most recent window; show dismisses it before building a new one.
     */
    private PopupWindow popupWindow;

    public MultiSelectPopup(Context context) {
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * @param anchor     弹窗显示在它下方
     * @param arrowView  弹窗打开时旋转 180 度的箭头，可为 null
     * @param items      各行
     * @param selections 初始选中的下标
     * @param listener   点“确定”时回调
     */
    public void show(View anchor, final View arrowView, List<MultiSelectItem> items, Set<Integer> selections,
                     final MultiSelectListener listener) {
        dismiss();
        // Working copy of the initial selection. Row clicks change it, and it reaches the caller
        // only through the confirm button.
        final Set<Integer> selected = new HashSet<>();
        if (selections != null) {
            selected.addAll(selections);
        }
        int textPrimary = ContextCompat.getColor(context, R.color.skin_color_text_primary);
        int padding = dp(16);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(ContextCompat.getColor(context, R.color.skin_color_bg_white));

        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            MultiSelectItem item = items.get(i);
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, 0, padding, 0);

            ImageView icon = new ImageView(context);
            icon.setImageDrawable(iconOf(item, i));
            row.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));

            TextView name = new TextView(context);
            name.setText(item.name);
            name.setTextColor(textPrimary);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            nameParams.leftMargin = dp(12);
            row.addView(name, nameParams);

            final CheckBox check = new CheckBox(context);
            check.setChecked(selected.contains(i));
            // The checkbox is display-only. The row's click listener toggles the set and then
            // mirrors the result into the box, so the set stays the single source of state.
            check.setClickable(false);
            row.addView(check, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selected.contains(index)) {
                        selected.remove(index);
                    } else {
                        selected.add(index);
                    }
                    check.setChecked(selected.contains(index));
                }
            });
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        // The scroll area is 48 dp per row, up to six rows. For example, 10 items give 288 dp and
        // scroll; an empty list gives height 0.
        int maxHeight = dp(48) * Math.min(items.size(), 6);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxHeight));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        TextView all = makeButton("全选", textPrimary);
        TextView ok = makeButton("确定", ContextCompat.getColor(context, R.color.skin_color_text_blue));
        buttons.addView(all, new LinearLayout.LayoutParams(0, dp(44), 1f));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, dp(44), 1f));
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final LinearLayout rows = list;
        all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts as a toggle: if every row is already selected, all are cleared, otherwise
                // all are selected. The test compares the selection size with the row count.
                boolean allSelected = selected.size() == rows.getChildCount();
                selected.clear();
                for (int i = 0; i < rows.getChildCount(); i++) {
                    if (!allSelected) {
                        selected.add(i);
                    }
                    // Position 2 is the checkbox because each row adds icon, name and checkbox in
                    // that order. Any change to the row layout must keep this index in step.
                    CheckBox box = (CheckBox) ((ViewGroup) rows.getChildAt(i)).getChildAt(2);
                    box.setChecked(!allSelected);
                }
            }
        });

        popupWindow = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The background, together with outside-touchable and focusable, lets taps outside the
        // window and the back key dismiss it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (arrowView != null) {
                    // Runs on every dismissal, whether it comes from confirm, an outside tap or a
                    // later call to show.
                    arrowView.animate().rotation(0).setDuration(150).start();
                }
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, so the arrow reset starts before the selection is delivered.
                // The listener gets a copy, so further changes to the local set cannot reach it.
                popupWindow.dismiss();
                if (listener != null) {
                    listener.onSelected(new HashSet<>(selected));
                }
            }
        });
        if (arrowView != null) {
            arrowView.animate().rotation(180).setDuration(150).start();
        }
        // Drops the window below the anchor at full width, with its height wrapping the content.
        popupWindow.showAsDropDown(anchor);
    }

    private TextView makeButton(String text, int color) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        return tv;
    }

    private Drawable iconOf(MultiSelectItem item, int position) {
        if (!TextUtils.isEmpty(item.iconName)) {
            Drawable d = JZImageView.loadNamedDrawable(context, item.iconName);
            if (d != null) {
                // SRC_IN keeps the icon's shape and replaces its colors with the item color.
                d.setColorFilter(item.color, android.graphics.PorterDuff.Mode.SRC_IN);
                return d;
            }
        }
        // 没有图标时用名字的第一个字；颜色值不是 ARGB 时当作调色板下标
        int color = (item.color >>> 24) == 0 ? AVATAR_COLORS[Math.abs(item.color) % AVATAR_COLORS.length] : item.color;
        LetterAvatarDrawable avatar = new LetterAvatarDrawable(item.name, color);
        // A fixed 14 dp text gives the avatar an intrinsic size of twice that, which the
        // ImageView's 24 dp box scales down to fit.
        avatar.setTextSize(dp(14));
        return avatar;
    }

    private int dp(float value) {
        // Adds 0.5 before truncating to round to the nearest pixel. For example, 14 dp at density
        // 2.625 is 36.75, which becomes 37.
        return (int) (value * density + 0.5f);
    }

    public static class MultiSelectItem {
        /**
         * A null or empty iconName makes the row show the letter avatar instead.
         */
        public final String iconName;
        public final String name;
        public final int color;

        /**
         * @param iconName 图标名，null 时显示名字的第一个字
         * @param color    图标颜色（ARGB），或成员的调色板下标
         */
        public MultiSelectItem(String iconName, String name, int color) {
            this.iconName = iconName;
            this.name = name;
            this.color = color;
        }
    }

    public interface MultiSelectListener {
        void onSelected(Set<Integer> selected);
    }
}
