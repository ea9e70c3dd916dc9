/*
 * Stand-in: the app's android.support.v7.helper package is not in the support library 28.0.0
 * used here. An adapter that reacts to drag (move) and swipe (dismiss) of its rows.
 */
package android.support.v7.helper;

public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
