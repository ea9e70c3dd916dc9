/*
 * Base for bottom-sheet single-choice lists such as the charge type and cycle dialogs. A subclass
 * fills the names with setOptions and may mark one with setSelectedOption. It implements
 * onOptionSelected to learn which row was tapped. The adapter reads the shared names list and
 * selectedPosition, so every change is followed by a refresh. A tap marks the row, calls the
 * subclass, then closes the sheet.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部单选列表：标题、取消，点一项即选中并关闭。
 */
abstract class OptionListDialog extends BaseBottomSheetDialog {

    private final List<String> names = new ArrayList<>();
    private int selectedPosition = -1;
    private final OptionAdapter adapter = new OptionAdapter();

    OptionListDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_option_list);
        RecyclerView list = (RecyclerView) findViewById(R.id.option_list);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setTitle(String title) {
        ((TextView) findViewById(R.id.title)).setText(title);
    }

    /**
     * Replaces the names with a copy, and null gives an empty list.
     */
    void setOptions(List<String> options) {
        names.clear();
        if (options != null) {
            names.addAll(options);
        }
        adapter.notifyDataSetChanged();
    }

    int getOptionCount() {
        return names.size();
    }

    void setSelectedOption(int position) {
        // Not range-checked. -1 or any index past the end simply checks no row.
        selectedPosition = position;
        adapter.notifyDataSetChanged();
    }

    int getSelectedOption() {
        return selectedPosition;
    }

    /**
     * 某一项被点中（已选中，之后对话框关闭）
     */
    abstract void onOptionSelected(int position);

    private class OptionAdapter extends RecyclerView.Adapter<OptionHolder> {

        @Override
        public OptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final OptionHolder holder = new OptionHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_option_item, parent, false));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Skips the -1 getAdapterPosition returns for a holder that is no longer
                    // bound.
                    int pos = holder.getAdapterPosition();
                    if (pos < 0) {
                        return;
                    }
                    // The row is marked before the subclass is told, so getSelectedOption already
                    // returns the new position inside onOptionSelected.
                    setSelectedOption(pos);
                    onOptionSelected(pos);
                    dismiss();
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(OptionHolder holder, int position) {
            holder.name.setText(names.get(position));
            // INVISIBLE keeps the check's space reserved, so names line up whether or not they are
            // checked.
            holder.check.setVisibility(position == selectedPosition ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public int getItemCount() {
            return names.size();
        }
    }

    private static class OptionHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final View check;

        OptionHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.option_name);
            check = itemView.findViewById(R.id.option_check);
        }
    }
}
