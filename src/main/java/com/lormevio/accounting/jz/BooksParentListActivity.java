/*
 * Lets the user pick a book's scene type from six fixed rows and returns it. The type passed to
 * newIntent is pre-selected by looking up its row in typeCodes. Tapping a row moves the check mark
 * and logs an analytics event. The complete button returns the selected row's type code under
 * RESULT_PARENT_TYPE with RESULT_OK.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Analytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BooksParentListActivity extends BaseActivity {

    private static final String PARAM_PARENT_TYPE = "PARAM_PARENT_TYPE";
    public static final String RESULT_PARENT_TYPE = "RESULT_PARENT_TYPE";
    private int parentType;

    public static Intent newIntent(Context context, int type) {
        Intent intent = new Intent(context, BooksParentListActivity.class);
        intent.putExtra(PARAM_PARENT_TYPE, type);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_books_parent_list);
        // A missing extra gives 0, which leaves the first row selected.
        parentType = getIntent().getIntExtra(PARAM_PARENT_TYPE, 0);
        initViews();
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        RecyclerView rvParentList = (RecyclerView) findViewById(R.id.rv_book_parent);
        rvParentList.setLayoutManager(new LinearLayoutManager(this));
        final ParentAdapter adapter = new ParentAdapter(this, parentType);
        rvParentList.setAdapter(adapter);
        // The local parentType shadows the field and holds the adapter's current selection, not
        // the value passed in.
        findViewById(R.id.complete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int parentType = adapter.getSelectedType();
                Intent resultIntent = new Intent();
                resultIntent.putExtra(RESULT_PARENT_TYPE, parentType);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    static class ParentAdapter extends RecyclerView.Adapter<ParentAdapter.ParentViewHolder> {
        /**
         * Each row is {label, image name}; row i is paired with typeCodes[i].
         */
        private String[][] categories = {
                {"日常", "bk_moren"},
                {"宝宝", "bk_yinger"},
                {"生意", "bk_shengyi"},
                {"旅行", "bk_lvxing"},
                {"装修", "bk_zhuangxiu"},
                {"结婚", "bk_jiehun"}

        };

        /**
         * Maps list position to type code, and the mapping is not the identity: position 1 gives
         * code 5, and position 5 gives code 2.
         */
        private int[] typeCodes = {0, 5, 1, 4, 3, 2};

        private Context context;

        private List<String[]> items = new ArrayList<>();
        private int selectedPosition = 0;

        public ParentAdapter(Context context, int type) {
            this.context = context;
            List<String[]> samples = new ArrayList<>(categories.length);
            samples.addAll(Arrays.asList(categories));
            // The bound is the row count (6), so only types 1 to 5 are looked up; 0 and
            // out-of-range values keep position 0. For type 5, the loop skips code 0 at i=0,
            // matches at i=1 and selects row 1.
            if (type > 0 && type < samples.size()) {
                //重新计算defaultPosition
                int i = 0;
                for (int t : typeCodes) {
                    if (t == type) {
                        selectedPosition = i;
                        break;
                    }
                    i++;
                }

            }
            setItems(samples);
        }

        private void setItems(List<String[]> lists) {
            items.clear();
            items.addAll(lists);
            notifyDataSetChanged();
        }

        private int getSelectedType() {
            // Converts the selected row back to its type code; for example, row 3 returns 4.
            return typeCodes[selectedPosition];
        }


        @Override
        public ParentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_book_parent_list, parent, false);
            final ParentViewHolder holder = new ParentViewHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // notifyDataSetChanged rebinds every row, so the previously checked row loses
                    // its mark and the tapped row gains it.
                    selectedPosition = holder.getAdapterPosition();
                    notifyDataSetChanged();
                    // Events are keyed by row position, not type code; position 2 logs the
                    // business event even though its type code is 1.
                    switch (selectedPosition) {
                        case 0:
                            Analytics.trackEvent(JZApp.getAppContext(), "sb_book_category_richang","共享记账-场景-日常");

                            break;
                        case 1:
                            Analytics.trackEvent(JZApp.getAppContext(), "sb_book_category_baobao","共享记账-场景-宝宝");

                            break;
                        case 2:
                            Analytics.trackEvent(JZApp.getAppContext(), "sb_book_category_shengyi","共共享记账-场景-生意");

                            break;
                        case 3:
                            Analytics.trackEvent(JZApp.getAppContext(), "sb_book_category_lvxing","共享记账-场景-旅行");

                            break;
                        case 4:
                            Analytics.trackEvent(JZApp.getAppContext(), " sb_book_category_zhuangxiu","共享记账-场景-装修");

                            break;
                        case 5:
                            Analytics.trackEvent(JZApp.getAppContext(), "sb_book_category_jiehun","共享记账-场景-结婚");

                            break;

                    }
                }
            });
            return holder;

        }

        @Override
        public void onBindViewHolder(ParentViewHolder holder, int position) {
            String[] strings = items.get(position);
            holder.iconView.setImageState(new JZImageView.ImageStateBuilder().setImageName(strings[1]));
            holder.nameView.setText(strings[0]);
            // Only the row at selectedPosition shows the check mark; every other row hides it.
            holder.checkedView.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }


        /**
         * Looks up the icon, check mark and name views once per holder, so onBindViewHolder only
         * sets their state.
         */
        static class ParentViewHolder extends RecyclerView.ViewHolder {
            private JZImageView iconView;
            private ImageView checkedView;
            private TextView nameView;

            public ParentViewHolder(View itemView) {
                super(itemView);
                iconView = (JZImageView) itemView.findViewById(R.id.iv_parent_icon);
                checkedView = (ImageView) itemView.findViewById(R.id.parent_checked);
                nameView = (TextView) itemView.findViewById(R.id.tv_parent_name);

            }
        }
    }
}
