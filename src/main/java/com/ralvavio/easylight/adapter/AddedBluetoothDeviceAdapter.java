/*
 * Shows a list of BleDevice entries in a RecyclerView, one item_added_devices row per device with
 * its name and address. The caller passes the list in the constructor and registers listeners
 * through the two setters. onBindViewHolder wires each row so that a tap on the row, a long press
 * on it, or a tap on its image button is forwarded to those listeners with the row's bound
 * position. The list is stored by reference, so the caller changes rows by editing that list and
 * notifying the adapter.
 */
package com.ralvavio.easylight.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavio.easylight.R;
import com.ralvavio.easylight.bean.BleDevice;

import java.util.List;

public class AddedBluetoothDeviceAdapter extends RecyclerView.Adapter<AddedBluetoothDeviceAdapter.MyViewHolder>{
    private Context mContext;
    /**
     * The caller's list, stored by reference and not copied; it may be null, which getItemCount
     * treats as zero rows.
     */
    private List<BleDevice> mBleDevices;
    /**
     * Receives both row taps (onItemClick) and image-button taps (onClose); while it is null those
     * taps do nothing.
     */
    private OnItemClickLitener mOnItemClickLitener;
    private OnLongClickListener mOnLongClickListener;

    public AddedBluetoothDeviceAdapter(Context context, List<BleDevice> bleDevices) {
        mContext = context;
        mBleDevices = bleDevices;

    }

    public void setOnItemClickLitener(OnItemClickLitener onItemClickLitener) {
        this.mOnItemClickLitener = onItemClickLitener;
    }

    public void setOnLongClickListener(OnLongClickListener onLongClickListener) {
        mOnLongClickListener = onLongClickListener;
    }


    @Override
    public AddedBluetoothDeviceAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AddedBluetoothDeviceAdapter.MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_added_devices,parent, false));
    }

    @Override
    public void onBindViewHolder(final AddedBluetoothDeviceAdapter.MyViewHolder holder,final int position) {
        // Listeners are recreated on every bind, so each click reports the position this row was
        // last bound at.
        BleDevice bleDevice = mBleDevices.get(position);
        holder.nameTv.setText(bleDevice.getName());
        // The second text view shows the device address.
        holder.hardwareVTv.setText(bleDevice.getAddress());

        holder.ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnItemClickLitener!=null){
                    mOnItemClickLitener.onItemClick(v,position);
                }
            }
        });

        holder.ll.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mOnLongClickListener != null) {
                    mOnLongClickListener.onLongClick(v, position);
                }
                // Returning true consumes the long press even when no listener is set, so
                // releasing the finger does not also fire the row's click.
                return true;
            }
        });
        // The image button goes to onClose on the same item listener as the row tap, not to a
        // separate listener.
        holder.onOrOffIb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnItemClickLitener!=null){
                    mOnItemClickLitener.onClose(v,position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list yields 0 rows instead of throwing.
        return mBleDevices!=null?mBleDevices.size():0;
    }

    class MyViewHolder extends RecyclerView.ViewHolder{
        LinearLayout ll;
        TextView nameTv;
        TextView hardwareVTv;
        ImageButton onOrOffIb;

        public MyViewHolder(View itemView) {
            super(itemView);
            ll=(LinearLayout)itemView.findViewById(R.id.ll);
            nameTv=(TextView)itemView.findViewById(R.id.name_tv);
            hardwareVTv=(TextView)itemView.findViewById(R.id.hardware_v_tv);
            onOrOffIb=(ImageButton)itemView.findViewById(R.id.onoroff_ib);
        }
    }
    public interface OnItemClickLitener{
        void onItemClick(View view,int position);
        void onClose(View view,int position);
    }
    public interface OnLongClickListener {
        void onLongClick(View view, int position);
    }
}
