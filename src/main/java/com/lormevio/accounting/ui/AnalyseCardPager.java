/*
 * Shows adapter items as a stack of up to three cards: the current item is on top, and the
 * following items are scaled down and shifted behind it. The user can drag the top card away or
 * bring the previous card back. Child index 0 is the bottom card and the last child is the top
 * card. computeCardTransform turns a child index into a scale, offsets and a callback value, which
 * onLayout and both animations share. A finished drag calls completeSwipe, which may add the next
 * item at the bottom and then posts advanceStack. revealPrevious adds the previous item on top and
 * posts rewindStack. Each card view is paired with a pooled AnalyseCard holder. layoutMode and
 * isEnabled keep layout and touch from disturbing a running animation.
 */
package com.lormevio.accounting.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lormevio.accounting.utils.ObjectPool;

import java.util.HashMap;
import java.util.Map;

public class AnalyseCardPager extends ViewGroup {

    /**
     * Values for the CardPosition-marked parameters; DIRECTION_NONE means the drag has not yet
     * passed swipeThreshold.
     */
    public static final int DIRECTION_NONE = 0;
    public static final int DIRECTION_UP = 1;
    public static final int DIRECTION_LEFT = 2;
    public static final int DIRECTION_RIGHT = 3;

    private int maxVisibleCount = 3;
    private int currentItem = 0;
    private int cardSpacing;
    /**
     * Pixel step of the value reported to onCardSelected: the top card reports 0, and a card k
     * slots below it reports k * 33.
     */
    private int stepOffset = 33;
    /**
     * 0 is normal layout. completeSwipe sets 1 after adding a bottom card, and revealPrevious sets
     * 2 after adding a top card. In modes 1 and 2 the next onLayout leaves the moving cards'
     * translations alone, until advanceStack or rewindStack resets the mode to 0.
     */
    private int layoutMode = 0;
    /**
     * Drag distance in pixels (50dp) that either axis must reach before a direction is chosen.
     */
    private int swipeThreshold;
    private final int animDuration = 250;

    /**
     * Marker for direction parameters; it has no members and places no check on the values.
     */
    public @interface CardPosition {
    }

    private CardCallback callback;
    private Adapter adapter;

    /**
     * Supplies holders for new cards; onViewRemoved releases each removed card's holder back into
     * it.
     */
    private ObjectPool<AnalyseCard> viewHolderPool;
    /**
     * Maps each child view to the holder bound to it, so callbacks and onViewRemoved can find the
     * holder from the view alone.
     */
    private Map<View, AnalyseCard> holderByView = new HashMap<>(maxVisibleCount);
    /**
     * Output buffer reused by every computeCardTransform call; each call overwrites it, so its
     * values must be read before the next call.
     */
    private float[] cardTransform = new float[4];

    private View touchedCard;
    private float touchDownX;
    private float touchDownY;
    private int swipeDirection;

    /**
     * Last size set by onMeasure, kept so that a pager with no children reports its previous size
     * in any non-EXACTLY dimension.
     */
    int measuredWidth;
    int measuredHeight;

    public AnalyseCardPager(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    public AnalyseCardPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AnalyseCardPager(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        viewHolderPool = new ObjectPool<>(new ObjectPool.PoolFactory<AnalyseCard>() {
            @Override
            public AnalyseCard create() {
                // The factory needs the adapter. populateCards and addCardAt only acquire holders
                // after an adapter is set.
                return adapter != null ? adapter.createViewHolder(AnalyseCardPager.this) : null;
            }
        });
        float density = context.getResources().getDisplayMetrics().density;
        // At density 2 this gives 20px between stacked cards and a 100px swipe threshold.
        cardSpacing = (int) (10 * density);
        swipeThreshold = (int) (50 * density);
        // Lower cards are translated above the pager's top edge and dragged cards leave its
        // bounds, so children must not be clipped.
        setClipToPadding(false);
        setClipChildren(false);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int currentItem) {
        this.currentItem = currentItem;
        if (adapter != null) {
            // The value is clamped to 0..itemCount, and the stack is rebuilt so the chosen item
            // becomes the top card.
            this.currentItem = Math.max(0, Math.min(adapter.getItemCount(), currentItem));
            populateCards();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children declared in XML are dropped; all cards come from the adapter.
        removeAllViews();
    }

    public void setCallBack(CardCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onAttachedToWindow() {
        // Turns off child and padding clipping in every ancestor up the chain, so a card dragged
        // or scaled past this view's bounds is still drawn.
        setClipRecursive(this, false);
        super.onAttachedToWindow();
    }

    private void setClipRecursive(View v, boolean clipToPadding) {
        while (v.getParent() != null && v.getParent() instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) v.getParent();
            v = viewGroup;
            viewGroup.setClipChildren(clipToPadding);
            viewGroup.setClipToPadding(clipToPadding);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int beforeW = measuredWidth;
        int beforeH = measuredHeight;
        // With no cards there is nothing to size from, so a non-EXACTLY dimension keeps the size
        // from the last measure (0 before any).
        if (getChildCount() == 0) {
            setMeasuredDimension(
                    widthMode == MeasureSpec.EXACTLY ? widthSize : beforeW,
                    heightMode == MeasureSpec.EXACTLY ? heightSize : beforeH);
            return;
        }
        beforeW = widthSize;
        beforeH = heightSize;
        int allSpacing = maxVisibleCount * cardSpacing;
        View firstCard = getChildAt(0);
        // The first card is measured with three card spacings of height already used, leaving room
        // for the lower cards that show above it.
        measureChildWithMargins(firstCard, widthMeasureSpec, 0, heightMeasureSpec, allSpacing);
        if (widthMode != MeasureSpec.EXACTLY) {
            if (widthMode == MeasureSpec.AT_MOST) {
                beforeW = Math.min(widthSize, firstCard.getMeasuredWidth());
            } else {
                beforeW = firstCard.getMeasuredWidth();
            }
        }
        if (heightMode != MeasureSpec.EXACTLY) {
            if (heightMode == MeasureSpec.AT_MOST) {
                // AT_MOST adds the spacing back onto the card's height, capped at the offered
                // size. For example, a 400px card with 20px spacing asks for 460px.
                beforeH = Math.min(heightSize, firstCard.getMeasuredHeight() + allSpacing);
            } else {
                beforeH = firstCard.getMeasuredHeight();
            }
        }
        setMeasuredDimension(beforeW, beforeH);
        this.measuredWidth = beforeW;
        this.measuredHeight = beforeH;

        // Every card, including the first, is measured again from the pager's final size less
        // three spacings, whatever its own content would ask for.
        int layoutWidth = measuredWidth;
        int layoutHeight = measuredHeight;
        for (int i = 0, cardCount = getChildCount(); i < cardCount; ++i) {
            measureChildWithMargins(getChildAt(i),
                    MeasureSpec.makeMeasureSpec(layoutWidth, MeasureSpec.EXACTLY), 0,
                    MeasureSpec.makeMeasureSpec(layoutHeight, MeasureSpec.EXACTLY), allSpacing);
        }
    }

    public void setAdapter(Adapter adapter) {
        // Setting the same adapter again does nothing. A new adapter is attached so that its
        // notifyDataChanged rebuilds this pager, and the stack is then built from currentItem.
        if (this.adapter == adapter) return;
        this.adapter = adapter;
        this.adapter.attach(this);
        populateCards();
    }

    private void populateCards() {
        // Clearing touchedCard ends any drag in progress, since its view is about to be removed.
        // removeAllViews sends every card through onViewRemoved, so all holders return to the pool
        // before new ones are taken.
        touchedCard = null;
        removeAllViews();
        if (adapter == null) return;
        setEnabled(true);
        int addIndex = 0;
        int itemCount = adapter.getItemCount();
        currentItem = Math.max(0, currentItem);
        // Each next item is inserted at index 0, so the item at currentItem ends as the last child
        // (on top) and later items lie beneath it. The loop stops after maxVisibleCount cards:
        // currentItem 4 of 10 shows items 4, 5 and 6 as children 2, 1 and 0.
        for (int i = currentItem; i < itemCount; ++i) {
            AnalyseCard card = viewHolderPool.acquire();
            card.position = i;
            if (getChildCount() < maxVisibleCount) {
                addView(card.itemView, addIndex);
                adapter.bindViewHolder(card, i);
                holderByView.put(card.itemView, card);
                if (getChildCount() >= maxVisibleCount) {
                    return;
                }
            }
        }
    }

    @Override
    public void onViewRemoved(View child) {
        // The listener is cleared before cancel, so an ending animation's callback does not run
        // again for a removed card. The transforms are reset because the view goes back to the
        // pool and may be shown again.
        child.animate().setListener(null).cancel();
        child.setScaleY(1.0f);
        child.setScaleX(1.0f);
        child.setTranslationX(0.0f);
        child.setTranslationY(0.0f);
        child.setAlpha(1.0f);
        AnalyseCard holder = holderByView.remove(child);
        if (holder != null) {
            // -1 marks a holder that is not bound to any item.
            holder.position = -1;
            viewHolderPool.release(holder);
        }
    }

    /**
     * Acquires a holder, binds it to the item at position, and inserts its view at child index
     * index. An index of 0 puts it at the bottom of the stack; getChildCount() puts it on top.
     */
    private AnalyseCard addCardAt(int position, int index) {
        AnalyseCard card = viewHolderPool.acquire();
        card.position = position;
        addView(card.itemView, index);
        adapter.bindViewHolder(card, position);
        holderByView.put(card.itemView, card);
        return card;
    }

    private void completeSwipe(@CardPosition final int direction) {
        if (adapter == null || direction == DIRECTION_NONE) return;
        // When items remain beyond the visible stack, the next one is added at the bottom;
        // currentItem 4 with 3 cards adds item 7, making four children. The advance is posted so
        // the new card is measured and laid out first, in layoutMode 1, which keeps the dragged
        // card's translation.
        if (currentItem + getChildCount() < adapter.getItemCount()) {
            addCardAt(currentItem + getChildCount(), 0);
            layoutMode = 1;
            post(new Runnable() {
                @Override
                public void run() {
                    advanceStack(direction);
                }
            });
        } else {
            advanceStack(direction);
        }
    }

    /**
     * 撤回上一张卡片：从 direction 那一侧飞回来。
     */
    public void withdrawCard(@CardPosition int direction) {
        revealPrevious(direction);
    }

    public void revealPrevious(@CardPosition final int direction) {
        // Nothing happens at the first item, while an animation runs (the pager is disabled then),
        // or without a direction.
        if (adapter == null || currentItem == 0 || direction == DIRECTION_NONE) return;
        if (!isEnabled()) return;
        // The previous item goes on top of the stack and starts shifted toward the given side;
        // DIRECTION_LEFT starts it half a width left and half a height down. rewindStack then
        // animates it back to zero translation after layout.
        AnalyseCard card = addCardAt(currentItem - 1, getChildCount());
        layoutMode = 2;
        View cardView = card.itemView;
        switch (direction) {
            case DIRECTION_UP:
                cardView.setTranslationX(0);
                cardView.setTranslationY(-getHeight() / 2);
                break;
            case DIRECTION_LEFT:
                cardView.setTranslationX(-getWidth() / 2);
                cardView.setTranslationY(getHeight() / 2);
                break;
            case DIRECTION_RIGHT:
                cardView.setTranslationX(getWidth() / 2);
                cardView.setTranslationY(getHeight() / 2);
                break;
            default:
                break;
        }
        post(new Runnable() {
            @Override
            public void run() {
                rewindStack(direction);
            }
        });
    }

    // values: [0] scale, [1] translationY, [2] layout top, [3] offset reported to the callback
    private void computeCardTransform(int position, float[] values) {
        int childCount = getChildCount();
        int cardIndex = position;
        // More than maxVisibleCount children exist only while a card is being added or removed.
        // The lowest indices then collapse onto slot 0, so with four children indices 0..3 map to
        // slots 0, 0, 1, 2.
        if (childCount > maxVisibleCount) {
            cardIndex = Math.max(0, cardIndex - childCount + maxVisibleCount);
        }
        // Layers count down from the top: with three children, child 2 (the top) is layer 0 and
        // child 0 is layer 2.
        int layerIndex = Math.min(maxVisibleCount, childCount) - cardIndex - 1;
        // Each layer shrinks the card by two spacings of its height. With 20px spacing and a 400px
        // card, layer 1 scales to 0.9 and layer 2 to 0.8.
        float scaleFactor = 1.0f - 2.0f * cardSpacing * layerIndex / getChildAt(position).getMeasuredHeight();
        // Lower cards are translated up one spacing per layer while being laid out one spacing
        // higher per slot. After scaling, their top edges show above the card in front.
        float baseOffset = -layerIndex * cardSpacing;
        // The callback value: 0 for the top card, plus stepOffset for each child below it, counted
        // over all current children.
        int offset = (childCount - 1 - position) * stepOffset;
        // With fewer cards than maxVisibleCount, the slots shift down so the top card still lays
        // out at (maxVisibleCount - 1) * cardSpacing. Two children, for example, lay out at 1 and
        // 2 spacings.
        float offsetY = childCount >= maxVisibleCount ? cardIndex * cardSpacing : (maxVisibleCount - childCount + cardIndex) * cardSpacing;
        values[0] = scaleFactor;
        values[1] = baseOffset;
        values[2] = offsetY;
        values[3] = offset;
    }

    /**
     * Moves every card except the top one up one slot, while the top card shrinks and fades out.
     * When that ends, the top card is removed and currentItem advances. The pager stays disabled
     * meanwhile, so touch and revealPrevious wait.
     */
    private void advanceStack(@CardPosition final int direction) {
        layoutMode = 0;
        final int cardCount = getChildCount();
        if (cardCount == 0) return;
        setEnabled(false);
        if (cardCount > 1) {
            final int[] offsetX = new int[cardCount];
            // offsetX[i] holds the callback value of slot i, so each card's reported value can be
            // interpolated from its own slot to the slot above.
            computeCardTransform(0, cardTransform);

            offsetX[0] = (int) (cardTransform[3]);
            for (int i = 0; i < cardCount - 1; ++i) {
                View card = getChildAt(i);
                card.animate().cancel();
                // Child i is animated to the transform of child i + 1, the slot it moves into. Its
                // layout top is still that of its old slot, so y() targets the new slot's full
                // position: layout top plus translation.
                computeCardTransform(i + 1, cardTransform);
                offsetX[i + 1] = (int) cardTransform[3];

                // With four children, the new bottom card's slots 0 and 1 map to the same place,
                // so it stays where layout put it.
                if (i == 0 && cardCount > maxVisibleCount) {
                    continue;
                }

                card.animate().setListener(null)
                        .setDuration(animDuration)
                        .scaleX(cardTransform[0])
                        .scaleY(cardTransform[0])
                        .y(cardTransform[1] + cardTransform[2])
                        .start();
            }
            // Reports each moving card's interpolated value every frame. With four children, the
            // card just below the top goes from 33 to 0 over animDuration.
            ValueAnimator va = ValueAnimator.ofFloat(0, 1).setDuration(animDuration);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float fraction = (float) animation.getAnimatedValue();
                    for (int i = 0; i < cardCount - 1; ++i) {
                        View card = getChildAt(i);
                        AnalyseCard holder = holderByView.get(card);
                        if (holder != null && callback != null) {
                            callback.onCardSelected(holder, (int) (offsetX[i] - (offsetX[i] - offsetX[i + 1]) * fraction));
                        }
                    }
                }
            });
            va.start();
        }
        View lastCard = getChildAt(cardCount - 1);
        lastCard.animate().cancel();
        lastCard.animate().setDuration(animDuration)
                .alpha(0)
                .scaleX(0)
                .scaleY(0)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ++currentItem;
                        if (getChildCount() > 0) {
                            removeViewAt(getChildCount() - 1);
                        }

                        setEnabled(true);
                        if (callback != null) {
                            callback.onCardConfirmed(direction, currentItem - 1);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        onAnimationEnd(animation);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }).start();
    }

    /**
     * Mirror of advanceStack for revealPrevious. The card just added on top slides back to zero
     * translation while every card below animates into its slot for the new child count. With more
     * than maxVisibleCount children, the bottom card fades and is removed at the end.
     */
    private void rewindStack(@CardPosition final int direction) {
        layoutMode = 0;
        final int cardCount = getChildCount();
        if (cardCount == 0) return;
        setEnabled(false);
        if (cardCount > maxVisibleCount) {
            View lastCard = getChildAt(0);
            lastCard.animate().cancel();
            lastCard.animate().alpha(0).setDuration(animDuration).start();
        }
        if (cardCount > 1) {
            final int[] offsetX = new int[cardCount];
            offsetX[cardCount - 1] = 0;
            for (int i = 0; i < cardCount - 1; ++i) {
                View card = getChildAt(i);
                card.animate().cancel();
                // Layout already placed each card at its new slot's top, but layoutMode 2 kept its
                // old translation, so y() animates it from where it was to the slot's position.
                computeCardTransform(i, cardTransform);
                offsetX[i] = (int) cardTransform[3];
                card.animate().setListener(null)
                        .setDuration(animDuration)
                        .scaleX(cardTransform[0])
                        .scaleY(cardTransform[0])
                        .y(cardTransform[1] + cardTransform[2])
                        .start();
            }
            ValueAnimator va = ValueAnimator.ofFloat(0, 1).setDuration(animDuration);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float fraction = (float) animation.getAnimatedValue();
                    for (int i = 0; i < cardCount - 1; ++i) {
                        View card = getChildAt(i);
                        AnalyseCard holder = holderByView.get(card);
                        if (holder != null && callback != null) {
                            // Values run from the slot above down to the card's own slot, the
                            // reverse of advanceStack; the top card stays at 0.
                            callback.onCardSelected(holder, (int) (offsetX[i + 1] + (offsetX[i] - offsetX[i + 1]) * fraction));
                        }
                    }
                }
            });
            va.start();

        }
        View lastCard = getChildAt(cardCount - 1);
        lastCard.animate().cancel();
        lastCard.animate().setDuration(animDuration)
                .translationX(0)
                .translationY(0)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Also reached on cancel; currentItem now names the restored top card,
                        // which is reported to onCardDismissed. When there is no extra card to
                        // remove, a layout pass is requested so that translations are set in
                        // layoutMode 0.
                        --currentItem;
                        if (getChildCount() > maxVisibleCount) {
                            removeViewAt(0);
                        } else {
                            requestLayout();
                        }

                        setEnabled(true);
                        if (callback != null) {
                            callback.onCardDismissed(direction, currentItem);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        onAnimationEnd(animation);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }).start();
    }

    /**
     * Lays every card out at its slot's top. Only in layoutMode 0 is every card's translation set
     * and every holder reported. In modes 1 and 2 the animated card keeps its translation, and
     * only the card just added reports its value.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cardCount = getChildCount();
        for (int i = 0; i < cardCount; ++i) {
            View card = getChildAt(i);
            computeCardTransform(i, cardTransform);

            int t2 = (int) cardTransform[2];
            // Cards are placed at left 0 with their measured size; margins are not applied here.
            card.layout(0, t2, card.getMeasuredWidth(), t2 + card.getMeasuredHeight());
            card.setScaleX(cardTransform[0]);
            card.setScaleY(cardTransform[0]);
            if (layoutMode == 0) {
                card.setTranslationY(cardTransform[1]);
                AnalyseCard holder = holderByView.get(card);
                if (holder != null && callback != null) {
                    callback.onCardSelected(holder, (int) cardTransform[3]);
                }
            } else if (layoutMode == 1) {
                // The top card keeps the translation from the drag that is about to complete.
                if (i != cardCount - 1) {
                    card.setTranslationY(cardTransform[1]);
                }
                if (i == 0) {
                    AnalyseCard holder = holderByView.get(card);
                    if (holder != null && callback != null) {
                        callback.onCardSelected(holder, (int) cardTransform[3]);
                    }
                }
            } else if (layoutMode == 2) {
                if (i == cardCount - 1) {
                    AnalyseCard holder = holderByView.get(card);
                    if (holder != null && callback != null) {
                        callback.onCardSelected(holder, (int) cardTransform[3]);
                    }
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getChildCount() == 0 || !isEnabled()) {
            return super.onTouchEvent(ev);
        } else {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A drag always moves the top card, whichever point was touched.
                    touchedCard = getChildAt(getChildCount() - 1);
                    touchDownX = ev.getX();
                    touchDownY = ev.getY();
                    swipeDirection = DIRECTION_NONE;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchedCard == null) return false;
                    float movedX = ev.getX() - touchDownX;
                    float movedY = ev.getY() - touchDownY;
                    // The card follows the finger, offset from where the touch went down.
                    touchedCard.setTranslationX(movedX);
                    touchedCard.setTranslationY(movedY);
                    @CardPosition int direction = DIRECTION_NONE;
                    // Examples with a 100px threshold. dx -80, dy -120 passes on y, and |dy| 120 >
                    // 80 gives DIRECTION_UP. dx -80, dy -60 stays under the threshold on both axes
                    // and stays DIRECTION_NONE. dx 150, dy 40 gives DIRECTION_RIGHT.
                    if (Math.abs(movedX) < swipeThreshold && Math.abs(movedY) < swipeThreshold) {
                        direction = DIRECTION_NONE;
                    } else {
                        if (movedX == 0) {
                            if (movedY > 0) {
                                direction = DIRECTION_UP;
                            } else {
                                direction = DIRECTION_LEFT;
                            }
                        } else if (movedX < 0) {
                            if (movedY < 0 && Math.abs(movedY) > -movedX) {
                                direction = DIRECTION_UP;
                            } else {
                                direction = DIRECTION_LEFT;
                            }
                        } else {
                            if (movedY < 0 && Math.abs(movedY) > movedX) {
                                direction = DIRECTION_UP;
                            } else {
                                direction = DIRECTION_RIGHT;
                            }
                        }
                    }
                    // The callback fires only on a change, including back to DIRECTION_NONE when
                    // the card is dragged back inside the threshold.
                    if (direction != swipeDirection) {
                        swipeDirection = direction;
                        if (callback != null) {
                            callback.onCardRestore(direction, holderByView.get(touchedCard));
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (touchedCard == null) return false;
                    // A release past the threshold commits the swipe in the last direction;
                    // otherwise the card animates back to its place.
                    if (swipeDirection != DIRECTION_NONE) {
                        completeSwipe(swipeDirection);
                    } else {
                        resetCardPosition(touchedCard);
                    }
                    touchedCard = null;
                    swipeDirection = DIRECTION_NONE;
                    break;
            }
            return true;
        }
    }

    private void resetCardPosition(View view) {
        view.animate().setListener(null)
                .translationX(0)
                .translationY(0)
                .start();
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // MarginLayoutParams are required because measureChildWithMargins reads margins from every
        // child's params.
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p != null && p instanceof MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? p : new MarginLayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    /**
     * Called from layout, touch handling and animation callbacks as the stack changes.
     */
    public interface CardCallback {
        /** 卡片随叠放位置移动（offsetY 为它在叠放中的偏移） */
        void onCardSelected(AnalyseCard card, int offsetY);

        /** 拖动中滑向的方向变了 */
        void onCardRestore(@CardPosition int direction, AnalyseCard card);

        /** 卡片从 direction 一侧滑出，position 为它的下标 */
        void onCardConfirmed(@CardPosition int direction, int position);

        /** 撤回的卡片已从 direction 一侧回到最上面 */
        void onCardDismissed(@CardPosition int direction, int position);
    }

    /**
     * Pairs a card view with the adapter position it is bound to; the position is -1 while the
     * holder is in the pool.
     */
    public static abstract class AnalyseCard {
        public final View itemView;

        private int position = -1;

        public AnalyseCard(View itemView) {
            this.itemView = itemView;
        }

        public int getPosition() {
            return position;
        }
    }

    /**
     * Supplies the items. notifyDataChanged needs setAdapter to have attached the adapter first,
     * and it rebuilds the whole stack from currentItem.
     */
    public static abstract class Adapter<VH extends AnalyseCard> {
        private AnalyseCardPager owner;

        private void attach(AnalyseCardPager view) {
            owner = view;
        }

        public void notifyDataChanged() {
            owner.populateCards();
        }

        public abstract int getItemCount();

        @NonNull
        public abstract VH createViewHolder(@NonNull ViewGroup parent);

        /**
         * Called each time a holder is placed in the stack, including holders reused from the
         * pool.
         */
        public abstract void bindViewHolder(VH holder, int position);
    }
}
