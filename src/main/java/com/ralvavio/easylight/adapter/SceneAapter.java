/*
 * Shows scenes as rows with a Glide-loaded image and a name, and keeps one scene highlighted as
 * the current selection. A scene flagged as last is the add tile: it shows a fixed add icon, takes
 * plain clicks only and never becomes selected. Selection state lives in two fields.
 * mSelectedScene is compared by reference on each bind to redraw the highlight. tempFrameLayout is
 * the frame painted at present, which a click clears directly instead of rebinding the list.
 */
package com.ralvavio.easylight.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralvavio.easylight.R;
import com.ralvavio.easylight.bean.Scene;
import com.ralvavio.easylight.view.SceneImageView;

import java.util.List;

public class SceneAapter extends RecyclerView.Adapter<SceneAapter.MyViewHolder> {

    private Context mContext;

    private List<Scene> mScenes;
    /**
     * Frame of the row that is painted with the selection colour right now; the next selecting
     * click clears it.
     */
    private FrameLayout tempFrameLayout;
    /** The scene selected most recently; a reused row is highlighted only while it shows it. */
    private Scene mSelectedScene;

    public interface OnItemClickLitener {
        void onItemClick(View view, int position);
    }

    private OnItemClickLitener mOnItemClickLitener;
    private OnItemLongClickListener mOnItemLongClickListener;

    public void setOnItemClickLitener(OnItemClickLitener onItemClickLitener) {
        this.mOnItemClickLitener = onItemClickLitener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.mOnItemLongClickListener = onItemLongClickListener;
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    public SceneAapter(Context context, List<Scene> data) {
        this.mContext = context;
        this.mScenes = data;
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(
                mContext).inflate(R.layout.item_scene, parent,
                false));
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final Scene scene = mScenes.get(position);
        holder.nameTv.setText(scene.getImageName());
        // Compared with ==, so after the list is rebuilt with new Scene objects no row is
        // highlighted, even one for an equal scene.
        if (scene == mSelectedScene) {
            holder.selectedFl.setBackgroundColor(mContext.getResources().getColor(R.color.scene_selected_bg));
            // Keep this frame so a later click can clear it without a rebind.
            tempFrameLayout = holder.selectedFl;
        } else {
            // Clears a highlight left on a reused holder by the scene it showed before.
            holder.selectedFl.setBackground(null);
        }
        // The long-click listener is registered only for real scenes. The "add" tile only gets the
        // plain click, and a reused row drops the listener of the scene it showed before.
        if (scene.getIsLast()) {
            Glide.with(mContext).load(R.drawable.icon_add_image).into(holder.sceneImageView);
            holder.contentLl.setOnLongClickListener(null);
        } else {
            Glide.with(mContext).load(scene.getImageData()).into(holder.sceneImageView);
            holder.contentLl.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mOnItemLongClickListener != null) {
                        mOnItemLongClickListener.onItemLongClick(v, position);
                    }
                    // Returning true consumes the long press, so the row's click listener does not
                    // also fire for it.
                    return true;
                }
            });
        }
        holder.contentLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection changes only while a click listener is set. The add tile still reaches
                // the listener, but it leaves the current selection as it is.
                if (mOnItemClickLitener != null) {
                    if (!scene.getIsLast()) {
                        // Clear the old frame first; when it is this same frame, it is repainted
                        // just below.
                        if (tempFrameLayout != null) {
                            tempFrameLayout.setBackground(null);
                        }
                        holder.selectedFl.setBackgroundColor(mContext.getResources().getColor(R.color.scene_selected_bg));
                        tempFrameLayout = holder.selectedFl;
                        // Recorded so that later binds, including those of recycled rows, can tell
                        // which scene to highlight.
                        mSelectedScene = scene;
                    }
                    mOnItemClickLitener.onItemClick(v, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mScenes != null ? mScenes.size() : 0;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        LinearLayout contentLl;
        FrameLayout selectedFl;
        SceneImageView sceneImageView;
        TextView nameTv;

        public MyViewHolder(View itemView) {
            super(itemView);
            contentLl = (LinearLayout) itemView.findViewById(R.id.content_ll);
            selectedFl = (FrameLayout) itemView.findViewById(R.id.selected_fl);
            sceneImageView = (SceneImageView) itemView.findViewById(R.id.scene_image_view);
            nameTv = (TextView) itemView.findViewById(R.id.scene_name_tv);
        }
    }
}
