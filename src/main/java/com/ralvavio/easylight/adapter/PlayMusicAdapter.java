/*
 * Shows a list of songs in a RecyclerView, one row per Song, with the song name and a play or
 * pause icon. Each bind reads the song's play flag to pick both the name colour and the icon, so a
 * change to that flag shows only after the row is rebound. Taps on the row and on the icon go to
 * one registered listener, together with the row's position.
 */
package com.ralvavio.easylight.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavio.easylight.R;
import com.ralvavio.easylight.bean.Song;

import java.util.List;

public class PlayMusicAdapter extends RecyclerView.Adapter<PlayMusicAdapter.MyViewHolder> {
    private Context mContext;

    /**
     * The caller's list, kept by reference rather than copied; getItemCount treats a null list as
     * empty.
     */
    private List<Song> mSongs;

    /**
     * Row callbacks. Each one is handed the row's name TextView, not the tapped view, plus the
     * position captured when the row was bound.
     */
    public interface OnItemClickLitener {
        void onItemClick(View view, int position);

        void onPlayClik(View view, int position);

        void onDelClik(View view, int position);

    }
    /**
     * Null until set; taps are dropped while it is null.
     */
    private OnItemClickLitener mOnItemClickLitener;
    public void setOnItemClickLitener(OnItemClickLitener onItemClickLitener) {
        this.mOnItemClickLitener = onItemClickLitener;
    }

    public PlayMusicAdapter(Context context, List<Song> data) {
        this.mContext = context;
        this.mSongs = data;
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new MyViewHolder(LayoutInflater.from(
                mContext).inflate(R.layout.item_play_music, parent,
                false));
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        Song song =  mSongs.get(position);
        holder.nameTv.setText(song.getName());
        // A playing song gets the highlight colour and the pause icon; any other song gets the
        // normal title colour and the play icon.
        if (song.isPlay()){
            holder.nameTv.setTextColor(mContext.getResources().getColor(R.color.click_normal_color));
            holder.playIv.setBackgroundResource(R.drawable.icon_pause);
        }else{
            holder.nameTv.setTextColor(mContext.getResources().getColor(R.color.title_text));
            holder.playIv.setBackgroundResource(R.drawable.icon_play);
        }
        // Listeners are replaced on every bind, so a reused holder reports the position of the
        // song it now shows.
        holder.allMusicLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if (mOnItemClickLitener != null){
                   mOnItemClickLitener.onItemClick(holder.nameTv,position);
               }
            }
        });
        holder.playIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickLitener != null){
                    mOnItemClickLitener.onPlayClik(holder.nameTv,position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mSongs != null ? mSongs.size() : 0;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        LinearLayout allMusicLl ;
        ImageView playIv;
        TextView nameTv;

        public MyViewHolder(View itemView) {
            super(itemView);
            allMusicLl = (LinearLayout) itemView.findViewById(R.id.play_music_ll);
            playIv = (ImageView) itemView.findViewById(R.id.play_iv);
            nameTv = (TextView) itemView.findViewById(R.id.name_tv);
        }
    }
}
