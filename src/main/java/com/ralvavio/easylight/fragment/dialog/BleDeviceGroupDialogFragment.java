package com.ralvavio.easylight.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.ralvavio.easylight.R;
import com.ralvavio.easylight.adapter.GroupBleDeviceAdapter;
import com.ralvavio.easylight.bean.BleGroup;

import java.util.List;

/**
 * Lists the groups given by setData. A tap on a group hands its index in that list to the
 * listener, then closes the dialog.
 */
public class BleDeviceGroupDialogFragment extends DialogFragment implements View.OnClickListener {
    public static final String TAG = BleDeviceGroupDialogFragment.class.getSimpleName();

    private View mView;
    private Context mContext;
    private List<BleGroup> mBleGroups;

    private GroupBleDeviceAdapter.OnItemClickLitener mOnItemClickLitener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // 90% of the screen width; the layout draws its own background.
            dialog.getWindow().setLayout((int) (dm.widthPixels * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        mView = inflater.inflate(R.layout.dialogfragment_ble_device_group, container, false);
        return mView;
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
