/*
 * Shows a full-screen gallery of image URIs passed in an Intent that the user swipes through,
 * starting at a given index and showing a current/total counter. createIntent packs the list and
 * the index, readIntent unpacks them, and initViews builds the pager and updates the counter on
 * each page selection. Tapping an image closes the screen.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.utils.ScreenUtils;
import com.lormevio.accounting.ui.JZImageViewer;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class TopicPicActivity extends BaseActivity {
    private static final String EXTRA_IMG_LIST = "PARAM_IMG_LIST";
    private static final String EXTRA_POSITION = "PARAM_POSITION";
    private ViewPager viewPager;
    private TopicPicPagerAdapter adapter;
    private List<Uri> imageUris;
    /**
     * Zero-based page index; it is 1 when the extra is missing.
     */
    private int position;
    private TextView hintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_topic);
        readIntent(getIntent());
        initViews();
    }

    private void readIntent(Intent intent){
        if (intent==null) return;
        // The list comes from a Parcelable list extra, so createIntent must be given an ArrayList; a
        // missing extra gives null and crashes in initViews.
        imageUris = intent.getParcelableArrayListExtra(EXTRA_IMG_LIST);
        position = intent.getIntExtra(EXTRA_POSITION,1);
    }

    private void initViews(){
        ScreenUtils.setFullScreen(TopicPicActivity.this);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        hintView = (TextView) findViewById(R.id.hint);
        adapter = new TopicPicPagerAdapter(TopicPicActivity.this,imageUris);
        viewPager.setCurrentItem(position);
        viewPager.setAdapter(adapter);
        // The page is selected after the adapter is attached, so the pager has pages to move to.
        viewPager.setCurrentItem(position);
        // The counter is one-based: index 2 of 5 images shows 3/5.
        hintView.setText(position+1 +"/"+imageUris.size());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                hintView.setText((i+1)+"/"+imageUris.size());
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    public static Intent createIntent(Context context,List<Uri> imageUris,int position){
        Intent intent = new Intent(context,TopicPicActivity.class);
        // The cast requires the caller to pass an ArrayList; any other List type throws
        // ClassCastException here.
        intent.putParcelableArrayListExtra(EXTRA_IMG_LIST, (ArrayList<Uri>) imageUris);
        intent.putExtra(EXTRA_POSITION,position);
        return intent;
    }

     /**
      * Inflates one image page per position and keeps every inflated view in viewCache, so going
      * back to a page reuses its view and image instead of loading them again.
      */
     public  class TopicPicPagerAdapter extends PagerAdapter {

        private  List<Uri>uris;
        private Context context;
        private SparseArray<View> viewCache;
        private ViewGroup parent;

        public TopicPicPagerAdapter(Context context,List<Uri> uris) {
            this.context = context;
            this.uris = uris;
            // The cache starts with room for one view per image; the list must be non-null.
            viewCache = new SparseArray<>(uris.size());
        }

        @Override
        public int getCount() {
            return uris.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            if (null==parent){
                parent = container;
            }
            View view = viewCache.get(position);
            if (view==null){
                view = LayoutInflater.from(context).inflate(R.layout.vp_item_image,container,false);
                viewCache.put(position,view);
                JZImageViewer jzImageViewer = (JZImageViewer) view.findViewById(R.id.image);
                // RGB_565 stores two bytes per pixel, half the memory of ARGB_8888.
                Picasso.with(context).load(uris.get(position)).config(Bitmap.Config.RGB_565).into(jzImageViewer);
                // A tap on the image finishes the activity, so the adapter's context must be an
                // Activity.
                jzImageViewer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((Activity)context).finish();
                    }
                });
            }
            // A cached view is added back after destroyItem removed it, so it is attached only
            // while its page is live.
            container.addView(view);
                return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Only detaches the view; it stays in viewCache for reuse.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }


}
