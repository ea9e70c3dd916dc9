/*
 * Backs a ListView of charges that are grouped under day header rows, with one extra footer row
 * for load-more progress. Rows are type 0 (day node carrying a BillSummary), 1 or 2 (charge rows
 * with their own layouts), and index items.size() is always the footer, type 3. A tap on a charge
 * row the user owns selects it, which shows its edit and delete buttons and plays a slide
 * animation through the slide/previousSlide positions. Deleting updates the day group's totals
 * locally, then removes the record through DaoManager2 and posts change events. Binding the last
 * data row while loading can ask the LoadMoreListener for more data.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.BillSummary;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.ChargeListRow;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.ChargeDetailActivity;
import com.lormevio.accounting.jz.ChargeImageActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.model.ChargeSelection;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.ImageUtils;
import com.lormevio.accounting.util.LoadMoreFooter;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.PicassoTransformations;
import com.lormevio.accounting.util.Utility2;
import com.skin.manager.SkinManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.Date;
import java.util.List;

import io.reactivex.functions.Consumer;

public class AccountMainListAdapter extends BaseListAdapter<ChargeListRow> {
    public static final String TAG = "AccountMainListAdapter";

    /**
     * editPosition and deletePosition mark one row for a drop-in or slide-up animation. Each
     * setter clears the other, and both are reset to -1 when the animation ends.
     */
    private int editPosition = -1;
    private int deletePosition = -1;

    /**
     * slidePosition is the row animating its buttons in and previousSlidePosition the row
     * animating them out. Both return to -1 once an animation callback runs.
     */
    private int slidePosition = -1;
    private int previousSlidePosition = -1;
    private int selectedPosition = -1;

    private Transformation roundTransform;
    private Logger log = new Logger();
    private LoadMoreFooter.LoadMoreListener loadMoreListener;
    /**
     * Both flags are volatile because they may be written from the load-more callback while the
     * list binds rows.
     */
    private volatile boolean loadingMore = false;
    private volatile boolean hasMore = false;

    public AccountMainListAdapter(Context context) {
        super(context);
        float dp = context.getResources().getDisplayMetrics().density;
        // Thumbnails get a 3dp corner radius converted to pixels. For example, at density 2.0 this
        // is 6px.
        roundTransform = new PicassoTransformations.SquareTransformation(3 * dp);
    }

    public void showEditAt(int position) {
        editPosition = position;
        deletePosition = -1;
        notifyDataSetChanged();
    }

    public void showDeleteAt(int position) {
        deletePosition = position;
        editPosition = -1;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }


    /**
     * Position 0 is rejected as well as out-of-range values, and day nodes (type 0) cannot be
     * deleted directly.
     */
    private void deleteItem(final int position) {
        List<ChargeListRow> items = getItems();
        if (position <= 0 || position >= items.size()) {
            log.error("deleteItem with invalidate position !");
            return;
        }

        ChargeListRow row = items.get(position);
        if (row.type == 0) {
            log.error("deleteItem with invalidate position ! 删除日节点？？？");
            return;
        }

        int nodePosition;
        // 查找日节点
        for (nodePosition = position; nodePosition >= 0; --nodePosition) {
            if (items.get(nodePosition).type == 0) {
                break;
            }
        }
        if (nodePosition < 0) {
            log.error("deleteItem, dayNode not found !");
            return;
        }
        final ChargeItemData charge = row.charge;
        BillSummary group = items.get(nodePosition).group;
        // If this was the day's only charge, the day node goes too. The charge row is removed
        // first because nodePosition is below position and stays valid, while removing the node
        // first would shift the charge down by one.
        if (group.getCount() == 1) {
            //删除该item则该列表无内容，需要删除day节点和charge对应的item
            items.remove(position);
            items.remove(nodePosition);
        } else {
            // 移除该item
            items.remove(position);

            double money = group.getMoney();
            // Removing a type 0 charge subtracts its money from the group total, and any other
            // type adds it. For example, with a group total of 50 and a charge of 20, type 0 gives
            // 30 and another type gives 70.
            money += (charge.getType() == 0 ? (-charge.getMoney()) : charge.getMoney());
            // 设置新的分组总支出额

            group.setMoney(money);

            // 设置新的数据总条数
            group.setCount(group.getCount() - 1);
        }
        // The local rows and summary are changed and the selection is cleared before the deletion
        // runs. The error path only logs and shows a toast.
        clearSelection();

        // 删除记录
        DaoManager2.getInstance().getLedgerDao()
                .deleteChargeById(getContext(), charge.getChargeId())
                .compose(JZApp.rxSchedulers())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        // Events are posted only when at least one row was reported deleted.
                        if (integer > 0) {
                            // 发送删除事件
                            ChargeSelection changeData = new ChargeSelection(null, 2);
                            JZApp.getEventBus().post(changeData);

                            JZApp.notifyDataChanged();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        log.error("deleteChargeRecordById failed!", throwable);
                        Toast.makeText(getContext().getApplicationContext(),
                                "删除失败！", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Only charge rows (types 1 and 2) open the edit screen; day nodes are ignored.
     */
    private void editItem(int position) {
        List<ChargeListRow> items = getItems();
        ChargeListRow row = items.get(position);
        if (row.type == 1 || row.type == 2) {
            ChargeItemData charge = row.charge;
            getContext().startActivity(AddRecordActivity.newIntentForCharge(getContext(), charge.getChargeId()));
        }
    }

    /**
     * Returns false and skips the redraw when the position is already selected. Otherwise the old
     * selection becomes previousSlidePosition so its buttons animate out while the new row's
     * animate in. selectItem(-1) therefore hides the current row's buttons.
     */
    public boolean selectItem(int position) {
        if (selectedPosition == position) {
            return false;
        }
        previousSlidePosition = selectedPosition;
        slidePosition = position;
        selectedPosition = position;
        notifyDataSetChanged();
        return true;
    }

    public void clearSelection() {
        previousSlidePosition = slidePosition = selectedPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * The count is items plus one, so the footer always exists, even for an empty list.
     */
    @Override
    public int getCount() {
        // 多计一个footer
        return getItems().size() + 1;
    }

    @Override
    public Object getItem(int i) {
        // The footer index returns null because it has no ChargeListRow.
        return i >= getItems().size() ? null : getItems().get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * This must cover the row types 0 to 3 used by getItemViewType, or ListView recycling would
     * mix layouts.
     */
    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= getItems().size()) {
            return 3;
        }
        // The row's own type field is the view type, so any value outside 0 to 2 reaches the
        // default branch in getView and throws.
        return getItems().get(position).type;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        View view = convertView;
        if (view == null) {
            switch (type) {
                case 0:
                    view = getInflater().inflate(R.layout.view_main_accounting_item_node, parent, false);
                    break;
                case 1:
                    view = getInflater().inflate(R.layout.view_main_accounting_item_in, parent, false);
                    // Both charge layouts store their holder under the same tag key, and
                    // bindCharge reads it back with that key for either type.
                    view.setTag(R.layout.view_main_accounting_item_out,
                            new AccountMainViewHolder(view));
                    break;
                case 2:
                    view = getInflater().inflate(R.layout.view_main_accounting_item_out, parent, false);
                    view.setTag(R.layout.view_main_accounting_item_out,
                            new AccountMainViewHolder(view));
                    break;
                case 3:
                    FrameLayout footer = new FrameLayout(getContext());
                    footer.setLayoutParams(new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.MATCH_PARENT,
                            AbsListView.LayoutParams.WRAP_CONTENT));
                    view = footer;
                    getInflater().inflate(R.layout.load_more_footer, footer, true);
                    break;
                default:
                    throw new RuntimeException("Unknown type!->" + type);
            }
        }

        switch (type) {
            case 0:
                bindNode(view, position);
                break;
            case 2:
            case 1:
                bindCharge(view, position);
                break;
            case 3:
                bindFooter(view, position);
                break;
        }
        // A tap on any row other than the selected one clears the selection. For example, with row
        // 3 selected, tapping row 5 sets previousSlidePosition to 3 and selectedPosition to -1, so
        // row 3 animates its buttons away.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position != selectedPosition) {
                    selectItem(-1);
                }
            }
        });
        return view;
    }

    private void bindNode(View view, int position) {
        BillSummary summary = getItems().get(position).group;
        String balance = Utility2.formatMoney(summary.getMoney(), true, false);

        View rootNode = ViewFinder.findViewCached(view, R.id.root_node);
        TextView tvTotalEarn = (TextView) ViewFinder.findViewCached(view, R.id.total_earn);
        TextView tvDate = (TextView) ViewFinder.findViewCached(view, R.id.date);

        AbsListView.LayoutParams params = (AbsListView.LayoutParams) rootNode.getLayoutParams();
        // Heights are set on every bind because recycled node views may come from a different
        // position.
        if (position == 0) {
            // 第一个日期头部高度更高
            params.height = Utility2.dpToPx(getContext(), 65.0F);
        } else {
            params.height = Utility2.dpToPx(getContext(), 50.0F);
        }
        rootNode.setLayoutParams(params);

        // When the day total is negative, the two texts are swapped: the date goes into total_earn
        // and the formatted balance into date.
        if (summary.getMoney() < 0) {
            tvTotalEarn.setText(summary.getDateText());
            tvDate.setText(balance);
        } else {
            tvTotalEarn.setText(balance);
            tvDate.setText(summary.getDateText());
        }
    }

    private void bindFooter(View view, int position) {
        View footer = ViewFinder.findViewCached(view, R.id.load_more_footer);
        // The spinner shows only while loadingMore is true; setLoadingMore calls
        // notifyDataSetChanged so the footer rebinds.
        footer.setVisibility(isLoadingMore() ? View.VISIBLE : View.GONE);
    }

    private void bindCharge(View view, final int position) {
        AccountMainViewHolder holder = (AccountMainViewHolder) view.getTag(R.layout.view_main_accounting_item_out);
        // A recycled view may still carry translations or alpha from an earlier animation, so it
        // is reset before anything is bound.
        AnimationHelper.resetViews(holder);

        List<ChargeListRow> items = getItems();
        ChargeListRow row = items.get(position);
        final ChargeItemData charge = row.charge;
        assert charge != null;

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(charge.getThumbUrl())) {
                    Intent intent = ChargeImageActivity.getStartIntent(getContext(), charge);
                    getContext().startActivity(intent);
                }
            }
        });

        // Charges whose userId differs from the current user's open a read-only detail screen
        // instead of toggling the selection. For owned charges, a second tap on the selected row
        // deselects it.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 当前账本不是本人拥有(共享账本), 只预览内容
                if (!JZApp.getCurrentUser().getUserId().equals(charge.getUserId())) {
                    getContext().startActivity(ChargeDetailActivity.getStartIntent(getContext(), charge.getChargeId()));
                    return;
                }
                if (selectedPosition == position) {
                    selectItem(-1);
                } else {
                    selectItem(position);
                }
            }
        };
        holder.detailMsg.setOnClickListener(listener);
        holder.typeImage.setOnClickListener(listener);
        holder.typeImage.setBackgroundResource(R.drawable.list_selector_round);

        int circleBgFillColor = SkinManager.getInstance().getConfig().getColor("skin_color_bt_fill");
        if (circleBgFillColor == 0xFFFFFFFF) {
            circleBgFillColor = 0xFFFFFFFF;
        }

        // An unparseable or missing colour string falls back to opaque black for both the circle
        // stroke and the icon tint.
        int circleBgStrokeColor = 0xFF000000;
        try {
            circleBgStrokeColor = Color.parseColor(charge.getColor());
        } catch (Exception ignored) {
        }

        holder.typeImage.setImageState(new JZImageView.ImageStateBuilder()
                .setImage(charge.getIcon())
                .setCircleFillColor(circleBgFillColor)
                .setCircleStrokeColor(circleBgStrokeColor)
                .setImageColor(circleBgStrokeColor));

        String typeText = charge.getName() + Utility2.formatMoney(charge.getMoney(), false, false);
        holder.typeName.setText(typeText);

        StringBuilder builder = new StringBuilder();
        // The mark is shown only for chargeType 6. The mark and memo are joined with " | ", and
        // the memo view is hidden when both are empty.
        if (charge.getChargeType() == 6 && !TextUtils.isEmpty(charge.getMark()))
            builder.append(charge.getMark());

        if (!TextUtils.isEmpty(charge.getMemo())) {
            if (builder.length() > 0) builder.append(" | ");
            builder.append(charge.getMemo());
        }
        holder.memo.setText(builder);
        holder.memo.setVisibility(builder.length() > 0 ? View.VISIBLE : View.GONE);
        if (TextUtils.isEmpty(charge.getThumbUrl())) {
            // Cancelling stops a pending load for the previous item from landing on this recycled
            // ImageView.
            Picasso.with(getContext()).cancelRequest(holder.image);
            // 设置一个空图片, 否则将保留上一个item的bitmap数据
            holder.image.setImageResource(0);
            holder.image.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.VISIBLE);
            Picasso.with(getContext())
                    .load(ImageUtils.getImageSource(getContext(), charge.getThumbUrl()))
                    .transform(roundTransform)
                    .fit()
                    .tag("AccountMainListAdapter")
                    .noFade()
                    .into(holder.image);
        }

        // getCount() - 2 equals the index of the last data row. For example, with 10 items
        // getCount is 11 and the check fires at position 9. While loading, setHasMore(true) hands
        // the decision to the listener's onLoadMore.
        if (isLoadingMore() && !hasMore()) {
            if (position >= getCount() - 2) {
                setHasMore(true);
            }
        }

        // The divider under the final data row is hidden.
        if (position == getItems().size() - 1) {
            holder.bottomLine.setVisibility(View.INVISIBLE);
        } else {
            holder.bottomLine.setVisibility(View.VISIBLE);
        }

        if (selectedPosition == position) {
            holder.editButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editItem(position);
                }
            });
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteItem(position);
                }
            });
        } else {
            holder.editButton.setVisibility(View.INVISIBLE);
            holder.deleteButton.setVisibility(View.INVISIBLE);
            holder.editButton.setOnClickListener(null);
            holder.deleteButton.setOnClickListener(null);
        }
        animateItem(holder, position);
    }

    /**
     * The checks run in a fixed priority: slide in, slide out, edit drop-in, then delete slide-up.
     * Each completion callback resets its positions so the animation plays once and not again on
     * later rebinds.
     */
    private void animateItem(AccountMainViewHolder viewHolder, int position) {
        if (slidePosition == position) {
            AnimationHelper.animateShow(viewHolder, new Runnable() {
                @Override
                public void run() {
                    resetSlideState();
                }
            });
        } else if (previousSlidePosition == position) {
            AnimationHelper.animateHide(viewHolder, new Runnable() {
                @Override
                public void run() {
                    resetSlideState();
                }
            });
        } else if (editPosition == position) {
            AnimationHelper.animateDropIn(viewHolder, new Runnable() {
                @Override
                public void run() {
                    resetEditState();
                }
            });
        } else if (deletePosition == position) {
            AnimationHelper.animateSlideUp(viewHolder, new Runnable() {
                @Override
                public void run() {
                    resetEditState();
                }
            });
        }
    }

    private void resetEditState() {
        editPosition = deletePosition = -1;
    }

    private void resetSlideState() {
        slidePosition = previousSlidePosition = -1;
    }

    /**
     * Returns the bill date of the last row when there are at least two rows, which expects the
     * last row to be a charge. With zero or one row it returns null.
     */
    public Date getLastDate() {
        List<ChargeListRow> rows = getItems();
        Date date = null;
        if (rows.size() > 1) {
            ChargeListRow row = rows.get(rows.size() - 1);
            date = row.charge.getBillDate();
        }
        return date;
    }

    /**
     * Day nodes are skipped, and the first charge row whose chargeId equals the given charge's is
     * returned, or -1 if none matches.
     */
    public int indexOfCharge(UserCharge charge) {
        int found = -1;
        List<ChargeListRow> rows = getItems();
        for (int i = 0, size = rows.size(); i < size; ++i) {
            ChargeListRow row = rows.get(i);
            if (row.type == 0) {
                continue;
            }

            if (row.charge.getChargeId().equals(charge.getChargeId())) {
                found = i;
                break;
            }
        }
        return found;
    }


    /**
     * The constructor looks up each child view once per inflated row; itemLayout is the same view
     * as itemView.
     */
    public static final class AccountMainViewHolder {
        final View itemView;
        final View itemLayout;
        final TextView memo;
        final ImageView image;
        final JZImageView typeImage;
        final ImageView editButton;
        final ImageView deleteButton;
        final View bottomLine;
        final TextView typeName;
        final View detailMsg;

        AccountMainViewHolder(View itemView) {
            this.itemView = itemView;
            this.itemLayout = itemView;
            this.memo = (TextView) itemView.findViewById(R.id.memo);
            this.image = (ImageView) itemView.findViewById(R.id.image);
            this.typeImage = (JZImageView) itemView.findViewById(R.id.type_image);
            this.editButton = (ImageView) itemView.findViewById(R.id.charge_edit);
            this.deleteButton = (ImageView) itemView.findViewById(R.id.charge_delete);
            this.bottomLine = itemView.findViewById(R.id.line_bottom);
            this.typeName = (TextView) itemView.findViewById(R.id.type);
            this.detailMsg = itemView.findViewById(R.id.detail_msg);
        }
    }

    public void setLoadMoreListener(LoadMoreFooter.LoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
        notifyDataSetChanged();
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    /**
     * When not loading, hasMore is forced to false whatever is passed. When loading and true is
     * passed with a listener set, the listener's onLoadMore result is stored. Otherwise the given
     * value is stored as is.
     */
    public void setHasMore(boolean hasMore) {
        if (!isLoadingMore()) {
            this.hasMore = false;
        } else if (loadMoreListener != null && hasMore) {
            this.hasMore = loadMoreListener.onLoadMore();
        } else {
            this.hasMore = hasMore;
        }
    }

    public boolean hasMore() {
        return hasMore;
    }
}
