/*
 * Lets the user create or edit a DIY lighting mode made of a name, a gradient mode, a velocity and
 * sixteen color slots. The launching intent's action chooses between building a new mode with
 * three preset colors and loading a stored one by id. Edits go into mTempDiyColors, a working list
 * of color copies shown in sixteen ColorView slots; tapping a slot opens DIYColorSelectActivity,
 * whose choice comes back as a local broadcast. Color, gradient and velocity changes send preview
 * broadcasts, and leaving through back sends a cancel once a preview has gone out. Saving writes
 * the mode and colors through the DAO managers, broadcasts the mode id and finishes.
 */
package com.ralvavio.easylight.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvavio.easylight.R;
import com.ralvavio.easylight.base.BaseActivity;
import com.ralvavio.easylight.bean.DIYColor;
import com.ralvavio.easylight.bean.DIYMode;
import com.ralvavio.easylight.db.DIYColorMannger;
import com.ralvavio.easylight.db.DIYModeMannger;
import com.ralvavio.easylight.db.DaoUtils;
import com.ralvavio.easylight.view.ColorView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DIYModeActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    private static final String TAG = DIYModeActivity.class.getSimpleName();
    /**
     * Intent extra key for a mode id; read here when editing, and sent with the save broadcast.
     */
    public static final String DIY_MODE_ID = "diy_mode_id";

    /**
     * Intent actions that initData and saveDIYmode switch on to pick between insert and update.
     */
    public static final String ACTION_ADD_DIYMODE = "action_add_diymode";
    public static final String ACTION_UPDATE_DIYMODE = "action_update_diymode";
    private RadioGroup mRg;
    private TextView mTitleTv;

    /**
     * Gradient code taken from the radio group: 64 for jb_rb, 65 for tb_rb, 66 for ps_rb.
     */
    private int mGradientMode;
    private int mVelocity = 50;
    private SeekBar mVelocitySeekbar;
    private TextView mVelocityTv;
    private ImageButton mBackIbtn;
    private TextView mSaveTv;
    private EditText mNameEdit;


    /**
     * Working copies of the mode's colors, indexed like mColorViews, so edits reach the stored
     * entities only on save.
     */
    private List<DIYColor> mTempDiyColors;
    private List<ColorView> mColorViews;

    private Intent mIntent;
    private DIYModeMannger mDIYModeMannger;
    private DIYColorMannger mDIYColorMannger;
    /**
     * Mode being edited; a blank instance until addDIYmode fills it or updateDIYmode replaces it
     * with the stored one.
     */
    private DIYMode mDIYMode;

    private LocalBroadcastManager mBroadcastManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diymode);
        // Views must exist before initData, since loadData writes into them; the receiver and
        // broadcast manager must exist first too, because loadData's radio check fires
        // onCheckedChanged, which sends a preview.
        init();
        initReceiver();

        initData();
    }

    private void init() {

        mTitleTv = (TextView)findViewById(R.id.title_tv);
        mTitleTv.setText(R.string.mode);

        mBackIbtn = (ImageButton) findViewById(R.id.back_ibtn);
        mSaveTv = (TextView) findViewById(R.id.save_tv);
        mBackIbtn.setOnClickListener(this);
        mSaveTv.setOnClickListener(this);

        mNameEdit = (EditText) findViewById(R.id.name_edit);

        mColorViews = new ArrayList<>();
        Resources resources = getResources();
        // Looks up color_view0 to color_view15 by resource name; each listener keeps its index i,
        // so slot i always maps to mTempDiyColors entry i.
        for (int i = 0; i<16 ; i++){
            int id = resources.getIdentifier("color_view"+i,"id",getPackageName());
            ColorView colorView = (ColorView) findViewById(id);
            mColorViews.add(colorView);
            colorView.setOnClickListener(new ColorClick(i));
            colorView.setOnLongClickListener(new ColorLongClick(i));
        }
        mRg = (RadioGroup) findViewById(R.id.rg);
        mVelocitySeekbar = (SeekBar) findViewById(R.id.velocity_seekbar);
        mVelocityTv = (TextView) findViewById(R.id.velocity_tv);

        mRg.setOnCheckedChangeListener(this);
        mVelocitySeekbar.setOnSeekBarChangeListener(this);
    }

    private void initReceiver(){
        DaoUtils.getDIYColorManngerInstance();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        // Only this action is accepted; DIYColorSelectActivity's picks are expected to arrive on
        // it.
        intentFilter.addAction("action_com.ralvavio.easylight.activity.DIYModeActivity");
        mBroadcastManager.registerReceiver(mUpdataReceiver,intentFilter);
        registerConnectionStateReceiver();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_ibtn:
                // Cancel is sent before finishing so a running preview is withdrawn.
                sendPreviewCanel();
                finish();
                break;
            case R.id.save_tv:
                saveDIYmode();
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.jb_rb:
                mGradientMode = 64;
                break;
            case R.id.tb_rb:
                mGradientMode = 65;
                break;
            case R.id.ps_rb:
                mGradientMode = 66;
                break;
        }
        // Example: checking tb_rb sets 65, then previews with model 1, or 0 if this is the first
        // preview.
        sendPreviewData(1);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only updates the label while dragging; the preview is sent once, in onStopTrackingTouch.
        mVelocity = progress;
        mVelocityTv.setText(getResources().getText(R.string.velocity)+":"+mVelocity);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mVelocity = seekBar.getProgress();
        mVelocityTv.setText(getResources().getText(R.string.velocity)+":"+mVelocity);
        sendPreviewData(1);
    }

    private void initData(){
        mDIYModeMannger = DaoUtils.getDIYModeManngerInstance();
        mDIYColorMannger = DaoUtils.getDIYColorManngerInstance();
        mDIYMode = new DIYMode();
        mIntent = getIntent();
        mTempDiyColors = new ArrayList<>();
        // With no intent both lists stay empty and nothing is shown.
        if (mIntent == null)
            return;
        String action = mIntent.getAction();
        switch (action){
            case ACTION_ADD_DIYMODE:
                addDIYmode();
                break;
            case ACTION_UPDATE_DIYMODE:
                updateDIYmode();
                break;
        }
    }

    private void addDIYmode(){
        // The same millisecond time serves as the mode id and as the timestamp in the default
        // name.
        Long diyid= System.currentTimeMillis();
        String name = "DIY mode"+mSdformat.format(new Date(diyid));
        mGradientMode=64;
        mDIYMode.setDiyName(name);
        mDIYMode.setDiyModeId(diyid);
        mDIYMode.setGradientMode(mGradientMode);
        mDIYMode.setVelocity(mVelocity);
        mDIYMode.setIsApply(false);

        // New modes start with red, green and blue in slots 0 to 2, brightness 100.
        DIYColor diyColor0 = new DIYColor();
        diyColor0.setColor(getResources().getColor(R.color.red));
        diyColor0.setDiyModeId(mDIYMode.getDiyModeId());
        diyColor0.setDiyName("color0");
        diyColor0.setBrightness(100);
        mTempDiyColors.add(diyColor0);
        DIYColor diyColor1 = new DIYColor();
        diyColor1.setColor(getResources().getColor(R.color.green));
        diyColor1.setDiyModeId(mDIYMode.getDiyModeId());
        diyColor1.setDiyName("color1");
        diyColor1.setBrightness(100);
        mTempDiyColors.add(diyColor1);
        DIYColor diyColor2 = new DIYColor();
        diyColor2.setColor(getResources().getColor(R.color.blue));
        diyColor2.setDiyModeId(mDIYMode.getDiyModeId());
        diyColor2.setDiyName("color2");
        diyColor2.setBrightness(100);
        mTempDiyColors.add(diyColor2);
        // Slots 3 to 15 are filled with transparent entries so all sixteen slots have an object to
        // edit.
        for (int i = 3; i<16 ; i++){
            DIYColor diyColor = new DIYColor();
            diyColor.setColor(getResources().getColor(R.color.transparent));
            diyColor.setDiyModeId(mDIYMode.getDiyModeId());
            diyColor.setDiyName("color"+i);
            diyColor.setBrightness(100);
            mTempDiyColors.add(diyColor);
        }
        loadData();
    }
    private void updateDIYmode(){
        Long diymodeid = mIntent.getLongExtra(DIY_MODE_ID,-1);
        // A missing extra leaves the blank mode and an empty color list; nothing is loaded.
        if (diymodeid != -1){
            mDIYMode = mDIYModeMannger.quyByDiyModeId(diymodeid);
            mGradientMode = mDIYMode.getGradientMode();
            List<DIYColor> diyColors= mDIYMode.getDiyColorBeens();
            // Copies are made so slot edits do not change the stored entities until saveDIYmode
            // copies them back.
            for (DIYColor diyColor : diyColors){
                DIYColor diyColor1= new DIYColor();
                diyColor1.setDiyModeId(diyColor.getDiyModeId());
                diyColor1.setDiyName(diyColor.getDiyName());
                diyColor1.setX(diyColor.getX());
                diyColor1.setY(diyColor.getY());
                diyColor1.setColor(diyColor.getColor());
                diyColor1.setBrightness(diyColor.getBrightness());
                mTempDiyColors.add(diyColor1);
            }
            loadData();
        }
    }

    private void loadData(){
        mNameEdit.setText(mDIYMode.getDiyName());
        // When the progress changes, setProgress fires onProgressChanged, which also updates
        // mVelocity.
        mVelocitySeekbar.setProgress(mDIYMode.getVelocity());
        mVelocityTv.setText(getResources().getText(R.string.velocity)+":"+mDIYMode.getVelocity());
        // mRg.check triggers onCheckedChanged, which sets mGradientMode again and sends the first
        // preview; codes other than 64, 65 or 66 leave the radio group unchanged.
        switch (mDIYMode.getGradientMode()){
            case 64:
                mGradientMode=64;
                mRg.check(R.id.jb_rb);
                break;
            case 65:
                mGradientMode=65;
                mRg.check(R.id.tb_rb);
                break;
            case 66:
                mGradientMode=66;
                mRg.check(R.id.ps_rb);
                break;
        }


        // Driven by the color list size, so it needs at most sixteen colors, one per ColorView.
        for (int i = 0; i< mTempDiyColors.size(); i++){
            setColorView(mColorViews.get(i),mTempDiyColors.get(i).getColor(),String.valueOf(mTempDiyColors.get(i).getBrightness()));
        }
    }


    private void saveDIYmode(){
        String name = mNameEdit.getText().toString().trim();
        mDIYMode.setDiyName(name);
        mDIYMode.setGradientMode(mGradientMode);
        mDIYMode.setVelocity(mVelocity);
        // Saved modes are marked applied, while new modes start unapplied in addDIYmode.
        mDIYMode.setIsApply(true);
        String action = mIntent.getAction();
        boolean success = false;
        switch (action){
            case ACTION_ADD_DIYMODE:
                // Colors are inserted only after the mode insert succeeds; on failure the activity
                // stays open and nothing is broadcast.
                success = mDIYModeMannger.insertObject(mDIYMode);
                if (success){
                    mDIYColorMannger.insertInTx(mTempDiyColors);
                    Intent saveIntent = new Intent("action_com.ralvavio.easylight.fragment.CustomFragment_save");
                    saveIntent.putExtra(DIY_MODE_ID,mDIYMode.getDiyModeId());
                    mBroadcastManager.sendBroadcast(saveIntent);
                    finish();
                }
                break;
            case ACTION_UPDATE_DIYMODE:
                success=mDIYModeMannger.updateObject(mDIYMode);
                if (success){
                    List<DIYColor> diyColors = mDIYMode.getDiyColorBeens();
                    // Copies working values back by index into the stored entities, which relies
                    // on mTempDiyColors being built from this same list in the same order.
                    for (int i = 0; i<diyColors.size(); i++){
                        diyColors.get(i).setDiyModeId(mTempDiyColors.get(i).getDiyModeId());
                        diyColors.get(i).setDiyName(mTempDiyColors.get(i).getDiyName());
                        diyColors.get(i).setX(mTempDiyColors.get(i).getX());
                        diyColors.get(i).setY(mTempDiyColors.get(i).getY());
                        diyColors.get(i).setColor(mTempDiyColors.get(i).getColor());
                        diyColors.get(i).setBrightness(mTempDiyColors.get(i).getBrightness());
                    }
                    mDIYColorMannger.updateMultObject(diyColors, DIYColor.class);
                    Intent saveIntent = new Intent("action_com.ralvavio.easylight.fragment.CustomFragment_save");
                    saveIntent.putExtra(DIY_MODE_ID,mDIYMode.getDiyModeId());
                    mBroadcastManager.sendBroadcast(saveIntent);
                    finish();
                }
                break;
        }
    }

    private void setColorView(ColorView colorView, int color, String brig){
        colorView.setColor(color);
        // A color value of 0 shows the slot without its brightness label.
        if (color == 0){
            brig= "";
        }
        colorView.setText(brig,getResources().getDimensionPixelSize(R.dimen.text_size),getResources().getColor(R.color.text_color));
    }


    /**
     * Opens the color picker for one slot, passing the slot's current DIYColor and its index; the
     * result returns through mUpdataReceiver with the same two keys.
     */
    private class ColorClick implements View.OnClickListener{
        private int position;
        public ColorClick(int position){
            this.position = position;
        }
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(DIYModeActivity.this,DIYColorSelectActivity.class);
            intent.setAction("action_diymode_activity");
            intent.putExtra("key_DiyColor",mTempDiyColors.get(position));
            intent.putExtra("key_diycolor_position",position);
            startActivity(intent);
        }
    }
    /**
     * Clears a slot to transparent on long press; returning true consumes the press so the click
     * listener does not also open the picker.
     */
    private class ColorLongClick implements View.OnLongClickListener{
        private int position;
        public ColorLongClick(int position){
            this.position = position;
        }
        @Override
        public boolean onLongClick(View v) {
            DIYColor diyColor = mTempDiyColors.get(position);
            // An already transparent slot is left alone and no preview is sent.
            if (diyColor.getColor() == getResources().getColor(R.color.transparent))
                return true;
            diyColor.setColor(getResources().getColor(R.color.transparent));
            setColorView(mColorViews.get(position),diyColor.getColor(),String.valueOf(diyColor.getBrightness()));

            sendPreviewData(0);
            return true;
        }
    }

    /**
     * Applies a picked color to its slot and refreshes the preview.
     */
    private BroadcastReceiver mUpdataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !intent.getAction().equals("action_com.ralvavio.easylight.activity.DIYModeActivity"))
                return;

            DIYColor diyColor= intent.getParcelableExtra("key_DiyColor");
            int position = intent.getIntExtra("key_diycolor_position",-1);
            // An intent without a position is ignored.
            if (position == -1)
                return;
            DIYColor slotColor = mTempDiyColors.get(position);

            // Only color and brightness are taken from the received object; the slot keeps its own
            // mode id, name and coordinates.
            slotColor.setColor(diyColor.getColor());
            slotColor.setBrightness(diyColor.getBrightness());

            setColorView(mColorViews.get(position),diyColor.getColor(),String.valueOf(diyColor.getBrightness()));

            sendPreviewData(0);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterConnectionStateReceiver();
        if (mUpdataReceiver != null){
            // Unregistered here because the receiver was registered in initReceiver, which
            // onCreate runs.
            mBroadcastManager.unregisterReceiver(mUpdataReceiver);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cancel is sent after the default back handling.
        sendPreviewCanel();
    }
    /**
     * True until the first preview is sent; sendPreviewCanel uses it to skip cancelling when no
     * preview was ever sent.
     */
    private boolean isFirst = true;
    //发送预览广播,第一次发送时 model 固定为 0
    private void sendPreviewData(int model){
        // A fresh DIYMode carries the preview, so the edited mode stays untouched until save; it
        // is given the mTempDiyColors list itself, not a copy.
        DIYMode diyMode =new DIYMode();
        Intent intent = new Intent("action_com.ralvavio.easylight.fragment.CustomFragment_preview");
        diyMode.setDiyColorBeens(mTempDiyColors);
        String name = mNameEdit.getText().toString().trim();
        diyMode.setDiyName(name);
        diyMode.setGradientMode(mGradientMode);
        diyMode.setVelocity(mVelocity);
        diyMode.setIsApply(true);

        intent.putExtra("key_DIYMode",diyMode);
        if (isFirst){
            intent.putExtra("model",0);
            isFirst =false;
        }else {
            // Callers pass 1 for gradient or velocity changes and 0 for color slot changes.
            intent.putExtra("model",model);
        }
        mBroadcastManager.sendBroadcast(intent);
    }

    private void sendPreviewCanel(){
        if (!isFirst){
            Intent intent = new Intent("action_com.ralvavio.easylight.fragment.CustomFragment_preview_cancel");
            mBroadcastManager.sendBroadcast(intent);
        }
    }
}
