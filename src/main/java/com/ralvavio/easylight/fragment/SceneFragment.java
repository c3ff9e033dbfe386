/*
 * Shows the saved scenes in a three-column grid that ends in one add cell, and turns a tap on a
 * scene into a colour write through the hosting MainActivity. New scenes come from the camera or
 * the gallery, go through a system crop step into a file under Constants.RESULTPATH, and then open
 * ImagePickActivity; long-press offers edit, rename and delete. Each change reloads the grid the
 * same way: a worker thread runs mImageALLRunnable, which queries all Scene rows and hands them to
 * mHandler to rebuild mScenes. Camera and storage work is routed through
 * SceneFragmentPermissionsDispatcher, which calls back into the annotated methods once permission
 * is held, and onActivityResult chains the camera, gallery and crop results by request code.
 */
package com.ralvavio.easylight.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ralvavio.easylight.R;
import com.ralvavio.easylight.activity.ImagePickActivity;
import com.ralvavio.easylight.activity.MainActivity;
import com.ralvavio.easylight.adapter.SceneAapter;
import com.ralvavio.easylight.base.BaseFragment;
import com.ralvavio.easylight.bean.Scene;
import com.ralvavio.easylight.db.DaoUtils;
import com.ralvavio.easylight.db.SceneManager;
import com.ralvavio.easylight.fragment.dialog.AddSceneDialogFragment;
import com.ralvavio.easylight.fragment.dialog.SceneActionDialogFragment;
import com.ralvavio.easylight.fragment.dialog.SceneNameDialogFragment;
import com.ralvavio.easylight.global.Global;
import com.ralvavio.easylight.utils.Constants;
import com.ralvavio.easylight.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class SceneFragment extends BaseFragment {

	/**
	 * Set in onAttach and null before it, which is why sendMode checks it before writing.
	 */
	private MainActivity mMainActivity;
	private static final String TAG = SceneFragment.class.getSimpleName();
	
	private View mView;
	private RecyclerView mCustomImageRv;
	/**
	 * Shared by reference with mAapter, so mHandler's clear-and-refill followed by
	 * notifyDataSetChanged is how the grid updates; after each load its final element is the
	 * add-cell sentinel.
	 */
	private List<Scene> mScenes;
	private SceneAapter mAapter;

	/**
	 * Each activity result is routed by these three distinct codes in onActivityResult.
	 */
	private static int REQUEST_IMAGE_CAPTURE = 0;
	private static int REQUEST_PICK = 1;
	private static int REQUEST_CROP_PICTURE = 2;

	// 保存拍照照片的uri
	private Uri mCameraImageUri;
	// 裁剪后图片的Uri
	private Uri mCropPictureUri;
	// 增删改数据库的管理器
	private SceneManager mSceneManager;
	/**
	 * Last value passed to setUserVisibleHint; sendMode writes the mode only while this is true.
	 */
	private boolean mIsVisibleToUser;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		LogUtils.i("onAttach");
		// The host must be a MainActivity or this cast throws; writeData and writeDataMode both go
		// through it.
		mMainActivity = (MainActivity) context;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		LogUtils.i("onCreateView");

		// The view is inflated once and kept, so a rebuilt view reuses the same tree, while init
		// still builds a new list and adapter on each onActivityCreated.
		if (mView == null) {
			mView = inflater.inflate(R.layout.fragment_scene, container, false);
		}

		return mView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LogUtils.i("onActivityCreated");

		init();
		initData();
		initReceiver();
		// A page shown before it was attached writes its mode now.
		sendMode();
	}

	private void init() {
		mCustomImageRv = (RecyclerView) mView.findViewById(R.id.custom_image_rv);

		mScenes = new ArrayList<>();

		mAapter = new SceneAapter(getActivity(), mScenes);
		// With the add cell appended, n scenes take n + 1 cells; for example 5 scenes fill exactly
		// two rows of three.
		mCustomImageRv.setLayoutManager(new GridLayoutManager(getActivity(), 3));
		mCustomImageRv.setItemAnimator(new DefaultItemAnimator());
		mCustomImageRv.setAdapter(mAapter);

		mAapter.setOnItemClickLitener(mOnItemClickLitener);
		mAapter.setOnItemLongClickListener(mOnItemLongClickListener);
	}


	private SceneAapter.OnItemClickLitener mOnItemClickLitener = new SceneAapter.OnItemClickLitener() {
		@Override
		public void onItemClick(View view, int position) {

			// 如果是最后一个Item,就是添加新的自定义图片
			Scene scene = mScenes.get(position);
			if (scene.getIsLast()) {
				AddSceneDialogFragment addSceneDialogFragment = new AddSceneDialogFragment();
				addSceneDialogFragment.setOnClilckAddSceneListener(onClilckAddSceneListener);
				addSceneDialogFragment.show(getFragmentManager(), AddSceneDialogFragment.TAG);
			} else {
				// Any other cell sends that scene's stored colour.
				sendData(scene.getRgb());
			}
		}
	};

	/**
	 * 发送rgb
	 * @param rgb
	 */
	private void sendData(int rgb) {
		int r = Color.red(rgb);
		int g = Color.green(rgb);
		int b = Color.blue(rgb);

		// Each channel is 0 to 255 and the cast keeps the low eight bits, so 0xFF8000 becomes the
		// bytes -1, -128, 0; the fourth byte is the same 0x07 that sendMode writes as the mode.
		byte[] data = new byte[]{(byte) r, (byte) g, (byte) b, 0x07};
		mMainActivity.writeData(Global.UUID_E5.toString(), Global.UUID_WIRE_RGB.toString(), data);
	}

	private SceneAapter.OnItemLongClickListener mOnItemLongClickListener = new SceneAapter.OnItemLongClickListener() {
		@Override
		public void onItemLongClick(View view, int position) {

			final Scene scene = mScenes.get(position);
			// The add cell has no stored scene behind it, so long-press does nothing there.
			if (!scene.getIsLast()) {
				// 弹出一个dialog，选择是编辑(重新编辑)，重命名，删除
				SceneActionDialogFragment sceneActionDialogFragment = new SceneActionDialogFragment();
				// The dialog keeps the position and passes it back to onSceneActionListener, which
				// indexes mScenes with it.
				sceneActionDialogFragment.setCurrPosition(position);
				sceneActionDialogFragment.setOnClilckAddSceneListener(onSceneActionListener);
				sceneActionDialogFragment.show(getFragmentManager(), AddSceneDialogFragment.TAG);
			}

		}
	};

	private AddSceneDialogFragment.OnClilckAddSceneListener onClilckAddSceneListener = new AddSceneDialogFragment.OnClilckAddSceneListener() {

		@Override
		public void onTakePhoto() {
			// The camera opens only once CAMERA permission is held; otherwise the dispatcher asks
			// for it and opens the camera on grant.
			SceneFragmentPermissionsDispatcher.doCameraNeedsPermissionWithCheck(SceneFragment.this);
		}

		@Override
		public void onChoosePhoto() {
			// Action 0 opens the gallery picker, under storage permission.
			SceneFragmentPermissionsDispatcher.doPhotoNeedsPermissionWithCheck(SceneFragment.this, 0);
		}

		@Override
		public void onCancel() {

		}
	};

	private void initData() {

		// Shared by the reload runnable, rename and delete.
		mSceneManager = DaoUtils.getmSceneManagerInstance();

		// 得到所有图片，并展示
		new Thread(mImageALLRunnable).start();

		File file = new File(Constants.RESULTPATH);

		// The folder has to exist before the camera or crop app writes a file into it.
		if (!file.exists()) {
			file.mkdirs();
		}

	}


	private LocalBroadcastManager mBroadcastManager;

	private void initReceiver() {

		mBroadcastManager = LocalBroadcastManager.getInstance(mContext);
		// A view built again registers again, so the earlier registration is dropped first.
		mBroadcastManager.unregisterReceiver(mAddOrUpdataReceiver);

		IntentFilter intentFilter = new IntentFilter();
		// Must match the action of the broadcast sent when a scene is added or updated; each such
		// broadcast triggers a reload.
		intentFilter.addAction("action_com.ralvavio.easylight.fragment.SceneFragment_addorupdata");

		mBroadcastManager.registerReceiver(mAddOrUpdataReceiver, intentFilter);

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		mIsVisibleToUser = isVisibleToUser;
		LogUtils.i("setUserVisibleHint---isVisibleToUser = " + isVisibleToUser);
		// This can run before onAttach, when sendMode does nothing; onActivityCreated calls it
		// again.
		sendMode();
	}

	private void sendMode() {

		if (mMainActivity != null && mIsVisibleToUser) {
			mMainActivity.writeDataMode(0x07);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		LogUtils.i(" requestCode = " + requestCode);
		LogUtils.i("resultCode = " + resultCode);

		// A cancelled or failed result ends the chain here, leaving any file already written until
		// onDestroy empties the folder.
		if (resultCode != Activity.RESULT_OK) {
			LogUtils.i("返回失败");
		} else {

			if (REQUEST_IMAGE_CAPTURE == requestCode) {
				LogUtils.i("相机返回");
				// The camera wrote its image to mCameraImageUri, set in doCameraNeedsPermission,
				// so the returned intent is not read.
				cropPicture(mCameraImageUri);
			}

			if (REQUEST_PICK == requestCode) {
				LogUtils.i("照片返回");

				// A gallery pick carries its image as the intent data; without it there is nothing
				// to crop.
				if (data == null) {
					LogUtils.i("data == null");
					return;
				}

				cropPicture(data.getData());
			}

			if (REQUEST_CROP_PICTURE == requestCode) {
				LogUtils.i("剪切返回");

				if (data == null) {
					LogUtils.i("data == null");
				}

				// Action 1 opens the editor on mCropPictureUri, set in cropPicture, where the crop
				// is written; a crop app that honours return-data false may return no intent. It
				// runs only once storage permission is held.
				SceneFragmentPermissionsDispatcher.doPhotoNeedsPermissionWithCheck(this, 1);
			}
		}
	}

	private void editImage() {
		Intent intent = new Intent(mMainActivity, ImagePickActivity.class);
		intent.setAction("action_new_image");
		intent.putExtra("imageUri", mCropPictureUri);
		startActivity(intent);
	}

	/**
	 * 截取返回的图片
	 *
	 * @param imageCaptureUri
	 */
	private void cropPicture(Uri imageCaptureUri) {
		// Hands the image to a system crop activity, whose result comes back under
		// REQUEST_CROP_PICTURE and leads on to the editor.
		Intent intent = new Intent("com.android.camera.action.CROP");

		intent.setType("image/*");

		// The lookup uses the action and image type; no match ends here with a toast.
		List<ResolveInfo> list = mMainActivity.getPackageManager().queryIntentActivities(
				intent, 0);

		int size = list.size();

		LogUtils.i("size== " + size);

		if (size == 0) {
			Toast.makeText(mMainActivity, "找不到图像",
					Toast.LENGTH_SHORT).show();
			return;
		} else {
			intent.setData(imageCaptureUri);

			final Display defaultDisplay = mMainActivity.getWindowManager()
					.getDefaultDisplay();

			// The screen size is only logged and does not affect the crop.
			DisplayMetrics dm = new DisplayMetrics();

			defaultDisplay.getMetrics(dm);

			int width = dm.widthPixels;

			int height = dm.heightPixels;

			LogUtils.i("width = " + width);
			LogUtils.i("height= " + height);

			// Asks for a square 500 by 500 JPEG written to a file rather than returned inside the
			// result intent.
			intent.putExtra("outputX", 500);
			intent.putExtra("outputY", 500);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("scale", true);
			intent.putExtra("crop", "true");
			intent.putExtra("return-data", false);
			intent.putExtra("scaleUpIfNeeded", true); // 去黑边
			// Each crop gets a fresh timestamped name under RESULTPATH, kept in mCropPictureUri so
			// editImage can open it after the crop returns.
			mCropPictureUri = Uri.fromFile(new File(Constants.RESULTPATH + "/elights_"
					+ System.currentTimeMillis() + ".jpg"));
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mCropPictureUri);
			intent.putExtra("outputFormat",
					Bitmap.CompressFormat.JPEG.toString());

			// Only a single matching crop app is launched, by explicit component; two or more give
			// a failure toast and no crop.
			if (size == 1) {
				Intent i = new Intent(intent);
				ResolveInfo res = list.get(0);
				i.setComponent(new ComponentName(res.activityInfo.packageName,
						res.activityInfo.name));
				startActivityForResult(i, REQUEST_CROP_PICTURE);
			} else {
				Toast.makeText(mMainActivity, "调取图像失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@NeedsPermission({Manifest.permission.WRITE_EXTERNAL_STORAGE})
	void doPhotoNeedsPermission (int action) {
		// Runs only with storage permission held; action 0 picks from the gallery, 1 opens the
		// editor on the crop, 2 empties the image folder.
		switch (action) {
			case 0:// 打开相册
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				startActivityForResult(intent, REQUEST_PICK);
				break;

			case 1:// 来自裁剪
				// 跳入到自定义界面
				editImage();
				break;

			case 2:// 刷新删除所有图片文件夹的图片
				// Removes every file in RESULTPATH, both camera shots and crops.
				File file = new File(Constants.RESULTPATH);
				if (file.exists()) {
					File[] files = file.listFiles();
					for (int i = 0; i < files.length; i++) {
						files[i].delete();
					}
					// Camera shots on API 24 and later also left a media-store row each.
					mMainActivity.getApplication().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							MediaStore.Images.Media.DATA + " LIKE ?", new String[]{Constants.RESULTPATH + "/%"});
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// requestPermissions is called on this fragment, so its result arrives here and must be
		// passed on for the dispatcher to act on it.
		SceneFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	@OnShowRationale({Manifest.permission.WRITE_EXTERNAL_STORAGE})
	void doPhotoOnShowRationale (final PermissionRequest request) {
		// No rationale is shown; the system request is made straight away.
		request.proceed();
	}

	@OnPermissionDenied({Manifest.permission.WRITE_EXTERNAL_STORAGE})
	void doPhotoOnPermissionDenied () {
		// Denial and never-ask-again both show the same tip.
		photoPermissionTip();
	}

	@OnNeverAskAgain({Manifest.permission.WRITE_EXTERNAL_STORAGE})
	void doPhotoOnNeverAskAgain () {

		photoPermissionTip();
	}

	/**
	 * 拍照，照片保存到临时文件
	 *
	 */
	@NeedsPermission({Manifest.permission.CAMERA})
	void doCameraNeedsPermission () {
		// The camera app writes the full image to the URI given as EXTRA_OUTPUT, which
		// onActivityResult then crops.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File tempFile = new File(Constants.RESULTPATH + "/elights_"
				+ System.currentTimeMillis() + ".jpg");
		mCameraImageUri = Uri.fromFile(tempFile);
		// From API 24 a file: URI handed to another app is refused for apps targeting that level,
		// so a MediaStore row pointing at the same file supplies a content: URI instead.
		if (Build.VERSION.SDK_INT >= 24) {
			ContentValues contentValues = new ContentValues(1);
			contentValues.put(MediaStore.Images.Media.DATA, tempFile.getAbsolutePath());

			mCameraImageUri = mMainActivity.getApplication().getContentResolver()
					.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraImageUri);
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraImageUri);
		startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
	}

	@OnShowRationale({Manifest.permission.CAMERA})
	void doCameraOnShowRationale (final PermissionRequest request) {
		request.proceed();
	}

	@OnPermissionDenied({Manifest.permission.CAMERA})
	void doCameraOnPermissionDenied () {
		// Denial and never-ask-again both show the camera tip.
		cameraPermissionTip();
	}

	@OnNeverAskAgain({Manifest.permission.CAMERA})
	void doCameraOnNeverAskAgain () {

		cameraPermissionTip();

	}
	private void cameraPermissionTip() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.camera_permission_tip);
		builder.setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	private void photoPermissionTip() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.photo_permission_tip);
		builder.setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	private SceneActionDialogFragment.OnSceneActionListener onSceneActionListener = new SceneActionDialogFragment.OnSceneActionListener() {
		@Override
		public void onEdit(int position) {
			Intent intent = new Intent(mMainActivity, ImagePickActivity.class);
			intent.setAction("action_edit_image");

			// Passes the database id of the scene at that position, unboxed to long, for
			// ImagePickActivity to load.
			intent.putExtra("sceneId", mScenes.get(position).getId().longValue());
			startActivity(intent);
		}

		@Override
		public void onCancel(int position) {

		}

		@Override
		public void onRename(int position) {
			SceneNameDialogFragment sceneNameDialogFragment = new SceneNameDialogFragment();
			// The dialog gets the position and current name and returns the position to
			// onConfirmListener.
			sceneNameDialogFragment.setSceneName(position, mScenes.get(position).getImageName());
			sceneNameDialogFragment.setOnConfirmListener(onConfirmListener);
			sceneNameDialogFragment.show(getFragmentManager(), SceneNameDialogFragment.TAG);
		}

		@Override
		public void onDel(int position) {
			Scene scene = mScenes.get(position);
			// mScenes is not edited here; a successful delete reloads the whole list from the
			// database.
			if (mSceneManager.deleteObject(scene)) {
				// 删除成功
				// 更新数据
				new Thread(mImageALLRunnable).start();
			}
		}
	};

	private SceneNameDialogFragment.OnConfirmListener onConfirmListener = new SceneNameDialogFragment.OnConfirmListener() {
		@Override
		public void onConfirm(int pos, String sceneName) {
			Scene scene = mScenes.get(pos);
			// The name is changed on the shown object before saving; the reload then replaces it
			// with the stored rows.
			scene.setImageName(sceneName);
			if (mSceneManager.updateObject(scene)) {
				new Thread(mImageALLRunnable).start();
			}
		}
	};

	/**
	 * Built without a Looper, so messages run on the looper of the thread that constructs the
	 * fragment; the reload relies on this to update the adapter.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			@SuppressWarnings("unchecked")
			List<Scene> scenes = (List<Scene>) msg.obj;
			mScenes.clear();
			mScenes.addAll(scenes);
			// The add-cell sentinel is appended after every load, so an empty table still shows
			// one cell that opens the add dialog.
			Scene scene = new Scene();
			scene.setIsLast(true);
			mScenes.add(scene);
			mAapter.notifyDataSetChanged();
		}
	};

	private Runnable mImageALLRunnable = new Runnable() {
		@Override
		public void run() {
			List<Scene> list = mSceneManager.queryAll(Scene.class);

			// A null result sends nothing and leaves the shown list as it was.
			if (list != null) {
				Message msg = new Message();
				msg.obj = list;
				mHandler.sendMessage(msg);
			}
		}
	};

	private BroadcastReceiver mAddOrUpdataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent != null && intent.getAction().equals("action_com.ralvavio.easylight.fragment.SceneFragment_addorupdata")) {
				new Thread(mImageALLRunnable).start();
			}
		}
	};

	@Override
	public void onDestroy() {
		LogUtils.i("onDestroy");

		if (mAddOrUpdataReceiver != null) {
			// Stops reloads once the fragment is destroyed; the folder cleanup below still goes
			// through the storage permission check.
			mBroadcastManager.unregisterReceiver(mAddOrUpdataReceiver);
		}
		// 删除图片文件夹里的所有图片
		SceneFragmentPermissionsDispatcher.doPhotoNeedsPermissionWithCheck(this, 2);

		super.onDestroy();
	}
}
