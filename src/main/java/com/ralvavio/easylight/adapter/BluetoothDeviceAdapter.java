/*
 * Lists android BluetoothDevice objects in a RecyclerView, one item_bluetooth_device row each,
 * labelled with the new_device string plus the device name and showing the address below it. A tap
 * on a row is forwarded to the registered OnItemClickLitener with the bound position. The list is
 * stored by reference, so the caller adds devices to that list and then notifies the adapter.
 */
package com.ralvavio.easylight.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavio.easylight.R;

import java.util.List;

public class BluetoothDeviceAdapter extends RecyclerView.Adapter<BluetoothDeviceAdapter.MyViewHolder> {
    private Context mContext;
    private List<BluetoothDevice> mBluetoothDevices;
    private OnItemClickLitener mOnItemClickLitener;

    public BluetoothDeviceAdapter(Context context, List<BluetoothDevice> bluetoothDevices) {
        mContext = context;
        mBluetoothDevices = bluetoothDevices;
    }

    public void setOnItemClickLitener(OnItemClickLitener onItemClickLitener) {
        this.mOnItemClickLitener = onItemClickLitener;
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_bluetooth_device,parent, false));
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        BluetoothDevice bluetoothDevice = mBluetoothDevices.get(position);
        // BluetoothDevice.getName() can return null, and string concatenation then shows the text
        // "null" after the prefix; the prefix and name are joined with one space.
        holder.nameTv.setText(mContext.getResources().getString(R.string.new_device)+" "+ bluetoothDevice.getName());
        holder.addressTv.setText(bluetoothDevice.getAddress());

        holder.deviceLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnItemClickLitener!=null){
                    // As in AllMusicAdapter, the name TextView rather than the tapped row is
                    // passed as the view argument.
                    mOnItemClickLitener.onItemClick(holder.nameTv,position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return mBluetoothDevices!=null?mBluetoothDevices.size():0;
    }

    class MyViewHolder extends RecyclerView.ViewHolder{
        TextView nameTv;
        TextView addressTv;
        LinearLayout deviceLl;
        public MyViewHolder(View itemView) {
            super(itemView);
            deviceLl=(LinearLayout)itemView.findViewById(R.id.device_ll);
            nameTv=(TextView)itemView.findViewById(R.id.name_tv);
            addressTv=(TextView)itemView.findViewById(R.id.address_tv);
        }
    }
    public interface OnItemClickLitener{
        void onItemClick(View view,int position);
    }

}
