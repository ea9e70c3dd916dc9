/*
 * Shows a three-column grid of the skins already saved on the device. The skin list comes from
 * SkinHelper; bindSkinList then checks each entry against a file in the skin save directory,
 * records the result on the entry, and passes only the saved ones to the adapter. Events from the
 * settings stream close the screen after a skin selection when the grid is empty, and reload the
 * list when a download reports state 1. Picasso requests tagged "SkinManageAdapter" are cancelled
 * when the screen is destroyed.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.SkinManageAdapter;
import com.lormevio.accounting.data.SkinDetailData;
import com.lormevio.accounting.model.SkinSelection;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.net.data.SkinConfigData;
import com.lormevio.accounting.util.Utility2;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SkinManageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skin_manage);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.skin_items);
        // Three columns per row; padding comes from the item decoration below rather than from the
        // layout.
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        final int padding = Utility2.dpToPx(this, 10.0F);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State
                    state) {
                // Each item gets 10dp on every side, so neighbouring items sit 20dp apart while
                // the outer edges get 10dp.
                outRect.set(padding, padding, padding, padding);
            }
        });
        adapter = new SkinManageAdapter(this);
        recyclerView.setAdapter(adapter);
        // The disposable is registered with the base activity, so the subscription's lifetime is
        // tied to the activity. It also relies on adapter being assigned on the line above.
        addDisposable(JZApp.getSettings().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof SkinSelection) {
                    // A selection event only closes the screen when nothing is listed.
                    if (adapter.getItemCount() == 0) {
                        finish();
                    }
                } else if (o instanceof DownloadService.DownloadProgress) {
                    // Only a progress event whose state is 1 triggers a full reload, which runs
                    // the network load and the file checks again.
                    if (((DownloadService.DownloadProgress) o).state == 1) {
                        loadSkinList();
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                //不用处理
            }
        }));
        loadSkinList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Picasso.with(this).cancelTag((Object) "SkinManageAdapter");
    }

    @Override
    protected boolean usesSkinBackground() {
        return false;
    }

    @Override
    protected boolean hasSkinToolbar() {
        return false;
    }

    @Override
    protected boolean needsLogin() {
        return false;
    }

    @Override
    protected boolean isStatusBarDark() {
        return true;
    }

    @Override
    public void onAuthStateChanged(boolean authed) {

    }

    /**
     * The entries passed in are changed in place: each one gets its download flag and absolute
     * save path before filtering. Entries that are not on disk still get a save path but are then
     * dropped.
     */
    private void bindSkinList(final List<SkinDetailData> skins) {
        addDisposable(Observable.create(new ObservableOnSubscribe<List<SkinDetailData>>() {
            @Override
            public void subscribe(ObservableEmitter<List<SkinDetailData>> emitter) {
                for (SkinDetailData skin : skins) {
                    String fileName = DownloadService.buildFileName(skin.getUrl());
                    File dir = SkinHelper.getSkinSaveDir(SkinManageActivity.this);
                    File file = new File(dir, fileName);
                    // A directory with the same name does not count; the path must exist and be a
                    // regular file.
                    skin.setHasDownload(file.exists() && file.isFile());
                    skin.setSavePos(file.getAbsolutePath());
                }
                emitter.onNext(skins);
                emitter.onComplete();
            }
        }).map(new Function<List<SkinDetailData>, List<SkinDetailData>>() {
            @Override
            public List<SkinDetailData> apply(List<SkinDetailData> skinDetailsDatas) {
                // The filter keeps the server's order. If no skin is saved, the adapter receives
                // an empty list rather than null.
                List<SkinDetailData> data = new ArrayList<>();
                for (SkinDetailData details : skinDetailsDatas) {
                    if (details.isHasDownload()) {
                        data.add(details);
                    }
                }
                return data;
            }
        }).compose(JZApp.getObservableTransformer()).subscribe(new Consumer<List<SkinDetailData>>() {
            @Override
            public void accept(List<SkinDetailData> skinDetailsDatas) {
                adapter.setSkins(skinDetailsDatas);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                logger.d("bindSkinList failed!", throwable);
            }
        }));
    }

    /**
     * The field is package-private and assigned in onCreate before any subscription that reads it.
     */
    SkinManageAdapter adapter;

    private void loadSkinList() {
        SkinHelper.loadSkinListObservable(this).compose(JZApp.getObservableIoTransformer()).subscribe(new Consumer<ApiResponse<SkinConfigData>>() {
            @Override
            public void accept(ApiResponse<SkinConfigData> skinListParameterApiResponse) {
                // The skins list from the response goes straight to bindSkinList. Failures of the
                // request are only logged, so the grid keeps whatever it showed before.
                List<SkinDetailData> skins = skinListParameterApiResponse.getResult().getSkins();
                bindSkinList(skins);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                logger.d("loadSkinList failed!", throwable);
            }
        });
    }

}
