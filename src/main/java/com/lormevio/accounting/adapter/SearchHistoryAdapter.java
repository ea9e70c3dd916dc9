/*
 * Lists past search strings, each with a delete button that drops the entry from the list, posts a
 * notice of it and deletes it from the database.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.SearchHistory;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.model.SearchHistorySelection;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Analytics;

public class SearchHistoryAdapter extends BaseListAdapter<SearchHistory> {

	public SearchHistoryAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = getInflater().inflate(R.layout.list_search_history, parent, false);
		}
		TextView historyTv = ViewFinder.findViewCached(v, R.id.history_text);
		ImageView historyDelete = ViewFinder.findViewCached(v, R.id.history_delete);

		final SearchHistory searchHistory = getItems().get(position);
		historyTv.setText(searchHistory.getSearchStr());

		// The listener is set on every bind so a recycled row deletes the entry it now shows.
		historyDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.trackEvent(getContext(), "search_delete_history", "删除历史搜索词");
				removeHistory(searchHistory);
			}
		});

		return v;
	}

	/**
	 * The row disappears at once, and a SearchHistorySelection with code 2 is posted before the
	 * database delete runs. The delete's result is not used.
	 */
	private void removeHistory(SearchHistory searchHistory) {
		getItems().remove(searchHistory);
		notifyDataSetChanged();
		JZApp.getSettings().post(new SearchHistorySelection(2, searchHistory));
		DaoManager2.getInstance().getSearchHistoryDao()
				.deleteSearchHistory(getContext(), searchHistory).compose(JZApp.<Long>getSingleTransformer()).subscribe();
	}

}
