/*
 * Until onActivityCreated there is no view, so the caller stores the list with setData and the
 * listener with setOnItemClickLitener. onActivityCreated then wires the cancel button and builds a
 * vertical RecyclerView whose adapter is given that list. The adapter's item clicks go through an
 * inner listener. That listener forwards the view and position when a listener is set, and it
 * dismisses either way. A tap on a group therefore closes the dialog even when no listener was
 * set.
 */
package com.ralvavio.easylight.fragment.dialog;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ralvavio.easylight.R;
import com.ralvavio.easylight.adapter.GroupBleDeviceAdapter;
import com.ralvavio.easylight.bean.BleGroup;

import java.util.List;

/**
 * Lists the groups given by setData. A tap on a group hands its index in that list to the
 * listener, then closes the dialog.
 */
public class BleDeviceGroupDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    public static final String TAG = BleDeviceGroupDialogFragment.class.getSimpleName();

    /**
     * Read only once, when init builds the adapter, so setData must run before onActivityCreated;
     * a later call does not change what the adapter was given.
     */
    private List<BleGroup> mBleGroups;

    /**
     * Read at click time, not in init, so it may be set before or after show().
     */
    private GroupBleDeviceAdapter.OnItemClickLitener mOnItemClickLitener;

    @Override
    protected int getLayoutId() {
        return R.layout.dialogfragment_ble_device_group;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    private void init() {
        mView.findViewById(R.id.cancel_btn).setOnClickListener(this);

        RecyclerView groupRv = (RecyclerView) mView.findViewById(R.id.group_rv);
        groupRv.setLayoutManager(new LinearLayoutManager(mContext));
        GroupBleDeviceAdapter adapter = new GroupBleDeviceAdapter(mContext, mBleGroups);
        adapter.setOnItemClickLitener(new GroupBleDeviceAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                if (mOnItemClickLitener != null) {
                    mOnItemClickLitener.onItemClick(view, position);
                }
                dismiss();
            }
        });
        groupRv.setAdapter(adapter);
    }

    /**
     * Keeps the caller's list, so positions handed back index that same list.
     */
    public void setData(List<BleGroup> bleGroups) {
        this.mBleGroups = bleGroups;
    }

    public void setOnItemClickLitener(GroupBleDeviceAdapter.OnItemClickLitener onItemClickLitener) {
        this.mOnItemClickLitener = onItemClickLitener;
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
