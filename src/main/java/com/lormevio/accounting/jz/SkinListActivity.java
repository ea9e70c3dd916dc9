/*
 * Lists the available skins in a three-column grid, always with the default skin first.
 * fetchSkinList first shows a list holding only the default skin, then replaces it with the skins
 * from SkinHelper's config request, or keeps the default-only list if that request fails.
 * loadSkins works out each skin's save path and whether the file is already on disk before handing
 * the list to the adapter. Events from the settings bus update the screen: a SkinSelection
 * replaces the list, and download progress goes to the adapter, where state 1 applies the finished
 * skin. A Ping closes this screen, and both this class and SkinDetailActivity post one when a skin
 * finishes applying.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.SkinDetailAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.SkinDetailData;
import com.lormevio.accounting.model.Ping;
import com.lormevio.accounting.model.SkinSelection;
import com.lormevio.accounting.data.ApiResponse;
import com.lormevio.accounting.net.data.SkinConfigData;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Utility2;
import com.skin.loader.SkinManager;
import com.skin.loader.listener.SkinLoaderListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

public class SkinListActivity extends BaseActivity {

    private View rootView;
    private SkinDetailAdapter adapter;
    /**
     * This screen keeps its own Logger for skin loading and apply errors.
     */
    private Logger skinLogger= new Logger();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skin_list);
        initViews();
        fetchSkinList();
        addDisposable(JZApp.getSettings().getEventBus()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        if(o instanceof SkinSelection){
                            SkinSelection obj= (SkinSelection)o;
                            // A selection event replaces the whole list, so the manage button is
                            // re-evaluated against it.
                            adapter.setSkins(obj.skin);
                            updateManageButton();
						} else if (o instanceof DownloadService.DownloadProgress) {
							DownloadService.DownloadProgress progress = (DownloadService.DownloadProgress) o;
							adapter.setDownloadProgress(progress);
							
							if (progress.state == 1) {
								updateManageButton();
								// The file path is rebuilt with the same skin directory and
								// buildFileName rule that loadSkins uses for save positions, so it
								// points at the file the download wrote.
								String fileName = DownloadService.buildFileName(progress.task.getUrl());
								File skinDir = SkinHelper.getSkinSaveDir(SkinListActivity.this);
								File savePos = new File(skinDir, fileName);
								applySkin(savePos.getAbsolutePath());
							}
                        }else if(o instanceof Ping){
                            // applySkin below posts a Ping when it completes, so a download that
                            // finishes applying closes this list.
                            finish();
                        }
                    }
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) {
						// event stream errors are ignored
					}
				}));
    }

    private void initViews(){
        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(tb);
				rootView = findViewById(R.id.rootView);

        RecyclerView rv = (RecyclerView) findViewById(R.id.skin_lists);
        Assert.assertNotNull(rv);

        rv.setLayoutManager(new GridLayoutManager(this, 3));
        // Each cell gets 10dp on all sides, which puts 20dp between neighbouring cells.
        final int space = Utility2.dpToPx(this,10f);
        rv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(space, space, space, space);
            }
        });
        adapter = new SkinDetailAdapter(this);
        rv.setAdapter(adapter);
        View btn= findViewById(R.id.skin_manage);

        // manage skins
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it=new Intent(SkinListActivity.this,SkinManageActivity.class);
                startActivity(it);
            }
        });

    }

	/**
	 * Unlike SkinDetailActivity, this does not finish directly. The Ping posted on completion
	 * reaches the bus subscription in onCreate, which then calls finish.
	 */
	private void applySkin(String savePos) {
		SkinManager.getInstance().apply(savePos, new SkinLoaderListener() {
			@Override
			public void onSuccess() {

			}

			@Override
			public void onError(Exception e) {
				Toast.makeText(JZApp.getAppContext(), "皮肤启用失败", Toast.LENGTH_SHORT).show();
				skinLogger.d("apply skin failed!", e);
			}

			@Override
			public void onCompleted() {
				JZApp.getSettings().post(new Ping());
			}
		});
	}


	@Override
	protected boolean isToolbarShown() {
		return false;
	}

	@Override
	protected boolean hasSkinToolbar() {
		return false;
	}

	@Override
	protected boolean usesSkinBackground() {
		return false;
	}

	@Override
	protected boolean isStatusBarDark() {
			return true;
	}

	/**
	 * Shows the manage button when at least one skin counts as
	 * enabled, and hides it otherwise.
	 */
	private void updateManageButton(){
        // Any count above zero shows the button; zero hides it.
        int cnt=adapter.countEnabledSkins();
		View skinMgrView = ViewFinder.findViewCached(rootView, R.id.skin_manage);
        if(cnt>0){
            skinMgrView.setVisibility(View.VISIBLE);
        }else{
            skinMgrView.setVisibility(View.GONE);
        }
    }

	/**
	 * Copies the input list and gives every skin an absolute save path. A skin counts as
	 * downloaded only if that path exists and is a regular file. A null input still yields a
	 * one-item list holding the default skin. On error the adapter gets only the default skin and
	 * a toast shows the error message.
	 */
	private void loadSkins(final List<SkinDetailData> skinInfo) {
		addDisposable(Observable.create(new ObservableOnSubscribe<List<SkinDetailData>>() {
			@Override
			public void subscribe(ObservableEmitter<List<SkinDetailData>> e) {
				List<SkinDetailData> result = new ArrayList<>();
				if (null != skinInfo) {
					result.addAll(skinInfo);
					// update save pos
					for (SkinDetailData sdd : result) {
						String fileName = DownloadService.buildFileName(sdd.getUrl());
						File skinDir = SkinHelper.getSkinSaveDir(SkinListActivity.this);
						File destFile = new File(skinDir, fileName);
						sdd.setHasDownload(destFile.exists() && destFile.isFile());
						sdd.setSavePos(destFile.getAbsolutePath());
					}
				}
				// add default skin
				result.add(0, SkinDetailData.createDefault());

				e.onNext(result);
				e.onComplete();
			}
		}).compose(JZApp.<List<SkinDetailData>>getObservableTransformer())
				.subscribe(new Consumer<List<SkinDetailData>>() {
					@Override
					public void accept(List<SkinDetailData> skinDetailDatas) {
                        adapter.setSkins(skinDetailDatas);
                        updateManageButton();
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) {
						List<SkinDetailData> skins = new ArrayList<>(1);
						skins.add(SkinDetailData.createDefault());
						adapter.setSkins(skins);
						skinLogger.d("load skinList failed!", throwable);
						showToastDebounced("加载皮肤失败:" + throwable.getMessage());
					}
				}));
	}
	private void fetchSkinList() {
		// Shows the default skin right away, so the grid is not empty while the network request is
		// running.
		loadSkins(null);
		SkinHelper.loadSkinListObservable(this).compose(JZApp.<ApiResponse<SkinConfigData>>getObservableIoTransformer())
				.subscribe(new Consumer<ApiResponse<SkinConfigData>>() {
					@Override
					public void accept(ApiResponse<SkinConfigData> skinConfigDataApiResponse) {
						SkinConfigData data = skinConfigDataApiResponse.getData();
						List<SkinDetailData> skinInfo = data.getSkins();
						loadSkins(skinInfo);
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) {
						skinLogger.d("loadSkinList failed!", throwable);
						// A failed request leaves the screen with the default skin only, just as a
						// missing list does.
						loadSkins(null);
					}
				});
	}

}
