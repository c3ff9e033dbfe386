/*
 * Shows a dialog with two swipeable pages, one for the full song list and one for the play list. A
 * radio group and the page pager keep each other in step. Tapping a song on the full page toggles
 * its selected flag and adds it to or removes it from the play list. Tapping a play-list entry
 * marks it as the only playing song, reports it and closes the dialog. setData must supply both
 * lists before the view is built, and the dialog works on those same list and Song objects.
 */
package com.ralvavio.easylight.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import com.ralvavio.easylight.R;
import com.ralvavio.easylight.adapter.AllMusicAdapter;
import com.ralvavio.easylight.adapter.PlayMusicAdapter;
import com.ralvavio.easylight.bean.Song;
import com.ralvavio.easylight.view.RecyclerViewDivider;

import java.util.ArrayList;
import java.util.List;

public class MusicListDialogFragment extends DialogFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener {

    public static final String TAG = MusicListDialogFragment.class.getSimpleName();

    private Context mContext;
    private View mView;
    private ImageButton mBackIbtn;
    private RadioGroup mRg;
    private ViewPager mViewPager;
    private List<View> mViews;
    /**
     * Each page is one of the views in mViews, and instantiateItem returns that view as its key,
     * so isViewFromObject can test identity. getCount reads mViews, so the list must exist before
     * the pager first asks for a count.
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
    //全部
    private View mAllView;
    private RecyclerView allMusicRv;
    private AllMusicAdapter allMusicAdapter;
    //已选择
    private View mSelectView;
    private RecyclerView playMusicRv;
    private PlayMusicAdapter playMusicAdapter;

    private List<Song> mSongs;
    private List<Song> mPlaySongs;

    private OnItemOnClickListener mOnItemOnClickListener;
    private Handler mHandler = new Handler();


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        if (null != dialog) {
            DisplayMetrics dm = new DisplayMetrics();
            //获取屏幕宽、高用
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

            // Sizes the window to 90% of screen width and 80% of height; on a 1080x1920 screen
            // that is 972x1536. The transparent background leaves only the layout's own drawing
            // visible.
            dialog.getWindow().setLayout((int) (dm.widthPixels * 0.9), (int) (dm.heightPixels * 0.8));
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Must run before the dialog's content view is set, which DialogFragment does after
        // onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        mView = inflater.inflate(R.layout.dialogfragment_music_list, container, false);

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs here because it needs mView from onCreateView and mContext from onAttach.
        init();
    }

    private void init() {
        mBackIbtn = (ImageButton) mView.findViewById(R.id.back_ibtn);
        mBackIbtn.setOnClickListener(this);

        mRg = (RadioGroup) mView.findViewById(R.id.rg);
        mRg.setOnCheckedChangeListener(this);

        initViewPager();
    }

    private void initViewPager() {
        // Created before setAdapter so that getCount returns 0 rather than failing on null.
        mViews = new ArrayList<>();

        mViewPager = (ViewPager) mView.findViewById(R.id.nwwvp);
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(this);

        mAllView = LayoutInflater.from(mContext).inflate(R.layout.all_music, null);
        mSelectView = LayoutInflater.from(mContext).inflate(R.layout.play_music, null);

        // Page order matters: index 0 is the full list and index 1 the play list, matching
        // onCheckedChanged and onPageSelected.
        mViews.add(mAllView);
        mViews.add(mSelectView);
        // Tells the pager its count went from 0 to 2 after the adapter was attached.
        mAdapter.notifyDataSetChanged();

        initViewPagerItemAllView();
        initViewPagerItemSelectView();
    }

    private void initViewPagerItemAllView() {
        allMusicRv = (RecyclerView) mAllView.findViewById(R.id.all_music_rv);

        allMusicRv.setLayoutManager(new LinearLayoutManager(mContext));
        allMusicRv.setItemAnimator(new DefaultItemAnimator());
        allMusicRv.addItemDecoration(new RecyclerViewDivider(mContext, LinearLayoutManager.HORIZONTAL, mContext.getResources().getDimensionPixelSize(R.dimen.line_height), getResources().getColor(R.color.line_bg)));

        // mSongs comes from setData; if setData was not called first, the adapter receives null.
        allMusicRv.setAdapter(allMusicAdapter = new AllMusicAdapter(mContext, mSongs));
        allMusicAdapter.setOnItemClickLitener(new AllMusicAdapter.OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                // Toggle: a selected song is unselected and removed from mPlaySongs, and an
                // unselected one is flagged and appended to the end.
                Song song = mSongs.get(position);

                if (song.isSelceted()) {
                    song.setSelceted(false);
                    mPlaySongs.remove(song);
                } else {
                    song.setSelceted(true);
                    mPlaySongs.add(song);
                }

                // Only the tapped row changes on this page, but the play list is refreshed in full
                // because adding or removing shifts its positions.
                allMusicAdapter.notifyItemChanged(position);
                playMusicAdapter.notifyDataSetChanged();

                // The position reported is the index in the full list, not in the play list.
                if (null != mOnItemOnClickListener)
                    mOnItemOnClickListener.onItemAllOnClick(position);
            }
        });
    }

    private void initViewPagerItemSelectView() {
        playMusicRv = (RecyclerView) mSelectView.findViewById(R.id.play_music_rv);

        playMusicRv.setLayoutManager(new LinearLayoutManager(mContext));
        playMusicRv.setItemAnimator(new DefaultItemAnimator());
        playMusicRv.addItemDecoration(new RecyclerViewDivider(mContext, LinearLayoutManager.HORIZONTAL, mContext.getResources().getDimensionPixelSize(R.dimen.line_height),
                getResources().getColor(R.color.line_bg)));

        playMusicRv.setAdapter(playMusicAdapter = new PlayMusicAdapter(mContext, mPlaySongs));
        playMusicAdapter.setOnItemClickLitener(new PlayMusicAdapter.OnItemClickLitener() {

            @Override
            public void onItemClick(View view, final int position) {
                // The posted work runs on a later pass of the looper the Handler was created on;
                // onDestroy drops it if the dialog goes away first.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing every play flag before setting the tapped one leaves exactly
                        // one playing song, e.g. tapping index 2 of three songs leaves only the
                        // third playing.
                        for (Song song : mPlaySongs) {
                            song.setPlay(false);
                        }

                        mPlaySongs.get(position).setPlay(true);
                        playMusicAdapter.notifyDataSetChanged();

                        if (null != mOnItemOnClickListener)
                            mOnItemOnClickListener.onItemPlayOnClick(position);

                        // Closes the dialog only after the listener has been told which song to
                        // play.
                        dismiss();
                    }
                });
            }

            @Override
            public void onPlayClik(View view, int position) {
            }

            @Override
            public void onDelClik(View view, int position) {
            }
        });
    }

    /**
     * Stores the caller's lists by reference, so the toggling and play flags done here change the
     * caller's lists and Song objects. Must be called before the dialog is shown.
     */
    public void setData(List<Song> songs, List<Song> playSongs) {
        this.mSongs = songs;
        this.mPlaySongs = playSongs;
    }

    @Override
    public void onClick(View v) {
        // Registered only on the back button, so any click here closes the dialog.
        dismiss();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // Moving the pager fires onPageSelected, which checks the same radio id again. The
        // exchange stops because each side is only asked for the state it already holds.
        switch (checkedId) {
            case R.id.all_rb:
                mViewPager.setCurrentItem(0);
                break;
            case R.id.select_rb:
                mViewPager.setCurrentItem(1);
                break;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Passing null removes every pending runnable and message, including a queued play-list
        // click.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Any position other than 0 maps to the play-list button.
        if (position == 0)
            mRg.check(R.id.all_rb);
        else
            mRg.check(R.id.select_rb);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public void setOnItemOnClickListener(OnItemOnClickListener listener) {
        this.mOnItemOnClickListener = listener;
    }

    /**
     * onItemAllOnClick receives the full-list index after the toggle. onItemPlayOnClick receives
     * the play-list index just before the dialog closes.
     */
    public interface OnItemOnClickListener {
        void onItemAllOnClick(int position);

        void onItemPlayOnClick(int position);
    }
}
