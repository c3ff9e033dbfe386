/*
 * Binds a list of BleGroup objects to RecyclerView rows, each inflated from item_group_ble_device
 * and showing the group's name and the size of its in-memory device list. The adapter stores the
 * caller's list reference rather than a copy, so later changes show once the caller notifies the
 * adapter. A click on a row's group_ll layout goes to the single listener set through
 * setOnItemClickLitener, if one is set, along with the position captured when the row was bound.
 */
package com.ralvavio.easylight.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavio.easylight.R;
import com.ralvavio.easylight.bean.BleGroup;

import java.util.List;

/**
 * Groups to pick from, each shown with its name and device count. A click hands back the row's
 * index in the list as given.
 */
public class GroupBleDeviceAdapter extends RecyclerView.Adapter<GroupBleDeviceAdapter.MyViewHolder> {
    private Context mContext;
    /**
     * The caller's own list; getItemCount treats null as zero rows.
     */
    private List<BleGroup> mBleGroups;
    /**
     * Optional; until it is set, row clicks are ignored.
     */
    private OnItemClickLitener mOnItemClickLitener;

    public GroupBleDeviceAdapter(Context context, List<BleGroup> bleGroups) {
        mContext = context;
        mBleGroups = bleGroups;
    }

    public void setOnItemClickLitener(OnItemClickLitener onItemClickLitener) {
        this.mOnItemClickLitener = onItemClickLitener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false, the RecyclerView attaches the row itself while the parent still
        // supplies the row's layout parameters.
        return new MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_group_ble_device, parent, false));
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        BleGroup bleGroup = mBleGroups.get(position);
        holder.nameTv.setText(bleGroup.getName());
        // The count sits directly before the devices string, as in DevicesGroupAdapter.
        holder.totalTv.setText(bleGroup.getBleDevices().size() + mContext.getResources().getString(R.string.devices));

        // A new listener is set on every bind, so a recycled row reports the position of its
        // current binding and not an earlier one.
        holder.groupLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickLitener != null) {
                    // Passes the position captured at bind time, which is an index into
                    // mBleGroups.
                    mOnItemClickLitener.onItemClick(v, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mBleGroups != null ? mBleGroups.size() : 0;
    }

    /**
     * Looks up the three views once per row, so binding does not repeat findViewById.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        LinearLayout groupLl;
        TextView nameTv;
        TextView totalTv;

        public MyViewHolder(View itemView) {
            super(itemView);
            groupLl = (LinearLayout) itemView.findViewById(R.id.group_ll);
            nameTv = (TextView) itemView.findViewById(R.id.name_tv);
            totalTv = (TextView) itemView.findViewById(R.id.total_tv);
        }
    }

    public interface OnItemClickLitener {
        void onItemClick(View view, int position);
    }
}
