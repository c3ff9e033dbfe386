/*
 * Shows a dialog for renaming a BLE device, with its name field pre-filled from the device. The
 * caller passes the device through setBleDevice and registers an OnConfirmListener. initData fills
 * the field, and it runs both from setBleDevice and after the views are found in
 * onActivityCreated, so the device can be set before or after the dialog is shown. On confirm, a
 * new non-empty name is written into the same BleDevice object and that object is handed to the
 * listener.
 */
package com.ralvavio.easylight.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralvavio.easylight.R;
import com.ralvavio.easylight.bean.BleDevice;
import com.ralvavio.easylight.utils.LogUtils;
import com.ralvavio.easylight.utils.Utils;

public class AddDeviceDialogFragment extends DialogFragment implements View.OnClickListener {
    public final static String TAG = AddDeviceDialogFragment.class.getSimpleName();

    private View mView;
    private Context mContext;
    private Button mCancelBtn;
    private Button mConfirmBtn;
    private EditText mNameEdit;
    /**
     * The device being renamed; confirm changes its name in place rather than creating a copy, so
     * the caller's reference sees the new name.
     */
    private BleDevice mBleDevice;

    private OnConfirmListener mOnConfirmListener;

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
            // The dialog takes 90% of the screen width (for example 1080 px gives 972) and wraps
            // its height; the transparent background lets the inflated layout draw its own frame.
            dialog.getWindow().setLayout((int) (dm.widthPixels * 0.9), LinearLayout.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A window feature has to be requested before the dialog's content is set, which is why
        // this happens here, ahead of inflation.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        mView = inflater.inflate(R.layout.dialogfragment_add_device, container, false);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtils.i("onActivityCreated");

        // init must run first, because initData does nothing until mNameEdit has been found.
        init();
        initData();
    }

    private void init() {
        mCancelBtn = (Button) mView.findViewById(R.id.cancel_btn);
        mConfirmBtn = (Button) mView.findViewById(R.id.confirm_btn);

        mCancelBtn.setOnClickListener(this);
        mConfirmBtn.setOnClickListener(this);

        mNameEdit = (EditText) mView.findViewById(R.id.name_edit);
    }

    public void setBleDevice(BleDevice bleDevice) {
        this.mBleDevice = bleDevice;
        //如果edit已经初始化过，重新设置数据时需要刷新一下
        initData();
    }

    /**
     * Does nothing until both the view and the device exist; whichever of setBleDevice and
     * onActivityCreated comes last fills in the name.
     */
    private void initData() {
        if (mNameEdit != null && mBleDevice != null) {
            mNameEdit.setText(mBleDevice.getName());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_btn:
                dismiss();
                break;
            case R.id.confirm_btn:
                if (mOnConfirmListener != null) {
                    // The name is trimmed first, so "  Lamp  " is compared and saved as "Lamp",
                    // and a name of only spaces counts as empty.
                    String name = mNameEdit.getText().toString().trim();
                    if (name == null || name.equals("")) {
                        Utils.showToast(mContext, R.string.please_type_device_name);
                        // Breaking out here skips dismiss(), so an empty name leaves the dialog
                        // open with a toast.
                        break;
                    } else if(!name.equals(mBleDevice.getName())) {
                        mBleDevice.setName(name);
                        mOnConfirmListener.onConfirm(mBleDevice);
                    }
                }
                // Reached both after a real rename and when the name is unchanged or no listener
                // is set; in those last two cases nothing is changed or reported.
                dismiss();
                break;
            default:
                break;
        }
    }

    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.mOnConfirmListener = onConfirmListener;
    }

    public interface OnConfirmListener {
        void onConfirm(BleDevice bleDevice);
    }
}
