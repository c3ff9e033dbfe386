/*
 * Lists Song entries in a RecyclerView, one item_all_music row per song showing its name and a
 * selection marker. onBindViewHolder sets the marker from each song's isSelceted flag and wires a
 * tap on the row to the registered OnItemClickLitener with the bound position. Which song is
 * marked depends only on the Song objects in the caller's list; the adapter keeps no selection
 * state of its own.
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

public class AllMusicAdapter extends RecyclerView.Adapter<AllMusicAdapter.MyViewHolder> {
    private Context mContext;
    private List<Song> mSongs;
    private OnItemClickLitener mOnItemClickLitener;

    public AllMusicAdapter(Context context, List<Song> songs) {
        mContext = context;
        mSongs = songs;
    }

    public void setOnItemClickLitener(OnItemClickLitener onItemClickLitener) {
        this.mOnItemClickLitener = onItemClickLitener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AllMusicAdapter.MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_all_music,parent, false));
    }

    @Override
    public void onBindViewHolder(final AllMusicAdapter.MyViewHolder holder, final int position) {
        Song song = mSongs.get(position);
        holder.nameTv.setText(song.getName());
        // Both branches set visibility because recycled holders keep the previous song's state;
        // INVISIBLE rather than GONE keeps the marker's space, so the row layout does not shift.
        if(song.isSelceted()){
            holder.selcetIv.setVisibility(View.VISIBLE);
        }else {
            holder.selcetIv.setVisibility(View.INVISIBLE);
        }

        holder.allMusicLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnItemClickLitener!=null){
                    // The name TextView, not the tapped row, is passed as the view argument.
                    mOnItemClickLitener.onItemClick(holder.nameTv,position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {

        // A null list counts as zero rows.
        return mSongs!=null?mSongs.size():0;
    }

    class MyViewHolder extends RecyclerView.ViewHolder{
        TextView nameTv;
        LinearLayout allMusicLl;
        ImageView selcetIv;
        public MyViewHolder(View itemView) {
            super(itemView);
            allMusicLl=(LinearLayout)itemView.findViewById(R.id.all_music_ll);
            selcetIv=(ImageView)itemView.findViewById(R.id.selcet_iv);
            nameTv=(TextView)itemView.findViewById(R.id.name_tv);
        }
    }

    public interface OnItemClickLitener{
        void onItemClick(View view,int position);
    }

}
