/*
 * Lets the user pick a two-colour gradient for a book from a fixed palette, previewing it on a
 * large swatch and returning the chosen pair. The screen opens with the book name laid out one
 * character per line and with the incoming colour pair, or the first palette row when none is
 * usable. ColorAdapter owns the selected index. Both grid taps and the complete button read the
 * chosen row back through it, and the row is returned as a String[] under EXTRA_BOOK_COLOR_ARRAY.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BaseListAdapter;
import com.lormevio.accounting.ui.GradientBackgroundDrawable;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Utility2;

import java.util.ArrayList;
import java.util.List;

public class ColorCardListActivity extends BaseActivity {

    /**
     * Public because callers read the result under this key. The two launch keys below stay
     * private and are filled only by newIntent.
     */
    public static final String EXTRA_BOOK_COLOR_ARRAY = "PARAM_BOOK_COLOR_ARRAY";
    private static final String EXTRA_BOOK_NAME = "PARAM_BOOK_NAME";
    private static final String EXTRA_BOOK_COLOR = "PARAM_BOOK_COLOR";
    /**
     * There are twelve rows, each holding a start and an end colour in a form Color.parseColor
     * accepts. Row 0 is the default when no usable colour arrives.
     */
    private static String[][] COLORS = new String[][]{
            {"#fc6eac", "#fb92bd"},
            {"#f96566", "#ff8989"},
            {"#7c91f8", "#9fb0fc"},
            {"#7fb4f1", "#8ddcf0"},
            {"#39d4da", "#7fe8e0"},
            {"#55d696", "#9be2a1"},
            {"#f9b656", "#f7cf70"},
            {"#fc8258", "#feb473"},
            {"#bfaa37", "#e8d785"},
            {"#8d79ff", "#afabff"},
            {"#c260e3", "#e8a8fe"},
            {"#4ea2ff", "#84befd"}
    };

    public static Intent newIntent(Context packageContext, String bookName, String bookColor) {
        Intent intent = new Intent(packageContext, ColorCardListActivity.class);
        intent.putExtra(EXTRA_BOOK_NAME, bookName);
        intent.putExtra(EXTRA_BOOK_COLOR, bookColor);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_card_list);
        Intent intent = getIntent();
        String bookName = intent.getStringExtra(EXTRA_BOOK_NAME);
        String bookColor = intent.getStringExtra(EXTRA_BOOK_COLOR);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupViews(bookName, bookColor);
    }


    private void setupViews(String bookName, String bookColor) {
        if (!TextUtils.isEmpty(bookName)) {
            StringBuilder builder = new StringBuilder();
            // Puts a newline between characters so the name reads vertically, for example "Ab"
            // becomes "A\nb".
            for (char c : bookName.toCharArray()) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(c);
            }
            TextView nameTv = (TextView) findViewById(R.id.tv_book_name);
            nameTv.setText(builder);
        }
        String bg1, bg2;
        // Expects "start,end" and uses only the first two parts. "#fc6eac,#fb92bd" gives bg1
        // "#fc6eac" and bg2 "#fb92bd". A value without a comma falls back to row 0.
        if (!TextUtils.isEmpty(bookColor)&&bookColor.contains(",")) {
            String[] bgArray = bookColor.split(",");
            bg1=bgArray[0];
            bg2=bgArray[1];
        } else {
            bg1=COLORS[0][0];
            bg2=COLORS[0][1];
        }
        applyColorBackground(bg1,bg2);

        GridView gridView = (GridView) findViewById(R.id.color_grid);
        final ColorAdapter adapter = new ColorAdapter(this);
        gridView.setAdapter(adapter);
        // If the incoming pair is not a palette row, the selection stays at 0 while the preview
        // still shows the incoming colours.
        adapter.selectColors(bg1,bg2);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelectedPosition(position);
                // Reads the row back through the adapter, which now holds the tapped position, so
                // the preview always matches the highlighted cell.
                String[] color = (String[]) adapter.getItems().get(adapter.getSelectedPosition());
                applyColorBackground(color[0],color[1]);
            }
        });
        findViewById(R.id.complete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the row at the current index. That is 0 unless selectColors matched the
                // incoming pair or the user tapped a cell.
                String[] color = (String[]) adapter.getItems().get(adapter.getSelectedPosition());
                Intent data = new Intent();
                data.putExtra(EXTRA_BOOK_COLOR_ARRAY, color);
                setResult(RESULT_OK, data);
                finish();
                Analytics.trackEvent(JZApp.getAppContext(),"sb_create_share_book_bookcolor","共享记账-新建账本颜色");
            }
        });
    }

    private void applyColorBackground(String color1, String color2) {
        ImageView bookColor = (ImageView) findViewById(R.id.iv_book_color);
        bookColor.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Each call builds a fresh drawable. The radius of 0 dp gives the preview square corners,
        // unlike the 4 dp cells in the grid.
        GradientBackgroundDrawable drawable = new GradientBackgroundDrawable(this, Color.parseColor(color1), Color.parseColor(color2),false,true);
        drawable.setRadius(Utility2.dpToPx(this, 0));
        bookColor.setBackgroundDrawable(drawable);
    }

    /**
     * The adapter is static and fills itself from COLORS, so its items are the same String[] rows
     * that the activity returns.
     */
    static class ColorAdapter extends BaseListAdapter {

        private int selectedPosition = 0;

        public ColorAdapter(Context context) {
            super(context);
            List<String[]> dataList = new ArrayList<>(COLORS.length);
            for (String[] color : COLORS) {
                dataList.add(color);
            }
            setItems(dataList, false);
        }

        /**
         * The match is exact and case-sensitive: "#FC6EAC" would not match "#fc6eac". When nothing
         * matches, the previous selection is kept.
         */
        public void selectColors(String color1,String color2){
            int i=0;
            for (String[] colors : COLORS) {
                if (colors[0].equals(color1)&&colors[1].equals(color2)){
                    setSelectedPosition(i);
                    break;
                }
                i++;
            }
        }

        /**
         * The data-set refresh redraws every cell, so getView can move the enlarged scale to the
         * new position.
         */
        private void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
            notifyDataSetChanged();
        }

        private int getSelectedPosition() {
            return selectedPosition;
        }

        @Override
        public View getView(int itemPosition, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.view_account_item_color_card, parent, false);
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.card_img);
            imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            String[] colors = (String[]) getItems().get(itemPosition);
            GradientBackgroundDrawable backgroundDrawable = new GradientBackgroundDrawable(getContext(), Color.parseColor(colors[0]), Color.parseColor(colors[1]),false);
            backgroundDrawable.setRadius(Utility2.dpToPx(getContext(), 4));
            imageView.setBackgroundDrawable(backgroundDrawable);
            // Non-selected cells are scaled back to 1 explicitly, because a recycled convertView
            // may still carry the enlarged scale.
            if (selectedPosition == itemPosition) {
                ViewCompat.animate(imageView).scaleX(1.1f).scaleY(1.1f).start();
            } else {
                ViewCompat.animate(imageView).scaleX(1f).scaleY(1f).start();
            }
            return convertView;
        }

    }


}
