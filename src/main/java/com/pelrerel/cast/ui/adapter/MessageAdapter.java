/*
 * RecyclerView adapter for a chat list of ChatMessage rows, all sharing one layout and one view
 * type. Each bind sets the avatar, nickname, time and message, and styles super-chat messages
 * apart from the rest. refresh notifies a full data change, then after half a second
 * smooth-scrolls to the last message using one shared LinearSmoothScroller.
 */
package com.pelrerel.cast.ui.adapter;

import android.graphics.Color;
import android.os.Handler;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.transform.BitmapTransform;
import com.bumptech.glide.Glide;
import com.pelrerel.cast.R;
import com.pelrerel.cast.SetApplication;
import com.pelrerel.cast.api.ChatMessage;
import com.pelrerel.cast.paging.BitmapScaler;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private RecyclerView recyclerView;
    List<ChatMessage> items;
    RecyclerView.LayoutManager layoutManager;
    /**
     * One scroller is reused for every refresh, and its target is set again before each start.
     */
    RecyclerView.SmoothScroller scroller;

    public MessageAdapter(List<ChatMessage> items, RecyclerView.LayoutManager layoutManager, RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.items = items;
        this.layoutManager = layoutManager;
        // -1 snaps the target row to the top of the list.
        scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected int getVerticalSnapPreference() {
                return -1;
            }
        };
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_msg, parent, false);
        return new MessageViewHolder(view,viewType);
    }

    private void bindMessage(MessageViewHolder viewHolder,final int position){
        // A null entry leaves the row as it was last drawn.
        ChatMessage item = items.get(position);
        if(item == null)
            return;
        // The icon image comes from the message's avatar URL. On a failed load it falls back to
        // the default profile drawable.
        Glide.with(recyclerView.getContext()).load(""+item.getAvatarUrl()).bitmapTransform(new BitmapTransform(recyclerView.getContext())).error(R.drawable.profle).into(viewHolder.icon);
        // A message with a non-empty super chat gets a pink row with white text and shows the super
        // chat under the message. Every other message gets a white row with theme colors. Both
        // branches set all colors, so a row never keeps colors from an earlier item.
        if(!TextUtils.isEmpty(item.getSuperChat())){
            // The super chat goes on its own line below the message text.
            viewHolder.message.setText(item.getMessage()+"\n"+item.getSuperChat());
            viewHolder.rootLayout.setBackgroundColor(Color.parseColor("#e5007c"));
            viewHolder.message.setTextColor(Color.WHITE);
            viewHolder.title.setTextColor(Color.WHITE);
            viewHolder.time.setTextColor(Color.WHITE);
        }else {
            viewHolder.message.setText(""+item.getMessage());
            viewHolder.rootLayout.setBackgroundColor(Color.WHITE);
            // Theme colors come from the application context rather than the row's context.
            viewHolder.message.setTextColor(SetApplication.getAppContext().getColor(R.color.text_color));
            viewHolder.title.setTextColor(SetApplication.getAppContext().getColor(R.color.colorPrimaryDark));
            viewHolder.time.setTextColor(SetApplication.getAppContext().getColor(R.color.text_color));
        }
        viewHolder.title.setText(""+item.getNickname());
        viewHolder.time.setText(BitmapScaler.formatTime(item.getTimestamp()));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders are marked not recyclable, so a bound row's views are not handed to another
        // position.
        holder.setIsRecyclable(false);
        bindMessage((MessageViewHolder) holder,position);
    }

    class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View rootLayout;
        ImageView icon;
        TextView title;
        TextView message;
        TextView time;

        public MessageViewHolder(View itemView,int type) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.root_layout);
            icon = itemView.findViewById(R.id.iv_icon);
            title = itemView.findViewById(R.id.title_textview);
            message = itemView.findViewById(R.id.message_textview);
            time = itemView.findViewById(R.id.tv_time);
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
        return 1;
    }

    /**
     * The no-argument Handler uses the looper of the thread that builds the adapter, and the
     * delayed scroll runs on that thread.
     */
    Handler handler = new Handler();
    /**
     * An exception from notifying or from layout is swallowed, and the scroll is still scheduled.
     */
    public void refresh(){
        try {
            notifyDataSetChanged();
            if (recyclerView != null) {
                recyclerView.requestLayout();
            }
        } catch (Exception e) {
        }
        try{
            // scroll to the last message after the layout has settled
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try{
                        if(recyclerView != null){
                            // The target is the last index. For example, with 10 messages the list
                            // scrolls to position 9.
                            scroller.setTargetPosition(getItemCount()-1);
                            recyclerView.getLayoutManager().startSmoothScroll(scroller);
                        }
                    }catch (Exception e){
                    }
                }
            },500);
        }catch (Exception e){
        }
    }
}
