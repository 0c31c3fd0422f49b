/*
 * Shows the user's uploaded videos as a paged, pull-to-refresh list, with a banner ad at the
 * bottom. loadVideos asks YouTubeLiveManager for one page at a time and keeps the returned page
 * token and playlist id for the next request. Swipe refresh and the endless-scroll listener both
 * lead into loadVideos. A long press offers privacy changes or deletion: these run in the
 * background and post the list update back to the main thread. A result from a started activity
 * can insert a video at the top or force a reload.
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.pelrerel.cast.R;
import com.pelrerel.cast.SetApplication;
import com.pelrerel.cast.ads.AdManager;
import com.pelrerel.cast.api.YouTubeLiveManager;
import com.pelrerel.cast.custom.AutoFitStaggredRecyclerView;
import com.pelrerel.cast.model.VideoItem;
import com.pelrerel.cast.paging.EndlessScrollListener;
import com.pelrerel.cast.ui.adapter.MyVideoAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import common.util.log.Logger;

public class VideoListFragment extends Fragment implements View.OnClickListener {

  private SwipeRefreshLayout refreshLayout;
  private MyVideoAdapter adapter;
	private AutoFitStaggredRecyclerView recyclerView;
	private EndlessScrollListener scrollListener;
  private ProgressDialog progressDialog;
	Activity activity;
  private View rootView;
  /**
   * Only results carrying this code are handled in onActivityResult.
   */
  final int requestCode = 111;

	private ArrayList<VideoItem> videos = new ArrayList<VideoItem>();

	private boolean loading = false;
	/**
	 * Set once a response comes back with no next-page token, which stops further non-reset loads
	 * until a reset.
	 */
	private boolean endReached = false;
	private long lastVideoId = -1;
	private final int pageSize = 20;
	/**
	 * Empty means the next request fetches the first page; reset puts it back to empty.
	 */
	private String pageToken = "";
  /**
   * Starts empty and is replaced by the playlist id each response returns, which the next
   * listUploads call sends back.
   */
  private String playlistId = "";
  private Handler handler = new Handler();

	private Object lock = new Object();
  private boolean reloadNeeded = true;
  private String feedType = "feed";

  /**
   * The loading flag drops every call while a request is pending, including a reset from
   * pull-to-refresh. On reset the old rows stay visible until the response clears them. This way
   * the list is swapped for the first page in one step, instead of going blank while the request
   * runs.
   */
  public synchronized void loadVideos(final boolean reset) {

		if (loading) {
			return;
		}

		// Paging past the last page is a no-op; only a reset can start over.
		if (!reset && endReached) {
			return;
		}

		if (reset) {
			endReached = false;
			lastVideoId = -1;
			if(scrollListener != null) {
				scrollListener.resetState();
			}
			pageToken = "";
		}

    // Both the spinner and the loading flag are cleared again in onLoaded and in onError, so every
    // request ends in one of the two.
    refreshLayout.setRefreshing(true);
    loading = true;

		final YouTubeLiveManager youtube = YouTubeLiveManager.getOrCreate(getActivity());
    youtube.listUploads(pageToken, this.playlistId, new YouTubeLiveManager.BroadcastListCallback() {
      @Override
      public void onLoaded(final ArrayList<VideoItem> items, String nextPageToken, String playlistId) {
			  Logger.log("mun", "onList");
        if(items != null) {
    			Logger.log("mun", "onList size : " + items.size());
        }

        // The clear happens here, in the response, not when the reset is requested (see the note
        // on loadVideos).
        if(reset) {
  				videos.clear();
  			}

        refreshLayout.setRefreshing(false);
				loading = false;
				// The next-page token from the response becomes the token for the next request,
				// and an empty one marks the end of paging.
				pageToken = nextPageToken;
				VideoListFragment.this.playlistId = playlistId;
				if (TextUtils.isEmpty(nextPageToken)) {
					endReached = true;
				}

        // Sorting is per page: each page is ordered newest first and appended after the pages
        // already shown, so the pages are not merged by time.
        Collections.sort(items, comparator);
  			videos.addAll(items);
        adapter.notifyDataSetChanged();
        try {
		      // The empty-state text shows only when the list has no rows; any exception from the
		      // view lookup is ignored.
		      if(videos == null || videos.size() > 0) {
            rootView.findViewById(R.id.tv_nolist).setVisibility(View.GONE);
          } else {
            rootView.findViewById(R.id.tv_nolist).setVisibility(View.VISIBLE);
          }
        } catch(Exception e) {}
      }

      @Override
      public void onError() {
			  Logger.log("mun", "onErr");
        refreshLayout.setRefreshing(false);
        // pageToken and endReached stay unchanged on error, so the next scroll retries the same
        // page.
        loading = false;

        try {
		      if(videos == null || videos.size() > 0) {
            rootView.findViewById(R.id.tv_nolist).setVisibility(View.GONE);
          } else {
            rootView.findViewById(R.id.tv_nolist).setVisibility(View.VISIBLE);
          }
        } catch(Exception e) {}
      }
    });
  }

  /**
   * Sorts videos by creation time, newest first.
   */
  public Comparator comparator = new Comparator() {
    public int compareVideos(VideoItem first, VideoItem  second) {
      // Descending order: with create times 100 and 200, compare(100, 200) returns 1, so the video
      // at 200 sorts first.
      if(first.getCreateTime() < second.getCreateTime()) {
        return 1;
      } else if(first.getCreateTime() > second.getCreateTime()) {
        return -1;
      } else {
        return 0;
      }
    }

    @Override
    public int compare(Object arg0, Object arg1) {
      return compareVideos((VideoItem)arg0, (VideoItem)arg1);
    }
  };

  @Override
  public void onActivityResult(int reqCode, int resCode, Intent intent) {
    super.onActivityResult(reqCode, resCode, intent);

    // Any result with this code sets reloadNeeded. On RESULT_OK, a "data" parcelable is added at
    // the top without a network call. An OK result with no intent at all reloads from the first
    // page instead.
    if(this.requestCode == reqCode) {
      reloadNeeded = true;
      if (resCode == Activity.RESULT_OK) {
        if (intent != null) {
          VideoItem video = intent.getParcelableExtra("data");
          if(video != null) {
            this.videos.add(0, video);
            adapter.notifyDataSetChanged();
          }
        } else {
          loadVideos(true);
        }
      }
    }
  }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The root view is inflated once and reused, so each later call rebinds listeners, the adapter
    // and the ad onto the same views.
    if(rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_myvideolist, container, false);
    }

		activity = getActivity();
    progressDialog = new ProgressDialog(activity);
    refreshLayout = rootView.findViewById(R.id.swipelayout);
    refreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimaryDark));
    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        loadVideos(true);
      }
    });

		recyclerView = rootView.findViewById(R.id.list);
		// The kept root view still holds the listener of the last view creation.
		if (scrollListener != null) {
			recyclerView.removeOnScrollListener(scrollListener);
		}
		// Reaching the end of the list asks for the next page; loadVideos ignores it while loading
		// or after the last page.
		scrollListener = new EndlessScrollListener(recyclerView.getLayoutManager()) {
			@Override
			public void onLoadMore(int totalItemsCount) {
			  Logger.log("munx", "onLoadMore :" + totalItemsCount);
				loadVideos(false);
			}
		};

		recyclerView.addOnScrollListener(scrollListener);

		// The adapter is built over the videos field, which is why every change to that list is
		// followed by a notify call.
		adapter = new MyVideoAdapter(videos, recyclerView.getLayoutManager(), recyclerView);
		adapter.setListener(new MyVideoAdapter.MyVideoItemListener() {
			@Override
			public void onItemClick(int position) {
				// A click can arrive for a position past the current list, for example right after
				// a reset cleared it, so those are ignored.
				if (videos == null || videos.size() <= position) {
					return;
				}

        try{
          // The video URL is opened with ACTION_VIEW; failures such as no app to handle it are
          // swallowed.
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videos.get(position).getUrl()));
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(intent);
        } catch (Exception e) {
        }
			}

			@Override
			public void onItemLongClick(int position) {
				if (videos == null || videos.size() <= position) {
					return;
				}

        // The item object is captured rather than the position, so the background work and the
        // later refresh act on this video even if the list shifts.
        final VideoItem video = videos.get(position);
        String[] listItems = new String[] {getString(R.string.status_change_public), getString(R.string.status_change_unlisted),
                                           getString(R.string.status_change_private), getString(R.string.status_change_remove)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.status_change_title)
               .setItems(listItems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              Runnable runnable = null;
               // which follows the order of listItems: 0 public, 1 unlisted, 2 private, 3 remove;
               // any other index returns without starting work.
               switch (which) {
                 case 0:
                    runnable = new Runnable() {
                      public void run() {
                        // This runs on a background thread, so the result is checked before the
                        // item changes and the adapter refresh is posted to the main thread, for
                        // the row the video holds then.
                        YouTubeLiveManager youTubeLiveManager = YouTubeLiveManager.getOrCreate(getActivity());
                        if(youTubeLiveManager.setVideoPrivacy(video.getVideoId(), "public")) {
                          video.setPrivacyStatus("public");
                          SetApplication.runOnMainThread(new Runnable() {

                            @Override
                            public void run() {
                              if (adapter != null) {
                                adapter.notifyItemChanged(videos.indexOf(video));
                              }
                            }
                          });
                        }
                      }
                    };
                  break;
                  case 1:
                    runnable = new Runnable() {
                      public void run() {
                        YouTubeLiveManager youTubeLiveManager = YouTubeLiveManager.getOrCreate(getActivity());
                        if(youTubeLiveManager.setVideoPrivacy(video.getVideoId(), "unlisted")) {
                          video.setPrivacyStatus("unlisted");
                          SetApplication.runOnMainThread(new Runnable() {

                            @Override
                            public void run() {
                              if (adapter != null) {
                                adapter.notifyItemChanged(videos.indexOf(video));
                              }
                            }

                          });
                        }
                      }
                    };
                  break;
                  case 2:
                    runnable = new Runnable() {
                      public void run() {
                        YouTubeLiveManager youTubeLiveManager = YouTubeLiveManager.getOrCreate(getActivity());
                        if(youTubeLiveManager.setVideoPrivacy(video.getVideoId(), "private")) {
                          video.setPrivacyStatus("private");
                          SetApplication.runOnMainThread(new Runnable() {

                            @Override
                            public void run() {
                              if (adapter != null) {
                                adapter.notifyItemChanged(videos.indexOf(video));
                              }
                            }

                          });
                        }
                      }
                    };
                  break;
                  case 3:
                    runnable = new Runnable() {
                      public void run() {
                        YouTubeLiveManager youTubeLiveManager = YouTubeLiveManager.getOrCreate(getActivity());
                        // The item is removed by identity, on the main thread where the adapter
                        // reads the list, so a reordered list still loses the right video.
                        if(youTubeLiveManager.deleteVideo(video.getVideoId())) {
                          SetApplication.runOnMainThread(new Runnable() {

                            @Override
                            public void run() {
                              videos.remove(video);
                              if (adapter != null) {
                                adapter.notifyDataSetChanged();
                              }
                            }
                          });
                        }
                      }
                    };
                  break;
                  default:
                    return;
              }

              // runnable is non-null here because the default case returns first; the network
              // calls run off the main thread.
              SetApplication.runInBackground(runnable);
           }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
      }
		});

		recyclerView.setAdapter(adapter);
		// Each view creation starts again from the first page.
		loadVideos(true);

    try {
      // Ad setup sits in its own try block, so a failure there leaves the list working.
      AdView adViewBottom = new AdView(getActivity());
      adViewBottom.setAdSize(AdSize.BANNER);
      adViewBottom.setAdUnitId(AdManager.bannerAdUnitId);

      FrameLayout ad = rootView.findViewById(R.id.lay_bottom);
      // A view made again over the kept root view replaces the banner it had.
      AdManager.destroyBanners(ad);
      ad.addView(adViewBottom, new ViewGroup.LayoutParams(
             ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

      AdRequest adRequest = new AdRequest.Builder().build();
      adViewBottom.loadAd(adRequest);
    } catch (Exception e) {
    }

		return rootView;
	}

  private static VideoListFragment instance;

  @Override
  public void onClick(View v) {
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Stops the refresh spinner if a request was still running when the fragment is destroyed.
    if (refreshLayout != null && refreshLayout.isRefreshing()) {
      refreshLayout.setRefreshing(false);
    }
  }
}
