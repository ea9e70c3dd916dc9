/*
 * Shows a bottom sheet listing text options, with a selection icon on one row. The selected index
 * lives in the nested adapter. selectItem, selectByText and a row tap all go through
 * setSelectedPos, which redraws the list. A tap marks the row, reports its position to the
 * listener given at construction, then closes the sheet. Call setItems before selectByText,
 * because the search walks the adapter's current items.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BaseListAdapter;
import com.lormevio.accounting.ui.JZImageView;

import java.util.List;

/**
 * 底部单项选择对话框
 * 可通过 setItems() 和 selectByText() 进行条目和默认选中项的设置
 */

public class BottomRadioDialog extends BaseBottomSheetDialog {

    /**
     * Holds both the option strings and the selected position; the dialog keeps no copy of either.
     */
    private RadioAdapter adapter;
    private OnItemSelectListener listener;

    public BottomRadioDialog(Context context,OnItemSelectListener listener) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.dialog_bottom_radio);
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ListView list = (ListView) findViewById(R.id.list);
        adapter = new RadioAdapter(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row is marked before the callback, so getSelectedIndex already returns the
                // tapped position inside onItemSelected.
                selectItem(position);
                BottomRadioDialog.this.listener.onItemSelected(position);
                dismiss();
            }
        });
    }

    public void setTitleText(String text){
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(text);
    }

    public void setItems(List<String> items){
        adapter.setItems(items,false);
    }

    /**
     * Selects the first item equal to text; TextUtils.equals also counts two nulls as equal. With
     * no match, or no items, the previous selection stays.
     */
    public void selectByText(String text){
        List<String> items = adapter.getItems();
        int size = items.size();
        for (int i = 0; i < size; i++) {
            if (TextUtils.equals(text,items.get(i))){
                selectItem(i);
                break;
            }
        }
    }

    public void selectItem(int position){
        adapter.setSelectedPos(position);
    }

    public int getSelectedIndex(){
        return adapter.selectedPos;
    }

    public interface OnItemSelectListener{
        void onItemSelected(int position);
    }

    static class RadioAdapter extends BaseListAdapter<String> {

        /**
         * Starts at 0, so the first row shows the icon until another position is set.
         */
        private int selectedPos;

        public RadioAdapter(Context context) {
            super(context);
        }

        public void setSelectedPos(int pos){
            this.selectedPos = pos;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so a reused view still needs its text and icon visibility set
            // below on every call.
            if (convertView == null){
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_bottom_radio_item,parent,false);
            }
            TextView text = (TextView) convertView.findViewById(R.id.item_text);
            JZImageView selectIcon = (JZImageView) convertView.findViewById(R.id.item_sel);
            text.setText(getItems().get(position));
            selectIcon.setVisibility(selectedPos == position ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }

}
