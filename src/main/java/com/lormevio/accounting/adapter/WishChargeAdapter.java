/*
 * Lists a wish's plus and minus records as a timeline, adding synthetic rows for the wish's start
 * and, once it has ended, its end. getCount and getView share one mapping from list position to
 * record index, and that mapping depends on whether the wish is still in progress. While it is, a
 * tap on a record row selects it: selectPosition and clearSelection store the state, and
 * animateItem plays a reveal or hide animation that swaps the row's texts for edit and delete
 * buttons. Deleting removes the record locally, deletes it in the background, corrects the saved
 * total and posts the updated wish as an event.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.view.ViewPropertyAnimatorCompatSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.WishData;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.db.WishCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.WishDetailActivity;
import com.lormevio.accounting.jz.WishSaveMoneyActivity;
import com.lormevio.accounting.model.WishItem;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Utility2;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import io.reactivex.functions.Consumer;

public class WishChargeAdapter extends BaseListAdapter<WishCharge> {


    /**
     * Saved amount passed to the edit screen and corrected after each successful delete.
     */
    private double totalSaved;

    private Wish wish;

    private DecimalFormat amountFormat = new DecimalFormat("0.00");

    /**
     * Two-digit year, month and day separated by dots, in the Chinese locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yy.MM.dd", Locale.CHINA);

    public WishChargeAdapter(Context context, Wish wish, double totalSaved) {
        super(context);
        this.wish = wish;
        this.totalSaved = totalSaved;
    }

    /**
     * Leaves wish null and totalSaved at 0; getCount and getView both dereference wish.
     */
    public WishChargeAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View chargeView = convertView;
        if (chargeView == null) {
            chargeView = LayoutInflater.from(getContext()).inflate(R.layout.view_wish_charge_list_item, parent, false);
            // The holder is stored with the layout id as its tag key, leaving the plain tag free.
            chargeView.setTag(R.layout.view_wish_charge_list_item, new ChargeViewHolder(chargeView));
        }
        ChargeViewHolder holder = (ChargeViewHolder) chargeView.getTag(R.layout.view_wish_charge_list_item);
        View lineUp = holder.lineUp;
        ViewGroup.LayoutParams params = lineUp.getLayoutParams();
        // The first row gets a 54dp upper line and the others 27dp, converted to pixels for the
        // device.
        params.height = position == 0 ? Utility2.dip2px(getContext(), 54.0f) : Utility2.dip2px(getContext(), 27.0f);
        lineUp.setLayoutParams(params);
        // The last row, always the wish's start, has no line below it.
        holder.lineDown.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
        TextView moneyText = holder.moneyText;
        TextView dateText = holder.dateText;
        TextView memoText = holder.memoText;

        // Alphas are reset because a recycled row may still be faded from a reveal animation.
        moneyText.setAlpha(1.0f);
        dateText.setAlpha(1.0f);
        memoText.setAlpha(1.0f);
        // For an ended wish, position 0 is the end event, the last position is the start, and
        // position p in between shows record p - 1; e.g. 3 records give 5 rows, and row 2 shows
        // record 1.
        if (!isInProgress()) {
            if (position == 0) {
                // Status 1 is shown as completed, and any other ended status as terminated.
                if (wish.getStatus() == 1) {
                    moneyText.setText("完成心愿");
                } else {
                    moneyText.setText("终止心愿");
                }
                dateText.setText(dateFormat.format(wish.getEndDate()));
                memoText.setText("");
            } else if (position == getCount() - 1) {
                moneyText.setText("许下心愿");
                dateText.setText(dateFormat.format(wish.getStartDate()));
                memoText.setText("");
            } else {
                WishCharge wishCharge = getItems().get(position - 1);
                double money = wishCharge.getMoney();
                // Type 0 is shown with a plus sign and any other type with a minus.
                if (wishCharge.getType() == 0) {
                    moneyText.setText("+".concat(amountFormat.format(money)));
                } else {
                    moneyText.setText("-".concat(amountFormat.format(money)));
                }
                dateText.setText(dateFormat.format(wishCharge.getBillDate()));
                memoText.setText(wishCharge.getMemo());
            }
        } else {
            // In progress there is no end row, so position p shows record p directly and only the
            // last row is the start.
            if (position == getCount() - 1) {
                moneyText.setText("许下心愿");
                dateText.setText(dateFormat.format(wish.getStartDate()));
                memoText.setText("");
            } else {
                WishCharge wishCharge = getItems().get(position);
                double money = wishCharge.getMoney();
                if (wishCharge.getType() == 0) {
                    moneyText.setText("+".concat(amountFormat.format(money)));
                } else {
                    moneyText.setText("-".concat(amountFormat.format(money)));
                }
                dateText.setText(dateFormat.format(wishCharge.getBillDate()));
                memoText.setText(wishCharge.getMemo());
            }
        }
        // Buttons are wired only for the selected row and cleared for the rest, since recycled
        // views keep their old listeners.
        if (selectedPosition == position) {
            holder.editButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editCharge(position);
                }
            });
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteCharge(position);
                }
            });
        } else {
            holder.editButton.setVisibility(View.INVISIBLE);
            holder.deleteButton.setVisibility(View.INVISIBLE);
            holder.editButton.setOnClickListener(null);
            holder.deleteButton.setOnClickListener(null);
        }
        holder.clickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows can be selected only while the wish is in progress and never on the start
                // row, so a selected position is always a direct record index.
                boolean clickable = isInProgress() && position != getCount() - 1;
                if (clickable) {
                    // Tapping the selected row again deselects it.
                    if (selectedPosition == position) {
                        selectPosition(-1);
                    } else {
                        selectPosition(position);
                    }
                }
            }
        });
        // Runs after texts and buttons are bound, so a reveal starts from fully visible texts.
        animateItem(holder, position);
        return chargeView;
    }

    private void editCharge(int position) {
        // Position indexes getItems() directly, which holds because rows can only be selected
        // while the wish is in progress.
        WishCharge charge = getItems().get(position);
        // Type 0 records are shown with a plus, so true is passed for them.
        boolean saveOrGet = charge.getType() == 0;
        Context context = getContext();
        Intent intent = WishSaveMoneyActivity.createIntent(context, wish, totalSaved, charge, saveOrGet,
                WishDetailActivity.class.getName());
        context.startActivity(intent);
        // The selection is cleared 500 ms later, after the edit screen has been started.
        JZApp.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                clearSelection();
            }
        }, 500);

    }

    private void deleteCharge(int position) {
        List<WishCharge> charges = getItems();
        final WishCharge charge = charges.get(position);
        // The record leaves the local list and the selection is cleared before the database call,
        // so the row disappears at once.
        charges.remove(charge);
        clearSelection();
        DaoManager2.getInstance().getWishChargeDao().modifyWishCharge(getContext(),
                JZApp.loadCurrentUser(), charge, 2)
                .compose(JZApp.getSingleIoTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        handleResult(integer);
                    }

                    public void handleResult(Integer changeCount) throws Exception {
                        if (changeCount > 0) {
                            Toast.makeText(getContext(), "删除成功", Toast.LENGTH_SHORT).show();
                            // Undoes the record's effect on the total: deleting a plus record of
                            // 50 from 300 leaves 250, and deleting a minus record of 50 leaves
                            // 350.
                            if (charge.getType() == 0) {
                                totalSaved -= charge.getMoney();
                            } else {
                                totalSaved += charge.getMoney();
                            }
                            WishData wishData = new WishData(wish, totalSaved);
                            // The new total is posted as a WishItem event with this screen's class
                            // name.
                            JZApp.getSettings().post(new WishItem(wishData, false, WishDetailActivity.class.getName()));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Toast.makeText(getContext(), "删除失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * One-shot markers for animateItem, the row being selected and the row being deselected,
     * cleared when their animation ends.
     */
    private int currentPosition = -1;
    private int previousPosition = -1;

    /**
     * The row that shows the edit and delete buttons, or -1 for none; unlike the two markers it
     * persists across rebinds.
     */
    private int selectedPosition = -1;

    /**
     * Resets all three without animation, so a revealed row switches straight back on rebind.
     */
    public void clearSelection() {
        previousPosition = -1;
        currentPosition = -1;
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * Returns false and changes nothing when the position is already selected; otherwise the old
     * selection becomes the row to hide.
     */
    public boolean selectPosition(int position) {
        if (selectedPosition == position)
            return false;
        previousPosition = selectedPosition;
        currentPosition = position;
        selectedPosition = position;
        notifyDataSetChanged();
        return true;
    }

    private void animateItem(final ChargeViewHolder holder, final int position) {
        // Only the two marked rows animate; once resetPositions has run, ordinary rebinds leave
        // them alone.
        if (currentPosition == position) {
            revealActions(holder, new Runnable() {
                @Override
                public void run() {
                    resetPositions();
                }
            });
        } else if (previousPosition == position) {
            hideActions(holder, new Runnable() {
                @Override
                public void run() {
                    resetPositions();
                }
            });
        }
    }

    /**
     * Clearing the markers keeps later rebinds, such as scrolling, from replaying the animation.
     */
    private void resetPositions() {
        currentPosition = -1;
        previousPosition = -1;
    }

    // 进行中的心愿只多出“许下心愿”一项，否则首尾各多一项
    @Override
    public int getCount() {
        return isInProgress() ? getItems().size() + 1 : getItems().size() + 2;
    }

    private boolean isInProgress() {
        return wish.getStatus() == 0;
    }

    public final static class ChargeViewHolder {
        final View rootView;
        final View dateNode;
        final View lineUp;
        final View lineDown;
        final TextView moneyText;
        final TextView dateText;
        final TextView memoText;
        final ImageView editButton;
        final ImageView deleteButton;
        final View clickArea;

        ChargeViewHolder(View view) {
            rootView = view;
            dateNode = view.findViewById(R.id.date_node);
            lineUp = view.findViewById(R.id.line_up);
            lineDown = view.findViewById(R.id.line_down);
            dateText = (TextView) view.findViewById(R.id.date);
            moneyText = (TextView) view.findViewById(R.id.type_money);
            memoText = (TextView) view.findViewById(R.id.memo);
            editButton = (ImageView) view.findViewById(R.id.charge_edit);
            deleteButton = (ImageView) view.findViewById(R.id.charge_delete);
            clickArea = view.findViewById(R.id.click_area);
        }
    }

    /**
     * Starts the buttons at the date node's x, invisible and disabled, then over 200 ms fades the
     * three texts out while the buttons fade in and slide back to their layout place.
     */
    static void revealActions(final ChargeViewHolder holder, final Runnable action) {
        float x = holder.dateNode.getX();
        holder.editButton.setVisibility(View.VISIBLE);
        holder.deleteButton.setVisibility(View.VISIBLE);

        // Disabled during the animation so a tap cannot edit or delete mid-transition; they are
        // enabled at its end.
        holder.editButton.setEnabled(false);
        holder.deleteButton.setEnabled(false);

        ViewCompat.setAlpha(holder.editButton, 0.0f);
        ViewCompat.setAlpha(holder.deleteButton, 0.0f);
        // setX sets translationX to x minus the button's left edge, so animating the translation
        // to 0 moves the button from the date node to its layout position.
        ViewCompat.setX(holder.editButton, x);
        ViewCompat.setX(holder.deleteButton, x);


        final ViewPropertyAnimatorCompatSet animatorSet = new ViewPropertyAnimatorCompatSet();
        animatorSet.play(ViewCompat.animate(holder.moneyText).alpha(0.0f))
                .play(ViewCompat.animate(holder.memoText).alpha(0.0f))
                .play(ViewCompat.animate(holder.dateText).alpha(0.0f))
                .play(ViewCompat.animate(holder.editButton).alpha(1.0f).translationX(0.0f))
                .play(ViewCompat.animate(holder.deleteButton).alpha(1.0f).translationX(0.0f));

        animatorSet.setDuration(200)
                .setListener(new AnimationListenerAdapter() {
                    @Override
                    public void onAnimationEnd(View view) {
                        holder.editButton.setEnabled(true);
                        holder.deleteButton.setEnabled(true);
                        animatorSet.setListener(null);
                        action.run();
                    }
                })
                .start();
    }


    /**
     * Reverse of revealActions: the texts start hidden and fade in while the buttons fade out and
     * slide to the date node, and then the buttons are made invisible.
     */
    static void hideActions(final ChargeViewHolder holder, final Runnable action) {

        holder.editButton.setVisibility(View.VISIBLE);
        holder.deleteButton.setVisibility(View.VISIBLE);
        // The buttons stay disabled after hiding; revealActions enables them again.
        holder.editButton.setEnabled(false);
        holder.deleteButton.setEnabled(false);

        ViewCompat.setTranslationX(holder.editButton, 0.0f);
        ViewCompat.setTranslationX(holder.deleteButton, 0.0f);
        ViewCompat.setAlpha(holder.moneyText, 0.0f);
        ViewCompat.setAlpha(holder.memoText, 0.0f);
        ViewCompat.setAlpha(holder.dateText, 0.0f);

        float x = holder.dateNode.getX();


        final ViewPropertyAnimatorCompatSet animatorSet = new ViewPropertyAnimatorCompatSet();
        // x minus getLeft() is the translation that puts each button's left edge on the date node.
        animatorSet.play(ViewCompat.animate(holder.moneyText).alpha(1.0f))
                .play(ViewCompat.animate(holder.memoText).alpha(1.0f))
                .play(ViewCompat.animate(holder.dateText).alpha(1.0f))
                .play(ViewCompat.animate(holder.editButton).alpha(0.0f).translationX(x - holder.editButton.getLeft()))
                .play(ViewCompat.animate(holder.deleteButton).alpha(0.0f).translationX(x - holder.deleteButton.getLeft()));

        animatorSet.setDuration(200)
                .setListener(new AnimationListenerAdapter() {
                    @Override
                    public void onAnimationEnd(View view) {
                        holder.editButton.setVisibility(View.INVISIBLE);
                        holder.deleteButton.setVisibility(View.INVISIBLE);
                        animatorSet.setListener(null);
                        action.run();
                    }
                })
                .start();
    }

    /**
     * Empty implementations, so each animation listener overrides only onAnimationEnd.
     */
    private static class AnimationListenerAdapter implements ViewPropertyAnimatorListener {
        @Override
        public void onAnimationStart(View view) {

        }

        @Override
        public void onAnimationEnd(View view) {

        }

        @Override
        public void onAnimationCancel(View view) {

        }
    }
}
