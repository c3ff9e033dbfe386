/*
 * Lists timers in a RecyclerView with a layout chosen by each timer's type: -1 is a placeholder
 * row with a fixed no-timer message, 0 a colour timer and 2 a mode timer. getItemViewType reads
 * the type, onCreateViewHolder inflates the matching layout, and onBindViewHolder picks the fill
 * code by the holder's class. Both timer rows show a zero-padded time, an on or off label, a
 * foreground tint chosen by the action value and seven weekday labels enabled by the repeat list.
 * The colour row adds a colour swatch and brightness text, and the mode row adds a mode name. A
 * tap on any row goes to one listener with its position.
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
import com.ralvavio.easylight.bean.Timer;
import com.ralvavio.easylight.utils.Utils;
import com.ralvavio.easylight.view.ColorView;

import java.util.ArrayList;
import java.util.List;

public class TimerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = TimerAdapter.class.getSimpleName();

    private Context mContext;

    /**
     * The caller's list, kept by reference; each element's type decides the layout of its row.
     */
    private List<Timer> mDIYTimers;

    /**
     * Row tap callback, given the tapped row layout and the position captured at bind time.
     */
    public interface OnItemClickLitener {
        void onItemClick(View view, int position);
    }

    /**
     * Null until set; taps are dropped while it is null.
     */
    private OnItemClickLitener mOnItemClickLitener;

    public void setOnItemClickLitener(OnItemClickLitener onItemClickLitener) {
        this.mOnItemClickLitener = onItemClickLitener;
    }

    public TimerAdapter(Context context, List<Timer> data) {
        this.mContext = context;
        this.mDIYTimers = data;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // viewType is the timer type returned by getItemViewType for this position.
        switch (viewType) {
            case -1:
                holder = new ViewHolder(LayoutInflater.from(
                        mContext).inflate(R.layout.item_timer_, parent,
                        false));
                break;
            case 0:
                holder = new ColorViewHolder(LayoutInflater.from(
                        mContext).inflate(R.layout.item_timer_color, parent,
                        false));
                break;
            case 2:
                holder = new ModeViewHolder(LayoutInflater.from(
                        mContext).inflate(R.layout.item_timer_mode, parent,
                        false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Read for every row, though the placeholder row uses none of its fields.
        Timer timer = mDIYTimers.get(position);
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.tv.setText(R.string.you_no_add_timer);
            viewHolder.ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickLitener != null) {
                        mOnItemClickLitener.onItemClick(v, position);
                    }
                }
            });
        } else if (holder instanceof ColorViewHolder) {
            ColorViewHolder viewHolder = (ColorViewHolder) holder;
            String hh;
            String mm;
            // Pads a single digit to two: hh 7 and mm 5 give "07:05", while 12 and 30 give
            // "12:30".
            if (timer.getHh() < 10) {
                hh = "0" + timer.getHh();
            } else {
                hh = "" + timer.getHh();
            }

            if (timer.getMm() < 10) {
                mm = "0" + timer.getMm();
            } else {
                mm = "" + timer.getMm();
            }

            // Action 1 leaves foreView transparent; any other action gives it the translucent
            // colour.
            if (timer.getAction() == 1) {
                viewHolder.foreView.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
            } else {
                viewHolder.foreView.setBackgroundColor(mContext.getResources().getColor(R.color.translucent));
            }
            viewHolder.timeTv.setText(hh + ":" + mm);
            viewHolder.colorView.setColor(timer.getRgb());
            if (timer.isOpen()) {
                viewHolder.onOrOffTv.setText(R.string.on);
            } else {
                viewHolder.onOrOffTv.setText(R.string.off);
            }
            // The brightness is divided by 255.0 before it is passed to Utils.ww2Int, so 255
            // passes 1.0 and 0 passes 0.0. The result is shown after the ww label with a percent
            // sign.
            viewHolder.wwBrightnessTv.setText( mContext.getString(R.string.ww) + Utils.ww2Int(timer.getWwBrightness() / 255.0) + "%");

            // Entry i of the repeat list enables or disables weekday label i. The holder has
            // exactly seven labels, so the repeat list must not hold more than seven entries.
            for (int i = 0; i < timer.getRepeatTimes().size(); i++) {
                viewHolder.repeatTvs.get(i).setEnabled(timer.getRepeatTimes().get(i).isRepeat());
            }
            viewHolder.ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickLitener != null) {
                        mOnItemClickLitener.onItemClick(v, position);
                    }
                }
            });

        } else if (holder instanceof ModeViewHolder) {
            ModeViewHolder viewHolder = (ModeViewHolder) holder;
            // Mode names are looked up by index on every bind, so getModel must stay within the
            // bounds of this array.
            String[] colorfulGradient = mContext.getResources().getStringArray(R.array.colorful_gradient);
            String hh;
            String mm;
            if (timer.getHh() < 10) {
                hh = "0" + timer.getHh();
            } else {
                hh = "" + timer.getHh();
            }

            if (timer.getMm() < 10) {
                mm = "0" + timer.getMm();
            } else {
                mm = "" + timer.getMm();
            }
            viewHolder.timeTv.setText(hh + ":" + mm);
            viewHolder.modeTv.setText(colorfulGradient[timer.getModel()]);
            if (timer.getAction() == 1) {
                viewHolder.foreView.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
            } else {
                viewHolder.foreView.setBackgroundColor(mContext.getResources().getColor(R.color.translucent));
            }
            if (timer.isOpen()) {
                viewHolder.onOrOffTv.setText(R.string.on);
            } else {
                viewHolder.onOrOffTv.setText(R.string.off);
            }
            // The same weekday rule as in the colour row: entry i drives label i.
            for (int i = 0; i < timer.getRepeatTimes().size(); i++) {
                viewHolder.repeatTvs.get(i).setEnabled(timer.getRepeatTimes().get(i).isRepeat());
            }
            viewHolder.ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickLitener != null) {
                        mOnItemClickLitener.onItemClick(v, position);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mDIYTimers != null ? mDIYTimers.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The timer's own type value is the view type, so it must be one of the values that
        // onCreateViewHolder handles.
        return mDIYTimers.get(position).getType();
    }

    /**
     * Holder for the placeholder row: only a layout to tap and a text view.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout ll;
        TextView tv;

        public ViewHolder(View itemView) {
            super(itemView);
            ll = (LinearLayout) itemView.findViewById(R.id.ll);
            tv = (TextView) itemView.findViewById(R.id.tv);
        }
    }

    /**
     * Holder for colour timers; it looks up its views once, including the seven weekday labels.
     */
    class ColorViewHolder extends RecyclerView.ViewHolder {
        LinearLayout ll;
        TextView timeTv;
        TextView onOrOffTv;
        ColorView colorView;
        TextView wwBrightnessTv;

        List<TextView> repeatTvs;
        View foreView;

        public ColorViewHolder(View itemView) {
            super(itemView);
            ll = (LinearLayout) itemView.findViewById(R.id.ll);
            timeTv = (TextView) itemView.findViewById(R.id.time_tv);
            onOrOffTv = (TextView) itemView.findViewById(R.id.on_or_off_tv);
            colorView = (ColorView) itemView.findViewById(R.id.color_view);
            wwBrightnessTv = (TextView) itemView.findViewById(R.id.ww_brightness_tv);
            repeatTvs = new ArrayList<>();
            // Weekday labels are found by building the id names repeat_tv0 to repeat_tv6 and
            // resolving them in the app package. The layout must define all seven, because each
            // one is used without a null check.
            Resources res = mContext.getResources();
            String[] weekNum = mContext.getResources().getStringArray(R.array.week_num);
            for (int i = 0; i < 7; i++) {
                int id = res.getIdentifier("repeat_tv" + i, "id", mContext.getPackageName());
                TextView repeatTv = (TextView) itemView.findViewById(id);
                // Label i gets entry i of week_num, so that array needs at least seven entries.
                repeatTv.setText(weekNum[i]);
                repeatTvs.add(repeatTv);
            }
            // The view whose background takes the tint chosen from the timer's action.
            foreView = itemView.findViewById(R.id.fore_view);
        }
    }

    /**
     * Holder for mode timers: the colour holder's views without the swatch and brightness text,
     * plus a mode label.
     */
    class ModeViewHolder extends RecyclerView.ViewHolder {

        LinearLayout ll;
        TextView timeTv;
        TextView onOrOffTv;
        TextView modeTv;
        List<TextView> repeatTvs;
        View foreView;

        public ModeViewHolder(View itemView) {
            super(itemView);
            ll = (LinearLayout) itemView.findViewById(R.id.ll);
            timeTv = (TextView) itemView.findViewById(R.id.time_tv);
            onOrOffTv = (TextView) itemView.findViewById(R.id.on_or_off_tv);
            modeTv = (TextView) itemView.findViewById(R.id.mode_tv);
            repeatTvs = new ArrayList<>();
            Resources res = mContext.getResources();
            String[] weekNum = mContext.getResources().getStringArray(R.array.week_num);
            for (int i = 0; i < 7; i++) {
                // The same name-built lookup of the seven weekday labels as in the colour holder.
                int id = res.getIdentifier("repeat_tv" + i, "id", mContext.getPackageName());
                TextView repeatTv = (TextView) itemView.findViewById(id);
                repeatTv.setText(weekNum[i]);
                repeatTvs.add(repeatTv);
            }
            foreView = itemView.findViewById(R.id.fore_view);

        }
    }
}
