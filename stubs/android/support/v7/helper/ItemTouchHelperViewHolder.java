/*
 * Stand-in: the app's android.support.v7.helper package is not in the support library 28.0.0
 * used here. A view holder told when its row is picked up and let go.
 */
package android.support.v7.helper;

public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
