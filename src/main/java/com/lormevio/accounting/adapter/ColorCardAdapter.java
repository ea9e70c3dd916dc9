/*
 * Shows colour swatches from an integer-array resource, with one swatch checked, tracked by index.
 * selectColor moves the check to a swatch that matches a given colour with its alpha ignored.
 * Swatch clicks go to an AdapterView.OnItemClickListener, with null as the parent.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.ArrayRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.CardColorView;

import java.util.ArrayList;
import java.util.List;

public class ColorCardAdapter extends BaseListAdapter<Integer> {

    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Starts at 0, so the first swatch is checked. getSelectedColor needs this index to lie within
     * the list.
     */
    private int selectedIndex = 0;

    public ColorCardAdapter(Context context, @ArrayRes int colorArray) {
        super(context);
        int[] source = context.getResources().getIntArray(colorArray);
        List<Integer> colors = new ArrayList<>(source.length);
        for (int color : source) {
            colors.add(color);
        }
        setItems(colors, false);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        itemClickListener = l;
        notifyDataSetChanged();
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    public void selectColor(int color) {
        //去透明通道
        int result = Color.argb(0xFF, Color.red(color), Color.green(color), Color.blue(color));
        for (int i = 0; i < getItems().size(); i++) {
            // result is an int, so the Integer is unboxed and the values are compared, not
            // references.
            if (getItems().get(i) == result) {
                setSelectedIndex(i);
                break;
            }
        }
    }


    public int getSelectedIndex() {
        return selectedIndex;
    }

    public int getSelectedColor() {
        return getItems().get(selectedIndex);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.view_color_card, parent, false);
        }
        CardColorView colorView = (CardColorView) convertView.findViewById(R.id.card_img);
        colorView.setColor(getItems().get(position));
        colorView.setChecked(selectedIndex == position);

        // The click handler is only attached once a listener exists, which is why
        // setOnItemClickListener rebinds all views.
        if (itemClickListener != null) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(null, v, position, getItemId(position));
                    }
                }
            });
        }

        return convertView;
    }
}
