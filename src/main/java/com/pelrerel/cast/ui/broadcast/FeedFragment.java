/*
 * Shows a shared feed of video items read from the Firebase Realtime Database child "feed", twenty
 * at a time, newest first. Pull-to-refresh, every view creation and an OK activity result without
 * an intent call loadVideos(true), which replaces the list; the endless scroll listener's
 * onLoadMore calls loadVideos(false), which appends the next older page. The loading, endReached
 * and lastTime fields carry paging state between those calls and the single-value listener that
 * answers each query. Tapping an item opens its URL, and a long press lets the item's owner,
 * matched by the stored account preference, delete it from the database.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.pelrerel.cast.R;
import com.pelrerel.cast.ads.AdManager;
import com.pelrerel.cast.model.VideoItem;
import com.pelrerel.cast.custom.AutoFitStaggredRecyclerView;
import com.pelrerel.cast.paging.EndlessScrollListener;
import com.pelrerel.cast.parser.ChatParser;
import com.pelrerel.cast.prefs.PrefsUtil;
import com.pelrerel.cast.ui.adapter.FeedAdapter;
import common.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FeedFragment extends Fragment implements View.OnClickListener {
    Activity activity;
    private FeedAdapter adapter;
    /**
     * Set when an answer brings no data or no new items; paging calls return early until a refresh
     * clears it.
     */
    private boolean endReached;
    private final int pageSize;
    private ProgressDialog progressDialog;
    /**
     * onActivityResult acts only on results carrying this code.
     */
    final int requestCode;
    private EndlessScrollListener scrollListener;
    private View rootView;

    private ArrayList<VideoItem> items;
    /**
     * Database child used both for reading pages and for deleting items.
     */
    private String dbPath;
    /**
     * True from sending a query until its listener answers or is cancelled; loadVideos returns at
     * once while it is set.
     */
    private boolean loading;

    /**
     * Time of the oldest item loaded so far, or -1 before any page; it is the upper bound of the
     * next paged query.
     */
    private long lastTime;

    private AutoFitStaggredRecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;

    private Handler handler;
    private Object lock;
    private boolean canWrite;

    static private FeedFragment instance;

    public Comparator timeComparator;

    public FeedFragment() {
        this.items = new ArrayList();
        this.dbPath = "feed";
        this.loading = false;
        this.endReached = false;
        this.lastTime = -1;
        this.requestCode = 111;
        this.pageSize = 20;

        this.handler = new Handler();
        this.lock = new Object();
        this.canWrite = true;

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
     * With refresh true the newest page is fetched and replaces the list when it arrives; with
     * false the page ending at lastTime is fetched and appended.
     */
    public synchronized void loadVideos(final boolean refresh) {
        if (loading) {
            return;
        }

        if (refresh != true && endReached == true) {
            return;
        }

        Query q;
        // limitToLast on a time ordering returns the children with the highest times, so a refresh
        // gets the newest twenty; paging adds endAt(lastTime), an inclusive bound, so the boundary
        // item already shown comes back first.
        if (refresh == true) {
            q = FirebaseDatabase.getInstance().getReference().child(dbPath)
                    .orderByChild("time");
        } else
            q = FirebaseDatabase.getInstance().getReference().child(dbPath)
                    .orderByChild("time").endAt(this.lastTime);

        q = q.limitToLast(this.pageSize);
        if (q == null)
            return;

        // Set before the listener is attached, so a swipe or scroll trigger arriving in the
        // meantime returns at the top.
        loading = true;
        // A refresh clears the end marker and boundary time so paging can resume after the new
        // first page.
        if (refresh == true) {
            endReached = false;
            lastTime = -1;
            if (scrollListener != null)
                scrollListener.resetState();
        }

        refreshLayout.setRefreshing(true);
        q.addListenerForSingleValueEvent(new ValueEventListener() {
            // Only the spinner and the loading flag are reset; the list and paging fields stay as
            // they were.
            public void onCancelled(DatabaseError databaseError) {
                refreshLayout.setRefreshing(false);
                loading = false;
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The old list is cleared only once the answer arrives, so it stays on screen
                // while the refresh runs.
                if (refresh == true)
                    items.clear();

                refreshLayout.setRefreshing(false);
                loading = false;
                // A missing snapshot or a null parse result ends paging but still notifies the
                // adapter, which matters after a refresh cleared the list.
                if (dataSnapshot == null) {
                    endReached = true;
                    adapter.notifyDataSetChanged();
                    return;
                }

                ArrayList<VideoItem> chats = ChatParser.parseChats(dataSnapshot);
                ArrayList<VideoItem> addChats = new ArrayList();
                if (chats == null) {
                    endReached = true;
                    adapter.notifyDataSetChanged();
                    return;
                }

                // When paging, only keep items older than the last one already loaded.
                for (VideoItem c : chats) {
                    // Items without a positive time are skipped. Example: the first page holds
                    // times 100 down to 81, so lastTime becomes 81; the next query returns 81 down
                    // to 62, 81 fails the strict test and 80 to 62 are added.
                    if (c.getTime() > 0 && ((refresh != true && lastTime > c.getTime()) || refresh == true))
                        addChats.add(c);
                }

                // After the newest-first sort the last entry is the oldest, so its time bounds the
                // next query; an empty result means nothing older remains.
                Collections.sort(addChats, timeComparator);
                if (addChats.size() > 0) {
                    VideoItem chatItem = addChats.get(addChats.size() - 1);
                    lastTime = chatItem.getTime();
                } else
                    endReached = true;

                Collections.sort(addChats, timeComparator);

                // Appending keeps the list newest first, because a paged answer only adds times
                // below those already shown.
                items.addAll(addChats);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (this.requestCode == requestCode) {
            canWrite = true;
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
        if (v.getId() == R.id.btn_write) {
            synchronized (lock) {
                if (canWrite == true) {
                    canWrite = false;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated only once; a view rebuilt later reuses the kept root view and the same item
        // list.
        if (rootView == null)
            rootView = layoutInflater.inflate(R.layout.fragment_feedlist, container, false);

        this.activity = getActivity();
        this.progressDialog = new ProgressDialog(this.activity);
        rootView.findViewById(R.id.btn_write).setOnClickListener(this);

        refreshLayout = rootView.findViewById(R.id.swipelayout);
        int[] colors = {getResources().getColor(R.color.colorPrimaryDark)};
        refreshLayout.setColorSchemeColors(colors);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadVideos(true);
            }
        });
        recyclerView = rootView.findViewById(R.id.list);
        // The kept root view still holds the listener of the last view creation.
        if (scrollListener != null)
            recyclerView.removeOnScrollListener(scrollListener);

        // Each onLoadMore goes through loadVideos(false), which ignores it while loading or after
        // the end.
        scrollListener = new EndlessScrollListener(recyclerView.getLayoutManager()) {
            @Override
            public void onLoadMore(int page) {
                Logger.debug("dbgx", "onLoadMore :" + page);
                loadVideos(false);
            }
        };

        recyclerView.addOnScrollListener(scrollListener);

        // The new adapter wraps the same items list, so entries already loaded show again at once.
        adapter = new FeedAdapter(items, recyclerView.getLayoutManager(), recyclerView);
        adapter.setListener(new FeedAdapter.FeedItemListener() {
            @Override
            public void onItemClick(int index) {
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
                // Deleting needs a stored account; without one a long press does nothing.
                final String account = PrefsUtil.getStringPref(getActivity(), "account");
                if (TextUtils.isEmpty(account) == true)
                    return;

                if (items == null || items.size() <= index)
                    return;

                final VideoItem item;
                try {
                    item = items.get(index);
                    if (item != null) {
                        Logger.debug("dbgx", item.getAccount() + " / " + account);
                        // Only the owner of an item may remove it.
                        if (!TextUtils.isEmpty(item.getAccount()) && item.getAccount().equals(account)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage("remove??").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (item != null && !TextUtils.isEmpty(item.getKey())) {
                                        // Only the database child is removed; the local list is
                                        // left as is, so the row stays until the feed loads again.
                                        FirebaseDatabase.getInstance().getReference().child(dbPath).child(item.getKey()).removeValue();
                                        Toast.makeText(getActivity(), "OK", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {

                                }
                            });
                            builder.create().show();
                        }
                    }
                } catch (Exception e) {
                }
            }
        });

        recyclerView.setAdapter(adapter);

        try {
            // Ad setup failures are swallowed so the feed still works without a banner.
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

        // Each view creation reloads the newest page; the call is ignored if a query is still in
        // flight.
        loadVideos(true);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a spinner left running by a query that has not answered.
        if (this.refreshLayout != null && this.refreshLayout.isRefreshing() == true)
            refreshLayout.setRefreshing(false);
    }
}
