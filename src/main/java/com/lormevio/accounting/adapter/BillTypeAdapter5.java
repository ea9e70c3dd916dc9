/*
 * Shows the bill categories of one type as a grid with a trailing "add" tile, and tracks which
 * category is selected. Selection changes are posted as BillTypeHolder events, and the selected
 * row is redrawn in the category's colour. A long press on a row switches every row into editing
 * mode: clicks then open a reusable edit/delete popup instead of selecting. Drag moves are written
 * back as 1-based orders after a 1.5 s pause. The first time more than three rows are shown, the
 * third row is selected and a one-off long-press hint bubble is anchored under it.
 */
package com.lormevio.accounting.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.jz.AddUserBillTypeActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.model.BillTypeHolder;
import com.lormevio.accounting.model.ChargeTypeSelectedEvent;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.ShadowBubbleDrawable;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Utility2;
import com.skin.core.SkinConfig;
import com.skin.core.SkinManager;

import io.reactivex.functions.Consumer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.List;

/**
 * 记一笔页面的账目类别列表适配器，最后一项为添加按钮，支持长按编辑、拖动排序
 */
public class BillTypeAdapter5 extends BaseDragAdapter<UserBillType, BillTypeAdapter5.CategoryViewHolder> {

    /**
     * Values for mode; editing shows the delete badge on every category and turns row clicks into
     * the edit popup.
     */
    public static final int MODE_NORMAL = 0;
    public static final int MODE_EDITING = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface ModeFlag {
    }

    /**
     * Preference flag read with a default of true, so the long-press hint appears until its bubble
     * is dismissed once.
     */
    private static final String PREF_FIRST_EDIT_HINT = "AddRecordFirstEditBillType1";

    private Context context2;

    private int mode;

    private PopupWindow editPopup;

    /**
     * Index of the selected category in items, or -1 for none; callers can set values at or past
     * items.size(), which getSelectedBillType treats as nothing selected.
     */
    private int selectedPosition;

    private Logger logger = new Logger();

    /**
     * 上一个选中的billType对应的颜色
     */
    private String selectedColor;

    /**
     * Skin config cached at construction; binding reads its text colours from here while other
     * methods fetch the config again on each call.
     */
    private SkinConfig skinManager;

    /**
     * Category kind; 0 picks the income analytics event on the add tile, any other value the
     * expense event, and it is passed to the add screen.
     */
    private int categoryType;

    /**
     * Appends at items.size() - 1 after the add, which is the slot just before the add tile; null
     * is ignored.
     */
    public void addItem2(UserBillType item) {
        if (item != null) {
            items.add(item);
            notifyItemInserted(items.size() - 1);
        }
    }

    @Override
    public void setItems(List<UserBillType> typeList, boolean clear) {
        super.setItems(typeList, clear);
        // The count includes the add tile, so "> 3" means at least three categories and row 2 is a
        // category.
        if (shouldShowHint() && getItemCount() > 3) {
            JZApp.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Posted rather than called directly so the selection runs after the new items
                    // are in place.
                    setSelectedPosition(2);
                }
            });
            JZApp.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again after 200 ms because the hint may have been dismissed in the
                    // meantime; the "showHint" payload lets the bind draw the bubble.
                    if (shouldShowHint() && getItemCount() > 3) {
                        notifyItemChanged(2, "showHint");
                    }
                }
            }, 200);
        }
    }

    /**
     * Matches by getBillId and appends the item when no id matches. For a replacement there is no
     * separate change notice: setSelectedPosition redraws that same row.
     */
    public void updateItem(UserBillType item) {
        int position = -1;
        for (int i = 0, size = items.size(); i < size; i++) {
            if (items.get(i).getBillId().equals(item.getBillId())) {
                position = i;
                break;
            }
        }
        if (position == -1) {
            items.add(item);
            position = items.size() - 1;
            notifyItemInserted(position);
        } else {
            items.set(position, item);
        }
        setSelectedPosition(position);
    }

    public CategoryViewHolder createCategoryViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context2).inflate(R.layout.list_charge_category_item, parent, false);
        final CategoryViewHolder holder = new CategoryViewHolder(this, v);
        // View type 1 is the trailing add tile.
        if (viewType == 1) {//添加按钮
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (categoryType == 0) {
                        Analytics.trackEvent(JZApp.getAppContext(), "add_record_bill_in", "记一笔-添加收入类别");
                    } else {
                        Analytics.trackEvent(JZApp.getAppContext(), "add_record_bill_out", "记一笔-添加支出类别");
                    }
                    // Leaves editing mode and posts a ChargeTypeSelectedEvent before opening the
                    // add screen; context2 must be an Activity for the cast to work.
                    setMode(MODE_NORMAL);
                    JZApp.getSettings().post(new ChargeTypeSelectedEvent());
                    ((Activity) context2).startActivityForResult(AddUserBillTypeActivity.createIntent(getContext(), categoryType),
                            53);
                }
            });

        } else {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mode != MODE_EDITING) {
                        // Outside editing mode a click selects the row; a NO_POSITION click here
                        // sets the selection to -1.
                        setSelectedPosition(holder.getAdapterPosition());
                    } else {
                        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                            return;//adapter position为-1时忽略
                        }
                        showEditPopup(holder);
                    }
                }
            });
            // Oval background for the delete badge, tinted later by showEditPopup and restored on
            // dismiss.
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            bg.setColor(SkinManager.getInstance().getSkinConfig().getColor("skin_color_divider"));
            holder.deleteView.setBackgroundDrawable(bg);
        }
        return holder;
    }

    private void dismissEditPopup() {
        if (editPopup != null && editPopup.isShowing()) {
            editPopup.dismiss();
        }
    }

    /**
     * The popup is built once and reused; its bubble arrow sits at half the edit button's layout
     * width. The badge is rotated 45° and tinted while the popup is open. Each call replaces the
     * dismiss and button listeners, so they act on the latest holder and the position captured
     * here.
     */
    private void showEditPopup(CategoryViewHolder holder) {
        final int position = holder.getAdapterPosition();
        int color = SkinManager.getInstance().getSkinConfig().getColor("skin_color_text_second");
        if (editPopup == null) {
            int p = Utility2.dpToPx(getContext(), 4);
            int angle = Utility2.dpToPx(getContext(), 6);
            View contentView = LayoutInflater.from(getContext()).inflate(R.layout.view_user_bill_edit, null);
            View view = contentView.findViewById(R.id.edit_type);
            editPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            editPopup.setBackgroundDrawable(new ShadowBubbleDrawable(p, color, view.getLayoutParams().width / 2, angle, 0, 0));
            editPopup.setOutsideTouchable(true);
            editPopup.setFocusable(true);
        }
        holder.deleteView.setPivotX(holder.deleteView.getWidth() / 2);
        holder.deleteView.setPivotY(holder.deleteView.getHeight() / 2);
        holder.deleteView.setRotation(45);
        holder.deleteView.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        View editType = editPopup.getContentView().findViewById(R.id.edit_type);
        View deleteType = editPopup.getContentView().findViewById(R.id.delete_type);
        int w = editType.getLayoutParams().width / 2;
        // Shifting left by half the edit button width and down by half the badge height places the
        // arrow under the badge's centre.
        editPopup.showAsDropDown(holder.deleteView, -w, holder.deleteView.getHeight() / 2);
        editPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                int color = SkinManager.getInstance().getSkinConfig().getColor("skin_color_divider");
                holder.deleteView.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                holder.deleteView.setRotation(0);
            }
        });
        editType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissEditPopup();
                modifyItem(position);
                // After "edit" the adapter returns to normal mode before the edit screen shows;
                // "delete" keeps editing mode.
                setMode(MODE_NORMAL);
                JZApp.getSettings().post(new ChargeTypeSelectedEvent());
            }
        });
        deleteType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissEditPopup();
                deleteItem(position);
            }
        });
    }

    private boolean shouldShowHint() {
        return Utility2.getBoolean(context2, PREF_FIRST_EDIT_HINT, true);
    }

    /**
     * Builds the hint bubble and measures it unconstrained to get its width w. It is then centred
     * under the icon: with w = 200 px and a 60 px icon the x offset is -100 + 30 = -70. Dismissing
     * it in any way stores false, so shouldShowHint stops returning true.
     */
    private void showLongPressHint(final CategoryViewHolder holder) {
        int padding = Utility2.dpToPx(context2, 12);
        int verticalPadding = Utility2.dpToPx(context2, 7);
        int p = Utility2.dpToPx(context2, 4);
        int color = SkinManager.getInstance().getSkinConfig().getColor("skin_color_text_second");
        int angle = Utility2.dpToPx(getContext(), 6);
        TextView textView = new TextView(getContext());
        textView.setText("长按可移动、修改、删除类别");
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        textView.setPadding(padding, verticalPadding, padding, verticalPadding);
        textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int w = textView.getMeasuredWidth();
        final PopupWindow popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ShadowBubbleDrawable(p, color, w / 2, angle, 0, 0));
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        popup.showAsDropDown(holder.icon, -w / 2 + holder.icon.getWidth() / 2, 10);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Utility2.saveBoolean(context2, PREF_FIRST_EDIT_HINT, false);
            }
        });
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // The edit popup is shared across rows, so it is closed when the adapter leaves its
        // RecyclerView.
        dismissEditPopup();
        super.onDetachedFromRecyclerView(recyclerView);
    }

    public BillTypeAdapter5(RecyclerView typeRv) {
        super(typeRv);
        // The context comes from the RecyclerView; the add tile and modifyItem cast it to
        // Activity.
        context2 = typeRv.getContext();
        skinManager = SkinManager.getInstance().getSkinConfig();
    }


    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Posts a BillTypeHolder even when the new position has no category, in which case it carries
     * null. selectedColor takes the colour of the row at the old index, clamped to the last item.
     * With an empty list the clamped index is -1, and the exception is logged rather than thrown.
     */
    public void setSelectedPosition(int pos) {
        int prevSelectedPosition = selectedPosition;
        selectedPosition = pos;
        UserBillType billType = getSelectedBillType();
        JZApp.getSettings().post(new BillTypeHolder(billType));
        if (prevSelectedPosition >= 0) {
            try {
                selectedColor = items.get(Math.min(prevSelectedPosition, items.size() - 1)).getColor();
                notifyItemChanged(prevSelectedPosition);
            } catch (IndexOutOfBoundsException e) {
                logger.error("get chargetype item failed ", e);
            }
        }
        if (selectedPosition >= 0) {
            notifyItemChanged(selectedPosition);
        }
    }

    public String getSelectedColor() {
        return selectedColor;
    }

    /**
     * Returns null for -1 and for the add tile's position.
     */
    @android.support.annotation.Nullable
    public UserBillType getSelectedBillType() {
        if (selectedPosition >= 0 && selectedPosition < items.size()) {
            UserBillType type = items.get(selectedPosition);
            return type;
        } else {
            return null;
        }
    }

    /**
     * 选定账目分类
     *
     * @param billType 需要选定的账目分类名称
     * @return 是否选定成功, 若失败则取消选中
     */
    public boolean selectBillType(UserBillType billType) {
        // Matches by getBillId; billType must be non-null. When no id matches, the selection is
        // cleared, and that also posts a BillTypeHolder carrying null.
        boolean ret;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getBillId().equals(billType.getBillId())) {
                setSelectedPosition(i);
                return true;
            }
        }

        setSelectedPosition(-1);
        ret = false;
        return ret;
    }

    public void setCategoryType(int categoryType) {
        this.categoryType = categoryType;
    }

    public int getCategoryType() {
        return categoryType;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(@BillTypeAdapter5.ModeFlag int mode) {
        updateMode(mode, -1);
    }

    /**
     * Redraws only when the mode really changes, and skips editingPosition so the pressed row
     * keeps its grey look. With 5 items and editingPosition 2, the ranges are 0–1 and 3–5, where 5
     * is the add tile. Without a valid position, rows 0–4 are redrawn and the add tile is not.
     */
    public void updateMode(@BillTypeAdapter5.ModeFlag int mode, int editingPosition) {
        if (this.mode != mode) {
            this.mode = mode;
            if (editingPosition >= 0 && editingPosition < items.size()) {
                notifyItemRangeChanged(0, editingPosition);
                notifyItemRangeChanged(editingPosition + 1, items.size() - editingPosition);
            } else {
                notifyItemRangeChanged(0, items.size());
            }
        }
    }

    static class CategoryViewHolder extends DragItemHolder {

        final JZImageView icon;
        final TextView nameView;
        final ImageView deleteView;
        private BillTypeAdapter5 adapter5;

        public CategoryViewHolder(BillTypeAdapter5 adapter5, View itemView) {
            super(adapter5, itemView);
            this.adapter5 = adapter5;
            icon = (JZImageView) itemView.findViewById(R.id.category_img);
            nameView = (TextView) itemView.findViewById(R.id.category_name);
            deleteView = (ImageView) itemView.findViewById(R.id.category_delete);
        }

        /**
         * The add tile ignores this. For a category row, it greys the icon, hides its badge and
         * puts the other rows into editing mode. The event is posted only on the first switch into
         * editing mode; the analytics event is tracked each time.
         */
        @Override
        public void onItemSelected() {
            if (getItemViewType() == 1) {
                return;
            }
            icon.setFill(Color.parseColor("#dddddd"), false);
            deleteView.setVisibility(View.INVISIBLE);
            if (adapter5.getMode() != MODE_EDITING) {
                adapter5.updateMode(MODE_EDITING, getAdapterPosition());
                JZApp.getSettings().post(new ChargeTypeSelectedEvent());
            }
            Analytics.trackEvent(JZApp.getAppContext(), "bill_type_edit", "记一笔长按编辑");
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the add tile after the categories.
        return items.size() + 1;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCategoryViewHolder(parent, viewType);
    }

    public void bindViewHolderWithPayloads(final CategoryViewHolder holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
        // The hint is shown only for a category at position 2 whose first payload is "showHint".
        // It is posted to the item view so the popup anchors after the row has been laid out.
        if (position == 2 && payloads.size() > 0 && "showHint".equals(payloads.get(0)) &&
                getItemViewType(position) == 0) {
            holder.itemView.post(new Runnable() {
                @Override
                public void run() {
                    showLongPressHint(holder);
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position, List<Object> payloads) {
        bindViewHolderWithPayloads(holder, position, payloads);
    }

    @Override
    public void onBindViewHolder(final CategoryViewHolder holder, int position) {
        bindCategoryHolder(holder, position);
    }

    public void bindCategoryHolder(final CategoryViewHolder holder, int position) {
        // Holders are recycled, so the previous image state is cleared before either branch sets a
        // new one.
        holder.icon.resetImage();
        if (getItemViewType(position) == 1) {
            holder.nameView.setText("添加");
            holder.icon.setImageResource(R.drawable.ic_add);
            int color = SkinManager.getInstance().getSkinConfig().getColor("skin_color_text_second");
            holder.icon.setImageColor(color);
            holder.icon.refreshImage();
            holder.deleteView.setVisibility(View.INVISIBLE);
        } else {
            UserBillType billType = items.get(position);
            holder.nameView.setText(billType.getName());
            JZImageView.ImageStateBuilder stateBuilder = new JZImageView.ImageStateBuilder().icon(billType.getIcon());
            if (mode == MODE_EDITING) {
                //编辑模式，显示删除符号
                stateBuilder.imageColor(billType.getColor());
                holder.deleteView.setVisibility(View.VISIBLE);
                holder.nameView.setTextColor(skinManager.getColor("skin_color_text_primary"));
            } else {
                // The selected row colours its name with the category colour, adding a missing "#"
                // ("ff8800" becomes "#ff8800"). It falls back to the primary text colour when the
                // colour is empty or fails to parse, and the icon is also filled with the category
                // colour.
                if (position == selectedPosition) {
                    int color;
                    if (TextUtils.isEmpty(billType.getColor())) {
                        color = skinManager.getColor("skin_color_text_primary");
                    } else {
                        try {
                            String colorStr = billType.getColor();
                            if (!colorStr.startsWith("#")) {
                                colorStr = "#" + colorStr;
                            }
                            color = Color.parseColor(colorStr);
                        } catch (Exception e) {
                            color = skinManager.getColor("skin_color_text_primary");
                        }
                    }
                    holder.nameView.setTextColor(color);
                    stateBuilder.imageColor(billType.getColor())
                            .fillColor(billType.getColor());
                } else {
                    holder.nameView.setTextColor(skinManager.getColor("skin_color_text_primary"));
                    stateBuilder.imageColor(billType.getColor());
                }
                holder.deleteView.setVisibility(View.INVISIBLE);
            }
            holder.icon.setImageState(stateBuilder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(CategoryViewHolder holder) {
        detachViewHolder(holder);
    }

    public void detachViewHolder(final CategoryViewHolder holder) {
        // Cancels any running item view animation before the base detach handling.
        holder.itemView.animate().cancel();
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public int getItemViewType(int position) {
        // 0 for a category, 1 for the single add tile after the last category.
        return position < items.size() ? 0 : 1;
    }

    private Runnable saveOrderTask = new Runnable() {
        @Override
        public void run() {
            // Orders are 1-based in list order: three items get 1, 2 and 3. The list is passed to
            // saveOrder as an unmodifiable view.
            int pos = 1;
            for (UserBillType billType : items) {
                billType.setOrder(pos);
                pos++;
            }
            saveOrder(Collections.unmodifiableList(items));
        }
    };

    private void scheduleSaveOrder() {
        Handler handler = JZApp.getMainHandler();
        // Removing the pending task first turns a burst of drag moves into one save, 1.5 s after
        // the last move.
        handler.removeCallbacks(saveOrderTask);
        handler.postDelayed(saveOrderTask, 1500);
    }

    /**
     * 保存新的排序
     *
     * @param items 经过排序后的billType列表
     */
    private void saveOrder(List<UserBillType> items) {
        // The Integer result is only logged as the change count.
        DaoManager2.getInstance().getUserBillTypeService()
                .saveBillTypeOrder(JZApp.getAppContext(), items)
                .compose(JZApp.<Integer>getSingleTransformer())
                .subscribe(new Consumer<Integer>() {

                    @Override
                    public void accept(Integer num) throws Exception {
                        logger.debug("saveOrder ok, change count %d", num);
                    }

                });
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        //如果正在从/到添加按钮位置移动，不让它移动
        if (fromPosition >= items.size() || toPosition >= items.size()) {
            return false;
        }
        // The selected category is captured before the move so its new index can be found
        // afterwards.
        UserBillType selected = getSelectedBillType();
        if (super.onItemMove(fromPosition, toPosition)) {
            if (selectedPosition == fromPosition) {
                selectedPosition = toPosition;
            } else if (selected != null) {
                // A move that does not involve the selected row keeps the same category selected
                // at its new index.
                selectedPosition = items.indexOf(selected);
            }
            scheduleSaveOrder();
            return true;
        }
        return false;
    }

    /**
     * The row is removed from items before the asynchronous database delete, so the list updates
     * at once.
     */
    private void deleteItem(final int order) {
        if (order < 0 || order >= items.size()) {
            logger.error("deleteItem with illegal position->%d", order);
            return;
        }
        UserBillType billType = items.remove(order);
        DaoManager2.getInstance().getUserBillTypeService().deleteBillType(context2, billType)
                .subscribeOn(JZApp.getNetworkScheduler())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        logger.debug("deleteItem ok");
                    }

                });
        notifyItemRemoved(order);
        if (selectedPosition == order) {//如果删除的是选中的，就默认选择第一项
            // Reset to -1 first so setSelectedPosition does not try to recolour or refresh the
            // removed index; afterwards the first remaining category, if any, is selected.
            selectedPosition = -1;
            if (items.size() > 0) {
                setSelectedPosition(0);
            } else {
                setSelectedPosition(-1);
            }
        } else if (selectedPosition > order) {
            // Keeps the same category selected, with no new event: with selection at 4 and row 1
            // deleted, it becomes 3.
            selectedPosition--;
        }
    }

    private void modifyItem(int position) {
        if (position < 0 || position >= items.size()) {
            logger.error("Modify item with illegal position->%d", position);
            return;
        }
        UserBillType billType = items.get(position);
        Activity activity = (Activity) getContext();
        // Uses the same request code, 53, as the add tile, so the screen's result comes back under
        // one code.
        activity.startActivityForResult(AddUserBillTypeActivity.createEditIntent(activity, billType),
                53);
    }
}
