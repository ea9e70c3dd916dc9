/*
 * Lists background choices for a custom skin. Adapter position 0 is an "add picture" tile, and
 * position p shows bgUris[p - 1], each entry holding a thumbnail URI and a full-size URI. Four
 * built-in images are loaded in the constructor, and a saved custom image file is added at the
 * front by refreshCustomBg. selectedIndex is kept as an adapter position matched against the
 * stored full URI under "SP_CUSTOM_BG_URI". Choosing a row applies its full image through
 * CustomSkinBgHelper; tapping the tile posts ModeHolder(0).
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.CustomSkinBgHelper;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.model.ModeHolder;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.PicassoTransformations;
import com.lormevio.accounting.util.Utility2;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 选择器的RecyclerView的适配器，列出了备选的背景图以及添加自定义背景的一项
 */

public class CustomBgAdapter extends RecyclerView.Adapter<CustomBgAdapter.BgViewHolder> {
    public static final String TAG = "CustomBgAdapter";

    private Context context;
    private List<String[]> bgUris;
    /**
     * Adapter position of the chosen background; 0 is the add tile and -1 means none.
     */
    private int selectedIndex = -1;
    private CustomSkinBgHelper bgSetter;
    /**
     * False until the first file thumbnail is bound after a refresh; that one load skips Picasso's
     * memory cache.
     */
    private boolean noCacheApplied = false;
    private List<Transformation> transformations = new ArrayList<>(2);

    public CustomBgAdapter(Context context, CustomSkinBgHelper bgSetter) {
        this.context = context;
        this.bgSetter = bgSetter;
        bgUris = new LinkedList<>();
        int[] smallIds = {R.drawable.custombg_morensmall_one, R.drawable.custombg_morensmall_two, R.drawable.custombg_morensmall_three, R.drawable.custombg_morensmall_four};
        int[] largeIds = {R.drawable.custombg_morenbig_one, R.drawable.custombg_morenbig_two, R.drawable.custombg_morenbig_three, R.drawable.custombg_morenbig_four};
        String savedUri = Utility2.getString(context, "SP_CUSTOM_BG_URI");
        for (int i = 0; i < smallIds.length; i++) {
            Uri smallUri = CustomSkinBgHelper.getResourceUri(context, smallIds[i]);
            Uri largeUri = CustomSkinBgHelper.getResourceUri(context, largeIds[i]);
            // Only the full-size URI is compared with the saved one; i + 1 converts the list index
            // to an adapter position.
            if (largeUri.toString().equals(savedUri)) {
                selectedIndex = i + 1;
            }
            bgUris.add(new String[]{smallUri.toString(), largeUri.toString()});
        }
        int radius = Utility2.dpToPx(context, 13);
        transformations.add(new PicassoTransformations.SquareTransformation());
        transformations.add(new PicassoTransformations.RoundedCornerTransformation(radius));
        // A built-in background found in preferences is applied right away.
        if (selectedIndex > 0) {
            bgSetter.changeToCustomBackground(Uri.parse(bgUris.get(selectedIndex - 1)[1]), -1);
        }
        refreshCustomBg();
    }

    /**
     * 刷新自定义的背景item，即第一项
     */
    public void refreshCustomBg() {
        File f = new File(context.getFilesDir(), "custombg.jpg");
        if (f.exists() && f.isFile()) {
            // A file-scheme first entry means the custom image has already been inserted; it is
            // then selected at position 1, just after the add tile.
            if (bgUris.size() > 0 && "file".equals(Uri.parse(bgUris.get(0)[0]).getScheme())) {//已经设置过了
                // The file is already listed as the first entry, so it is reselected at adapter
                // position 1.
                selectedIndex = 1;
            } else {
                Uri fileUri = Uri.fromFile(f);
                bgUris.add(0, new String[]{fileUri.toString(), fileUri.toString()});
                // Inserting at the front shifts every built-in entry by one, so the selection is
                // looked up again. For example, a saved second built-in image moves from position
                // 2 to 3.
                selectedIndex = findSelectedIndex(context);
            }
            // The file may have been replaced on disk, so the next file bind reloads it rather
            // than showing the cached copy.
            noCacheApplied = false;
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the adapter position (list index + 1) of the entry whose full URI equals the saved
     * one, or -1 when none matches.
     */
    public int findSelectedIndex(Context context) {
        String savedUri = Utility2.getString(context, "SP_CUSTOM_BG_URI");
        if (bgUris.size() > 0) {
            for (int i = 0; i < bgUris.size(); i++) {
                if (bgUris.get(i)[1].equals(savedUri)) {
                    return i + 1;
                }
            }
        }
        return -1;
    }

    @Override
    public BgViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createBgViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(BgViewHolder holder, int position) {
        bindBgViewHolder(holder, position);
    }

    public BgViewHolder createBgViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(context).inflate(R.layout.view_skin_bg_selector_item, parent, false);
        return new BgViewHolder(v);
    }

    public void bindBgViewHolder(final BgViewHolder holder, int position) {
        if (position == 0) {
            holder.addIcon.setVisibility(View.VISIBLE);
            holder.selectIcon.setVisibility(View.GONE);
            holder.bgImage.setImageResource(R.drawable.bg_add_customskin_item);
        } else {
            holder.addIcon.setVisibility(View.GONE);
            holder.selectIcon.setVisibility(selectedIndex == position ? View.VISIBLE : View.GONE);
            Uri imgUri = Uri.parse(bgUris.get(position - 1)[0]);
            // A custom image is a file URI; a built-in one is a resource URI whose last segment is
            // looked up as a drawable name.
            if ("file".equals(imgUri.getScheme())) {
                File f = new File(imgUri.getPath());
                RequestCreator creater = Picasso.with(context).load(f).transform(transformations).tag(TAG).fit();
                if (!noCacheApplied) {
                    creater.memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE);
                    holder.bgImage.setTag(f.lastModified());
                    noCacheApplied = true;
                }
                creater.into(holder.bgImage);
            } else {
                String res = imgUri.getLastPathSegment();
                int imgResId = context.getResources().getIdentifier(res, "drawable", context.getPackageName());
                Picasso.with(context).load(imgResId).transform(transformations).tag(TAG).fit().into(holder.bgImage);
            }
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than bound, so it stays correct after
                // the front insertion.
                if (holder.getAdapterPosition() == 0) {
                    JZApp.getSettings().post(new ModeHolder(0));
                    Analytics.trackEvent(JZApp.getAppContext(), "more_define_bg_upload_image", "更多-自定义背景添加图片");
                } else {
                    setSelectedIndex(holder.getAdapterPosition());
                    Analytics.trackEvent(JZApp.getAppContext(), "nore_define_bg_sel_default_pic", "更多-自定义默认图片选择");
                }
            }
        });
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Positions above 0 apply that entry's full image before being stored; any value is stored and
     * all rows redrawn.
     */
    public void setSelectedIndex(int selectedIndex) {
        if (selectedIndex > 0) {
            Uri uri = Uri.parse(bgUris.get(selectedIndex - 1)[1]);
            bgSetter.changeToCustomBackground(uri, -1);
        }
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    /**
     * Marks the entry whose full URI matches as selected without applying it as the background; no
     * match leaves the selection unchanged.
     */
    public void selectUri(Uri uri) {
        if (bgUris.size() > 0) {
            for (int i = 0; i < bgUris.size(); i++) {
                if (bgUris.get(i)[1].equals(uri.toString())) {
                    selectedIndex = i + 1;
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the add tile at position 0.
        return bgUris.size() + 1;
    }

    static class BgViewHolder extends RecyclerView.ViewHolder {

        ImageView bgImage;
        ImageView addIcon;
        ImageView selectIcon;

        public BgViewHolder(View itemView) {
            super(itemView);
            bgImage = (ImageView) itemView.findViewById(R.id.image);
            addIcon = (ImageView) itemView.findViewById(R.id.image_add);
            selectIcon = (ImageView) itemView.findViewById(R.id.image_sel);
        }

    }
}
