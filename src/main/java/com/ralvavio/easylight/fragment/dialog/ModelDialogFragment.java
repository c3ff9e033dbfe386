/*
 * Shows a dialog for choosing how a light should run, with two pages: a colour page (colour wheel,
 * brightness, warm-white brightness) and a function page (mode wheel and velocity). The radio
 * group switches pages and sets mType. Starting values come from the arguments bundle under the
 * KEY_* names and are applied by initData. initData must run after init, because it writes into
 * the views that init finds. Widget listeners keep the fields current, and confirm passes all six
 * values to OnSelectedTypeListener whatever the type.
 */
package com.ralvavio.easylight.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bigkoo.pickerview.adapter.WheelAdapter;
import com.bigkoo.pickerview.lib.WheelView;
import com.bigkoo.pickerview.listener.OnItemSelectedListener;
import com.ralvavio.easylight.R;
import com.ralvavio.easylight.utils.Utils;
import com.ralvavio.easylight.view.ColorPickView;
import com.ralvavio.easylight.view.ColorView;
import com.ralvavio.easylight.view.NoWidthWrapViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ModelDialogFragment extends DialogFragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener, ViewPager.OnPageChangeListener {
    public static final String TAG = ModelDialogFragment.class.getSimpleName();
    /**
     * Argument keys read by initData; each holds an int and matches one parameter of
     * onSelectedType.
     */
    public static final String KEY_TYPE = "key_type";
    public static final String KEY_RGB = "key_rgb";
    public static final String KEY_BRIGHTNESS = "key_brightness";
    public static final String KEY_WWBRIGHTNESS = "key_wwBrightness";
    public static final String KEY_MODE = "key_mode";
    public static final String KEY_VELOCITY = "key_velocity";

    private View mView;
    private Context mContext;
    private RadioGroup mRg;
    private Button mCancelBtn;
    private Button mConfirmBtn;
    private List<View> mViews;
    private NoWidthWrapViewPager mViewPager;
    private View mColourView;
    private View mFuncView;
    private ColorPickView mColorPickView;
    private ColorView mColorView;
    /**
     * 0 for the colour page and 2 for the function page, as set by onCheckedChanged.
     */
    private int mType;
    private SeekBar mBrightnessSeekbar;
    private TextView mBrightnessTv;
    private TextView mRColorTv;
    private TextView mGColorTv;
    private TextView mBColorTv;
    private WheelView mFuncWv;
    private SeekBar mVelocitySeekbar;
    private TextView mVelocityTv;
    private List<String> mColorGradient;
    private SeekBar mWwBrightnessSeekbar;
    private TextView mWwBrightnessTv;
    /**
     * The unscaled colour last picked on the wheel; mRGB is this colour after brightness scaling.
     */
    private int mColor;
    private FuncAdapter mFuncAdapter;
    /**
     * The brightness-scaled colour that is shown in mColorView and sent on confirm.
     */
    private int mRGB;
    private int mBrightness;
    /**
     * Held on a 0–255 scale, while its seekbar and label use a percentage.
     */
    private int mWwBrightness;
    private int mMode;
    private int mVelocity;

    private OnSelectedTypeListener mOnSelectedTypeListener;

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
            dialog.getWindow().setLayout((int) (dm.widthPixels * 0.95), LinearLayout.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        mView = inflater.inflate(R.layout.dialogfragment_model, container, false);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        init();
        initData();
    }

    private void init() {
        mRg = (RadioGroup) mView.findViewById(R.id.rg);
        mCancelBtn = (Button) mView.findViewById(R.id.cancel_btn);
        mConfirmBtn = (Button) mView.findViewById(R.id.confirm_btn);

        mRg.setOnCheckedChangeListener(this);
        mCancelBtn.setOnClickListener(this);
        mConfirmBtn.setOnClickListener(this);

        initViewPager();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        switch (checkedId) {
            case R.id.colour_rb:
                mType = 0;
                // Switching the radio button is the only way the page changes here; the pager
                // itself has setCanScroll(false).
                mViewPager.setCurrentItem(0);
                break;
            case R.id.func_rb:
                mType = 2;
                mViewPager.setCurrentItem(1);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_btn:
                dismiss();
                break;
            case R.id.confirm_btn:
                if (mOnSelectedTypeListener != null) {
                    // All values are sent whichever page is active, so the receiver has to use
                    // type to decide which of them apply.
                    mOnSelectedTypeListener.onSelectedType(mType, mRGB, mBrightness, mWwBrightness, mMode, mVelocity);
                }
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Each page is a fixed view held in mViews; instantiateItem returns the view itself as the
     * page key, which is why isViewFromObject can compare the two by identity.
     */
    private PagerAdapter mAdapter = new PagerAdapter() {

        @Override
        public int getCount() {
            return mViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(mViews.get(position));
            return mViews.get(position);
        }
    };

    private void initViewPager() {
        // mViews must exist before setAdapter, because the pager can ask getCount straight away.
        mViews = new ArrayList<>();
        mViewPager = (NoWidthWrapViewPager) mView.findViewById(R.id.nwwvp);

        mViewPager.setCanScroll(false);
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(this);

        mColourView = LayoutInflater.from(mContext).inflate(R.layout.item_colour, null);
        mFuncView = LayoutInflater.from(mContext).inflate(R.layout.item_func, null);

        mViews.add(mColourView);
        mViews.add(mFuncView);
        // The adapter was attached while mViews was still empty, so the pager must be told the
        // count is now 2.
        mAdapter.notifyDataSetChanged();

        initViewPagerItemColourView();
        initViewPagerItemFuncView();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void initViewPagerItemColourView() {
        mColorPickView = (ColorPickView) mColourView.findViewById(R.id.color_picker_view);
        mColorView = (ColorView) mColourView.findViewById(R.id.color_view);
        mRColorTv = (TextView) mColourView.findViewById(R.id.r_color_tv);
        mGColorTv = (TextView) mColourView.findViewById(R.id.g_color_tv);
        mBColorTv = (TextView) mColourView.findViewById(R.id.b_color_tv);
        mColorPickView.setOnColorChangedListener(new ColorPickView.OnColorChangedListener() {
            @Override
            public void onColorChange(int eventAction, int color) {
                // Stores the new base colour, then rescales it by the current brightness.
                mColor = color;
                setColorViewAndWriteData();
            }
        });

        mBrightnessTv = (TextView) mColourView.findViewById(R.id.brightness_tv);
        mBrightnessSeekbar = (SeekBar) mColourView.findViewById(R.id.brightness_seekbar);
        mBrightnessSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Brightness is a percentage that scales the base colour, so every change
                // recomputes mRGB.
                mBrightness = progress;
                mBrightnessTv.setText(getResources().getString(R.string.brightness) + ":" + mBrightness + "%");
                setColorViewAndWriteData();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mWwBrightnessTv = (TextView) mColourView.findViewById(R.id.ww_brightness_tv);
        mWwBrightnessSeekbar = (SeekBar) mColourView.findViewById(R.id.ww_brightness_seekbar);
        mWwBrightnessSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mWwBrightnessTv.setText(getResources().getString(R.string.ww_brightness) + ":" + progress + "%");
                // Converts the percentage to 0–255; for example 50 gives 12750 / 100 = 127.5,
                // which rounds to 128. Unlike the main brightness, this does not change mRGB.
                mWwBrightness = Math.round(progress * 255 / 100.0f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void setColorViewAndWriteData() {
        // Each channel is scaled by brightness percent; for example base (255, 128, 0) at 40 gives
        // 102, 51.2 → 51 and 0.
        int r = Math.round(Color.red(mColor) * mBrightness / 100.0f);
        int g = Math.round(Color.green(mColor) * mBrightness / 100.0f);
        int b = Math.round(Color.blue(mColor) * mBrightness / 100.0f);
        mRGB = Color.rgb(r, g, b);

        mColorView.setColor(mRGB);
        mRColorTv.setText(String.valueOf(r));
        mGColorTv.setText(String.valueOf(g));
        mBColorTv.setText(String.valueOf(b));
    }

    private void initViewPagerItemFuncView() {
        mFuncWv = (WheelView) mFuncView.findViewById(R.id.func_wv);
        mColorGradient = Arrays.asList(mContext.getResources().getStringArray(R.array.colorful_gradient));
        mFuncAdapter = new FuncAdapter(mColorGradient);
        mFuncWv.setAdapter(mFuncAdapter);
        mFuncWv.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // The mode is stored as the wheel index, which is the position in the
                // colorful_gradient string array.
                mMode = index;
            }
        });
        mFuncWv.setCyclic(false);
        // Mode 0 is the default; initData later moves the wheel to the stored mode.
        mFuncWv.setCurrentItem(0);

        mVelocitySeekbar = (SeekBar) mFuncView.findViewById(R.id.velocity_seekbar);
        mVelocitySeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mVelocity = progress;
                // Velocity is the raw seekbar progress, shown without a unit.
                mVelocityTv.setText(getResources().getText(R.string.velocity) + ":" + mVelocity);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Found after the listener is attached; the listener only runs when progress changes,
        // which first happens in initData.
        mVelocityTv = (TextView) mFuncView.findViewById(R.id.velocity_tv);
    }

    /**
     * Supplies the mode names to the WheelView. getItemsCount and getItem return 0 and null for a
     * null list.
     */
    public class FuncAdapter implements WheelAdapter {
        private List<String> mColorGradient;

        public FuncAdapter(List<String> colorGradient) {
            this.mColorGradient = colorGradient;
        }

        @Override
        public int getItemsCount() {
            return mColorGradient != null ? mColorGradient.size() : 0;
        }

        @Override
        public Object getItem(int index) {
            return mColorGradient != null ? mColorGradient.get(index) : null;
        }

        @Override
        public int indexOf(Object o) {
            return mColorGradient.indexOf(o);
        }
    }

    private void initData() {
        // Without arguments every field stays 0, which means the colour page, black, zero
        // brightness, mode 0 and velocity 0.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mType = bundle.getInt(KEY_TYPE);
            mRGB = bundle.getInt(KEY_RGB);
            mBrightness = bundle.getInt(KEY_BRIGHTNESS);
            mWwBrightness = bundle.getInt(KEY_WWBRIGHTNESS);
            mMode = bundle.getInt(KEY_MODE);
            mVelocity = bundle.getInt(KEY_VELOCITY);

            if (mType == 0) {
                // Checking a radio button runs onCheckedChanged, which can reset mType to 0 or 2
                // to match the button.
                mRg.check(R.id.colour_rb);
                mViewPager.setCurrentItem(0);
            } else {
                mRg.check(R.id.func_rb);
                mViewPager.setCurrentItem(1);
            }

            // The stored colour is already scaled by brightness, so it is scaled back up to get the
            // base that later brightness changes scale from (0 % leaves it black).
            float scale = mBrightness > 0 ? 100f / mBrightness : 1;
            // For example, a stored (102, 51, 0) at brightness 40 gives scale 2.5 and a base of
            // (255, 128, 0); results above 255 are clamped. mColor has to be set before the
            // brightness seekbar is moved below, because that move runs setColorViewAndWriteData,
            // which rebuilds mRGB from mColor.
            mColor = Color.rgb(Math.min(255, Math.round(Color.red(mRGB) * scale)),
                    Math.min(255, Math.round(Color.green(mRGB) * scale)),
                    Math.min(255, Math.round(Color.blue(mRGB) * scale)));
            mColorView.setColor(mRGB);

            mRColorTv.setText(String.valueOf(Color.red(mRGB)));
            mGColorTv.setText(String.valueOf(Color.green(mRGB)));
            mBColorTv.setText(String.valueOf(Color.blue(mRGB)));

            mBrightnessTv.setText(getResources().getString(R.string.brightness) + ":" + mBrightness + "%");
            // If the stored brightness differs from the current progress, this fires the
            // brightness listener, so mRGB is recomputed from mColor and may differ from the
            // stored value by rounding.
            mBrightnessSeekbar.setProgress(mBrightness);

            int percentage = Utils.ww2Int(mWwBrightness / 255.0);
            mWwBrightnessTv.setText(getResources().getString(R.string.ww_brightness) + ":" + percentage + "%");
            // Moving this seekbar fires its listener, which rewrites mWwBrightness from this
            // percentage on the 0–255 scale.
            mWwBrightnessSeekbar.setProgress(percentage);

            mFuncWv.setCurrentItem(mMode);
            mVelocitySeekbar.setProgress(mVelocity);
            mVelocityTv.setText(getResources().getText(R.string.velocity) + ":" + mVelocity);
        }
    }

    public void setOnSelectedTypeListener(OnSelectedTypeListener onSelectedTypeListener) {
        this.mOnSelectedTypeListener = onSelectedTypeListener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Depends on init having found mColorPickView, that is, on the view having been created.
        mColorPickView.recycle();
    }

    /**
     * type is 0 (colour) or 2 (function); rgb is already scaled by brightness; brightness is a
     * percentage; wwBrightness is 0–255; mode is a wheel index; velocity is raw seekbar progress.
     */
    public interface OnSelectedTypeListener {
        void onSelectedType(int type, int rgb, int brightness, int wwBrightness, int mode, int velocity);
    }
}
