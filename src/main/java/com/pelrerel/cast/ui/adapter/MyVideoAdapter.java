/*
 * RecyclerView adapter for the user's own videos, mixed with banner ad rows. Items with type 777
 * get an ad layout, and all others get a video row showing the thumbnail, video title, message,
 * time and public label. The bind method is chosen by holder class. Ad rows get a new AdView on
 * each bind and span the full width under a StaggeredGridLayoutManager. Clicks and long clicks
 * pass the row's current adapter position to an optional MyVideoItemListener.
 */
package com.pelrerel.cast.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.pelrerel.cast.R;
import com.pelrerel.cast.ads.AdManager;
import com.pelrerel.cast.model.VideoItem;
import com.pelrerel.cast.paging.BitmapScaler;

import java.util.List;

public class MyVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private RecyclerView recyclerView;
    List<VideoItem> items;
    RecyclerView.LayoutManager layoutManager;

    MyVideoItemListener listener;

    public MyVideoAdapter(List<VideoItem> items, RecyclerView.LayoutManager layoutManager, RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The list is stored by reference, not copied, so changes the caller makes to it show up
        // after the caller notifies the adapter.
        this.items = items;
        this.layoutManager = layoutManager;
    }

    public void setListener(MyVideoItemListener listener) {
        this.listener = listener;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 777 must match the value getItemViewType returns for ad rows. Any other view type gets a
        // video row.
        if(viewType == 777) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_admob_native, parent, false);
            return new MyVideoAdViewHolder(view, viewType);
        }
        else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_myvideo, parent, false);
            return new MyVideoViewHolder(view, viewType);
        }
    }

    /**
     * Under a staggered grid the ad row spans all columns. New params are created if the view has
     * none, and params of another type are set back unchanged. Layout errors are swallowed so the
     * ad still loads.
     */
    private void bindAdView(MyVideoAdViewHolder viewHolder,final int position){
        try{
            if(layoutManager instanceof StaggeredGridLayoutManager){
                ViewGroup.LayoutParams layoutParams = viewHolder.itemView.getLayoutParams();
                if (layoutParams == null) {
                    layoutParams = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    ((StaggeredGridLayoutManager.LayoutParams) layoutParams).setFullSpan(true);
                } else if (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
                    ((StaggeredGridLayoutManager.LayoutParams) layoutParams).setFullSpan(true);
                }
                viewHolder.itemView.setLayoutParams(layoutParams);
            }
        }catch (Exception e){}

        // Any earlier ad view is destroyed and removed first, so a rebound holder never holds two
        // banners.
        AdManager.destroyBanners(viewHolder.adContainer);

        // The banner uses the RecyclerView's context and fills the container's width.
        AdView adView = new AdView(recyclerView.getContext());
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(AdManager.bannerAdUnitId);
        viewHolder.adContainer.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    private void bindVideoItem(final MyVideoViewHolder viewHolder, final int position){
        VideoItem item = items.get(position);
        if(item == null)
            return;
        // The "" + prefix passes the text "null" rather than null when the URL is missing. With
        // both caches off, each bind fetches the thumbnail again.
        Glide.with(recyclerView.getContext()).load("" + item.getThumbnailUrl())
                .skipMemoryCache(true)
                .error(R.drawable.none_img)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(viewHolder.thumbnail);

        viewHolder.message.setText(""+item.getMessage());
        // This row shows the item's video title, not its general title.
        viewHolder.title.setText(""+item.getVideoTitle());
        viewHolder.time.setText(BitmapScaler.formatTime(item.getTime()));
        // The label text comes straight from the item, with the same "" + prefix as the other
        // fields.
        viewHolder.publicLabel.setText(""+item.getPublicLabel());

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, so a row that has moved reports its current
                // index. A row with no position, such as one being removed, is ignored.
                if(listener!=null && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION){
                    listener.onItemClick(viewHolder.getAdapterPosition());
                }
            }
        });

        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Uses the same position checks as the click listener.
                if(listener!=null && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION){
                    listener.onItemLongClick(viewHolder.getAdapterPosition());}
                // Consumed, so the release that ends the long press is not also a click.
                return true;
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's class, not the view type, picks the bind method, so onCreateViewHolder must
        // create the holder class that matches each type.
        if (holder instanceof MyVideoAdViewHolder) {
            bindAdView((MyVideoAdViewHolder) holder,position);}
        else {
            bindVideoItem((MyVideoViewHolder) holder,position);
        }
    }

    class MyVideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView thumbnail;
        ImageView profileImage;
        TextView title;
        TextView message;
        TextView time;
        TextView publicLabel;

        public MyVideoViewHolder(View itemView,int viewType) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.iv_icon);
            profileImage = itemView.findViewById(R.id.iv_profile);
            title = itemView.findViewById(R.id.title_textview);
            message = itemView.findViewById(R.id.message_textview);
            time = itemView.findViewById(R.id.tv_time);
            publicLabel = itemView.findViewById(R.id.tv_public);
        }

        @Override
        public void onClick(View view) {

        }
    }

    class MyVideoAdViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        FrameLayout adContainer;

        public MyVideoAdViewHolder(View itemView,int viewType) {
            super(itemView);
            adContainer = itemView.findViewById(R.id.layout_root);
        }

        @Override
        public void onClick(View view) {

        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A position past the end gets the video type instead of throwing. For example, with 3
        // items, position 3 returns 1.
        if(items.size() <= position){ //공백 아이템 처리
            return 1;
        }
        // 777 marks an ad row
        if(items.get(position).getItemType() == 777) {
            return 777;
        }else {
            return 1;
        }
    }
    /**
     * Both callbacks receive the adapter position the row has at the moment of the click.
     */
    public interface MyVideoItemListener{
        void onItemClick(int position);
        void onItemLongClick(int position);
    }
}
