/*
 * Stacks one AdYouDaoView per ad item in a vertical column. bindAds sorts the items in place by
 * ascending sortOrder and removes the previous children. It then builds each child with that
 * item's ad type and binds it to a one-item list with the same source.
 */
package com.lormevio.accounting.ad.adview;

import android.content.Context;
import android.widget.LinearLayout;

import com.lormevio.accounting.ad.AdBindable;
import com.lormevio.accounting.ad.model.AdData;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AdYouDaoBatchView extends LinearLayout implements AdBindable<AdData> {

    private String source;

    public AdYouDaoBatchView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    @Override
    public void bindAds(List<AdData> ad, String source) {
        this.source = source;
        // An empty or null list only hides this view, leaving any children from the previous bind
        // in place.
        if (ad == null || ad.size() == 0) {
            setVisibility(GONE);
        } else {
            removeAllViews();
            setVisibility(VISIBLE);
            Collections.sort(ad, new Comparator<AdData>() {
                @Override
                public int compare(AdData lhs, AdData rhs) {
                    return lhs.getSortOrder() - rhs.getSortOrder();
                }
            });
            // one single-ad view per item, in sort order
            for (AdData data : ad) {
                AdYouDaoView view = new AdYouDaoView(getContext(), data.getAdType());
                addView(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                view.bindAds(Collections.singletonList(data), source);
            }
        }
    }
}
