/*
 * Runs the fragment's camera and storage actions only once the matching permission is held, and
 * asks the system for it otherwise. Each entry point checks the permission and calls the
 * fragment's annotated method at once if it is granted; if not, it either passes a request object
 * to the fragment's rationale handler or calls requestPermissions directly. The fragment forwards
 * its onRequestPermissionsResult here, where request code 4 or 5 picks storage or camera and the
 * outcome leads to the action, the never-ask-again handler or the denied handler. A storage action
 * number waits in a static field between the request and its result.
 */
package com.ralvavio.easylight.fragment;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final  class SceneFragmentPermissionsDispatcher {

	/**
	 * Codes 4 and 5 are how onRequestPermissionsResult tells the two permissions apart.
	 */
	private static final int REQUEST_DOPHOTONEEDSPERMISSION = 4;

	/**
	 * Holds the one pending storage request with its action number; a second call before the
	 * result replaces it, so only the latest action runs, and the field is cleared once the result
	 * is handled.
	 */
	private static GrantableRequest PENDING_DOPHOTONEEDSPERMISSION;
	private static final String[] PERMISSION_DOPHOTONEEDSPERMISSION = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

	private static final int REQUEST_DOCAMERANEEDSPERMISSION = 5;

	private static final String[] PERMISSION_DOCAMERANEEDSPERMISSION = new String[] {"android.permission.CAMERA"};

	private SceneFragmentPermissionsDispatcher() {
	}

	static void doPhotoNeedsPermissionWithCheck(SceneFragment target, int action) {
		if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_DOPHOTONEEDSPERMISSION)) {
			target.doPhotoNeedsPermission(action);
		} else {
			PENDING_DOPHOTONEEDSPERMISSION = new DoPhotoNeedsPermissionPermissionRequest(target, action);
			// When a rationale applies, the request object goes to the fragment, which decides
			// whether to proceed or cancel.
			if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_DOPHOTONEEDSPERMISSION)) {
				target.doPhotoOnShowRationale(PENDING_DOPHOTONEEDSPERMISSION);
			} else {
				target.requestPermissions(PERMISSION_DOPHOTONEEDSPERMISSION, REQUEST_DOPHOTONEEDSPERMISSION);
			}
		}
	}

	static void doCameraNeedsPermissionWithCheck(SceneFragment target) {
		if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_DOCAMERANEEDSPERMISSION)) {
			target.doCameraNeedsPermission();
		} else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_DOCAMERANEEDSPERMISSION)) {
			target.doCameraOnShowRationale(new DoCameraNeedsPermissionPermissionRequest(target));
		} else {
			target.requestPermissions(PERMISSION_DOCAMERANEEDSPERMISSION, REQUEST_DOCAMERANEEDSPERMISSION);
		}
	}

	static void onRequestPermissionsResult(SceneFragment target, int requestCode, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_DOPHOTONEEDSPERMISSION:
				// A refusal where no rationale should be shown is treated as never ask again.
				if (PermissionUtils.verifyPermissions(grantResults)) {
					if (PENDING_DOPHOTONEEDSPERMISSION != null) {
						PENDING_DOPHOTONEEDSPERMISSION.grant();
					}
				} else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_DOPHOTONEEDSPERMISSION)) {
					target.doPhotoOnNeverAskAgain();
				} else {
					target.doPhotoOnPermissionDenied();
				}
				PENDING_DOPHOTONEEDSPERMISSION = null;
				break;
			case REQUEST_DOCAMERANEEDSPERMISSION:
				if (PermissionUtils.verifyPermissions(grantResults)) {
					// The camera action takes no arguments, so nothing is stored and the method is
					// called directly on grant.
					target.doCameraNeedsPermission();
				} else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_DOCAMERANEEDSPERMISSION)) {
					target.doCameraOnNeverAskAgain();
				} else {
					target.doCameraOnPermissionDenied();
				}
				break;
			default:
				break;
		}
	}

	private static final class DoPhotoNeedsPermissionPermissionRequest implements GrantableRequest {

		/**
		 * The weak reference lets the fragment be collected while a request is outstanding; each
		 * callback then does nothing.
		 */
		private final WeakReference<SceneFragment> weakTarget;
		private final int action;

		private DoPhotoNeedsPermissionPermissionRequest(SceneFragment target, int action) {
			weakTarget = new WeakReference<>(target);
			this.action = action;
		}

		@Override
		public void proceed() {
			SceneFragment target = weakTarget.get();
			if (target == null) return;
			target.requestPermissions(PERMISSION_DOPHOTONEEDSPERMISSION, REQUEST_DOPHOTONEEDSPERMISSION);
		}

		@Override
		public void cancel() {
			SceneFragment target = weakTarget.get();
			if (target == null) return;
			target.doPhotoOnPermissionDenied();
		}

		@Override
		public void grant() {
			SceneFragment target = weakTarget.get();
			if (target == null) return;
			// Replays the action number captured when permission was asked for, for example 1 to
			// open the editor after a crop.
			target.doPhotoNeedsPermission(action);
		}
	}

	private static final class DoCameraNeedsPermissionPermissionRequest implements PermissionRequest {

		private final WeakReference<SceneFragment> weakTarget;

		private DoCameraNeedsPermissionPermissionRequest(SceneFragment target) {
			weakTarget = new WeakReference<SceneFragment>(target);
		}

		@Override
		public void proceed() {
			SceneFragment target = weakTarget.get();
			if (target == null) return;
			// Repeats the system request under code 5, so the result returns through the camera
			// branch.
			target.requestPermissions(PERMISSION_DOCAMERANEEDSPERMISSION, REQUEST_DOCAMERANEEDSPERMISSION);
		}

		@Override
		public void cancel() {
			SceneFragment target = weakTarget.get();
			if (target == null) return;
			target.doCameraOnPermissionDenied();
		}
	}
}
