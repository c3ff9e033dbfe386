/*
 * Shows saved DIYMode entries in a RecyclerView, each item_custom_mode row carrying the mode's
 * name, a label for its gradient mode, its velocity and a strip of 16 color swatches. Each
 * MyViewHolder looks up its 16 ColorView widgets by generated resource name once, and
 * onBindViewHolder paints them from the mode's DIYColor list. Row taps and the delete and apply
 * texts go to the registered OnItemClickLitener as onItemClick, onDel and onApply with the bound
 * position. The adapter itself never removes or applies a mode.
 */
package com.ralvavio.easylight.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavio.easylight.R;
import com.ralvavio.easylight.bean.DIYColor;
import com.ralvavio.easylight.bean.DIYMode;
import com.ralvavio.easylight.view.ColorView;

import java.util.ArrayList;
import java.util.List;

public class DIYModeAdapter extends RecyclerView.Adapter<DIYModeAdapter.MyViewHolder> {
    private Context mContext;
    /**
     * The caller's list, stored by reference; while it is null the adapter reports zero rows.
     */
    private List<DIYMode> mDIYTypeBeans;
    private OnItemClickLitener mOnItemClickLitener;

    public DIYModeAdapter(Context context, List<DIYMode> DIYTypeBeans) {
        mContext = context;
        mDIYTypeBeans = DIYTypeBeans;
    }
    public void setOnItemClickLitener(OnItemClickLitener onItemClickLitener) {
        this.mOnItemClickLitener = onItemClickLitener;
    }
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_custom_mode,parent, false));
    }
    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        DIYMode diyTypeBean = mDIYTypeBeans.get(position);
        holder.nameTv.setText(diyTypeBean.getDiyName());

        // gradient mode codes: 64 = jump, 65 = soft transition, 66 = point switch
        switch (diyTypeBean.getGradientMode()){
            case 64:
                holder.gradientModeTv.setText(R.string.jb);
                break;
            case 65:
                holder.gradientModeTv.setText(R.string.tb);
                break;
            case 66:
                holder.gradientModeTv.setText(R.string.ps);
                break;
            // Any other code leaves the label text untouched, so a recycled row keeps the label of
            // the mode previously bound to it.
            default:
        }
        // The label is the velocity string, a colon, then the number; a velocity of 5 renders as
        // that string followed by ":5".
        holder.velocityTv.setText(mContext.getResources().getString(R.string.velocity)+":"+diyTypeBean.getVelocity());
        List<DIYColor> diyColorBeens = diyTypeBean.getDiyColorBeens();
        // Swatches are painted only when the mode has exactly as many colors as the holder has
        // views (16), color i going to color_view i; with any other count none are repainted, and
        // a recycled row keeps the previous mode's colors.
        if (diyColorBeens.size()==holder.colorViews.size()){
            for (int i=0;i<diyColorBeens.size();i++){
                holder.colorViews.get(i).setColor(diyColorBeens.get(i).getColor());
            }
        }
        holder.diyLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnItemClickLitener!=null){
                    mOnItemClickLitener.onItemClick(v,position);
                }
            }
        });
        holder.delTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnItemClickLitener!=null){
                    mOnItemClickLitener.onDel(position);
                }
            }
        });
        holder.applyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnItemClickLitener!=null){
                    mOnItemClickLitener.onApply(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {

        return mDIYTypeBeans!=null?mDIYTypeBeans.size():0;
    }

    class MyViewHolder extends RecyclerView.ViewHolder{
        LinearLayout diyLl;
        TextView nameTv;
        TextView gradientModeTv;
        TextView velocityTv;
        TextView delTv;
        TextView applyTv;
        List<ColorView> colorViews;

        public MyViewHolder(View itemView) {
            super(itemView);
            diyLl=(LinearLayout)itemView.findViewById(R.id.diy_ll);
            nameTv=(TextView)itemView.findViewById(R.id.name_tv);
            gradientModeTv=(TextView)itemView.findViewById(R.id.gradient_mode_tv);
            velocityTv=(TextView)itemView.findViewById(R.id.velocity_tv);
            delTv=(TextView)itemView.findViewById(R.id.del_tv);
            applyTv=(TextView)itemView.findViewById(R.id.apply_tv);

            // Built once per holder, so binding reuses the list and does not repeat the identifier
            // lookups.
            colorViews=new ArrayList<>();
            Resources resources = mContext.getResources();

            // color views are named color_view0 .. color_view15 in the layout
            for (int i=0;i<16;i++){
                // getIdentifier resolves the id by name at runtime, so i = 3 looks up
                // "color_view3"; it returns 0 when no id of that name exists.
                int colorViewId=resources.getIdentifier("color_view"+i,"id", mContext.getPackageName());
                ColorView colorView=(ColorView)itemView.findViewById(colorViewId);
                colorViews.add(colorView);
            }


        }
    }
    /**
     * Row callbacks; onDel and onApply carry only the position, while onItemClick also passes the
     * tapped row view.
     */
    public interface OnItemClickLitener{
        void onItemClick(View view,int position);
        void onDel(int position);
        void onApply(int position);
    }
}
