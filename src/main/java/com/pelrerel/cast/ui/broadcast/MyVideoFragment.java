/*
 * Lists broadcasts fetched through YouTubeLiveManager.listBroadcasts, one page at a time, and lets
 * the user complete or delete one. Each request passes the cursor and playlistId returned by the
 * previous answer; a refresh clears the cursor and replaces the list, while onLoadMore from the
 * endless scroll listener appends the next page until an answer without a cursor sets endReached.
 * The loading flag keeps requests from overlapping, and after every answer or error a text view is
 * shown when the list is empty. A long press runs the complete or delete call in the background
 * and drops the item from the list when the manager reports success.
 */
package com.pelrerel.cast.ui.broadcast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.pelrerel.cast.R;
import com.pelrerel.cast.SetApplication;
import com.pelrerel.cast.ads.AdManager;
import com.pelrerel.cast.api.YouTubeLiveManager;
import com.pelrerel.cast.model.VideoItem;
import com.pelrerel.cast.custom.AutoFitStaggredRecyclerView;
import com.pelrerel.cast.paging.EndlessScrollListener;
import com.pelrerel.cast.ui.adapter.MyVideoAdapter;
import common.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MyVideoFragment extends Fragment implements View.OnClickListener {
    Activity activity;
    private MyVideoAdapter adapter;
    /**
     * Set when an answer carries no next cursor; paging calls return early until a refresh clears
     * it.
     */
    private boolean endReached;
    private final int pageSize;
    private ProgressDialog progressDialog;
    final int requestCode;
    private EndlessScrollListener scrollListener;
    private View rootView;

    private ArrayList<VideoItem> items;
    private String feedPath;
    /**
     * True from sending a request until onLoaded or onError runs; loadVideos returns at once while
     * it is set.
     */
    private boolean loading;

    /**
     * Page token for the next listBroadcasts call; empty asks for the first page.
     */
    private String cursor;
    /**
     * Handed back to every listBroadcasts call exactly as the last answer returned it; empty
     * before the first answer.
     */
    private String playlistId;

    private long lastTime;

    private AutoFitStaggredRecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;

    private Handler handler;
    private Object lock;
    private boolean canRefresh;

    static private MyVideoFragment instance;

    public Comparator timeComparator;

    public MyVideoFragment() {
        this.items = new ArrayList();
        this.feedPath = "feed";
        this.loading = false;
        this.endReached = false;
        this.lastTime = -1;
        this.requestCode = 111;
        this.pageSize = 20;

        this.cursor = "";
        this.playlistId = "";
        this.handler = new Handler();
        this.lock = new Object();
        this.canRefresh = true;

        // Newest items first.
        this.timeComparator = new Comparator() {
            public int compareItems(VideoItem item1, VideoItem item2) {
                return item1.getTime() < item2.getTime() ? 1 : item1.getTime() > item2.getTime() ? -1 : 0;
            }

            public int compare(Object obj1, Object obj2) {
                return compareItems((VideoItem) obj1, (VideoItem) obj2);
            }
        };
    }

    /**
     * With refresh true the first page is requested and replaces the list when it arrives;
     * otherwise the page after cursor is appended. Example: an answer with a non-empty cursor lets
     * the next scroll ask for that page, and an answer with an empty one stops paging.
     */
    public synchronized void loadVideos(final boolean refresh) {
        if (loading) {
            return;
        }

        if (refresh != true && endReached == true) {
            return;
        }

        // Reset before the request so the call below already uses the empty cursor.
        if (refresh == true) {
            endReached = false;
            lastTime = -1;
            if (scrollListener != null)
                scrollListener.resetState();
            // playlistId is left unchanged on refresh; only the cursor restarts.
            cursor = "";
        }

        refreshLayout.setRefreshing(true);

        // Set before the call so swipe or scroll triggers during the request are dropped.
        loading = true;

        YouTubeLiveManager manager = YouTubeLiveManager.getOrCreate(getActivity());
        manager.listBroadcasts(cursor, playlistId, new YouTubeLiveManager.BroadcastListCallback() {
            @Override
            public void onLoaded(ArrayList<VideoItem> newItems, String cursor, String playlistId) {
                Logger.debug("dbg", "onList");
                if (newItems != null)
                    Logger.debug("dbg", "onList size : " + newItems.size());

                // Clearing here, not when the refresh starts, keeps the old list visible until the
                // new one arrives.
                if (refresh == true)
                    items.clear();

                refreshLayout.setRefreshing(false);
                loading = false;

                // The callback parameters shadow the fields, so the qualified names are needed to
                // store the next page's cursor and playlistId.
                MyVideoFragment.this.cursor = cursor;
                MyVideoFragment.this.playlistId = playlistId;

                // No cursor for a next page means the list is complete.
                if (TextUtils.isEmpty(cursor))
                    endReached = true;

                // Each page is sorted on its own before it is appended; items of different pages
                // are not re-sorted against each other.
                Collections.sort(newItems, timeComparator);
                items.addAll(newItems);

                adapter.notifyDataSetChanged();

                // The empty-list text is shown only when no items are loaded; a failed view lookup
                // is swallowed.
                try {
                    if (items != null && items.size() <= 0)
                        rootView.findViewById(R.id.tv_nolist).setVisibility(View.VISIBLE);
                    else
                        rootView.findViewById(R.id.tv_nolist).setVisibility(View.GONE);
                } catch (Exception e) {
                }
            }

            @Override
            public void onError() {
                Logger.debug("dbg", "onErr");
                refreshLayout.setRefreshing(false);
                loading = false;
                try {
                    if (items != null && items.size() <= 0)
                        rootView.findViewById(R.id.tv_nolist).setVisibility(View.VISIBLE);
                    else
                        rootView.findViewById(R.id.tv_nolist).setVisibility(View.GONE);
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (this.requestCode == requestCode) {
            canRefresh = true;
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    VideoItem videoItem = data.getParcelableExtra("data");
                    if (videoItem != null) {
                        this.items.add(0, videoItem);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    this.loadVideos(true);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated only on the first call; later view creations reuse the kept root view, items
        // and cursor state.
        if (rootView == null)
            rootView = layoutInflater.inflate(R.layout.fragment_myvideolist, container, false);

        this.activity = getActivity();
        this.progressDialog = new ProgressDialog(this.activity);

        refreshLayout = rootView.findViewById(R.id.swipelayout);
        int[] colors = {getResources().getColor(R.color.colorPrimaryDark)};
        refreshLayout.setColorSchemeColors(colors);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.e("dbg", "---------- onRefresh:");
                loadVideos(true);
            }
        });
        recyclerView = rootView.findViewById(R.id.list);
        // The kept root view still holds the listener of the last view creation.
        if (scrollListener != null)
            recyclerView.removeOnScrollListener(scrollListener);

        scrollListener = new EndlessScrollListener(recyclerView.getLayoutManager()) {
            @Override
            public void onLoadMore(int page) {
                Logger.debug("dbgx", "onLoadMore :" + page);
                // Goes through loadVideos(false), which ignores the call while loading or after
                // the end.
                loadVideos(false);
            }
        };

        recyclerView.addOnScrollListener(scrollListener);

        // The new adapter wraps the same items list, so already loaded entries show again at once.
        adapter = new MyVideoAdapter(items, recyclerView.getLayoutManager(), recyclerView);
        adapter.setListener(new MyVideoAdapter.MyVideoItemListener() {
            @Override
            public void onItemClick(int index) {
                // Guards against a position beyond the list.
                if (items == null || items.size() <= index)
                    return;

                // Any failure, such as no app able to handle the link, is swallowed so the tap
                // does nothing.
                try {
                    Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(items.get(index).getUrl()));
                    browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(browse);
                } catch (Exception e) {
                }

            }

            @Override
            public void onItemLongClick(int index) {
                if (items == null || items.size() <= index)
                    return;

                final VideoItem video = items.get(index);
                // The dialog has one entry, so index 0 in the click handler is its only choice;
                // the text is swapped below for live items.
                String[] args = {getString(R.string.status_change_remove)};
                boolean completeLive = false;

                // A running live broadcast can be completed; anything else can be removed.
                if ("live".equals(video.getStatus())) {
                    args[0] = getString(R.string.status_change_live_complet);
                    completeLive = true;
                }

                AlertDialog.Builder dialogBuild = new AlertDialog.Builder(getActivity());
                // A final copy is needed because completeLive is reassigned above and so cannot be
                // captured by the anonymous listener.
                final boolean completeLive2 = completeLive;
                dialogBuild.setTitle(R.string.alert_info).setItems(args, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, final int i) {
                        if (i == 0) {
                            // The manager calls run off the main thread; a false result leaves the
                            // list unchanged.
                            SetApplication.runInBackground(new Runnable() {
                                @Override
                                public void run() {
                                    // A completed live broadcast is also taken out of this list,
                                    // the same as a deleted one.
                                    if (completeLive2 == true) {
                                        YouTubeLiveManager manager = YouTubeLiveManager.getOrCreate(getActivity());
                                        if (manager.completeBroadcast(video.getVideoId()) == false)
                                            return;

                                        // The item is removed by object on the main thread, where
                                        // the adapter reads the list, right before the notify.
                                        SetApplication.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                items.remove(video);
                                                if (adapter != null)
                                                    adapter.notifyDataSetChanged();
                                            }
                                        });
                                    } else {
                                        YouTubeLiveManager manager = YouTubeLiveManager.getOrCreate(getActivity());
                                        if (manager.deleteBroadcast(video.getVideoId()) == false)
                                            return;
                                        // Same as the complete branch: removed on the main
                                        // thread, then the notify.
                                        SetApplication.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                items.remove(video);
                                                if (adapter != null)
                                                    adapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                });

                AlertDialog dialog = dialogBuild.create();
                dialog.show();
            }
        });

        recyclerView.setAdapter(adapter);

        // The first page is requested before the banner is set up; the call is skipped if a
        // request is already running.
        loadVideos(true);

        try {
            // Banner setup errors are swallowed so the list works without an ad.
            AdView mAdView = new AdView(getActivity());
            mAdView.setAdSize(AdSize.BANNER);
            mAdView.setAdUnitId(AdManager.bannerAdUnitId);
            FrameLayout adContainer = rootView.findViewById(R.id.lay_bottom);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // A view made again over the kept root view replaces the banner it had.
            AdManager.destroyBanners(adContainer);
            adContainer.addView(mAdView, params);

            AdRequest request = new AdRequest.Builder().build();
            mAdView.loadAd(request);
        } catch (Exception e) {
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a spinner left running by a request that has not answered.
        if (this.refreshLayout != null && this.refreshLayout.isRefreshing() == true)
            refreshLayout.setRefreshing(false);
    }
}
