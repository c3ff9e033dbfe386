/*
 * Runs CameraFragment's camera permission flow. If the permission is already held, it calls
 * doNeedsPermission directly. Otherwise it either hands a request object to doOnShowRationale or
 * asks the system straight away. The fragment must forward onRequestPermissionsResult here, where
 * the result for request code 1 is mapped to the granted, denied or never-ask-again callback.
 */
package com.ralvavio.easylight.fragment;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class CameraFragmentPermissionsDispatcher {
    /**
     * Results arriving with any other request code fall into the default branch and are ignored.
     */
    private static final int REQUEST_DONEEDSPERMISSION = 1;

    private static final String[] PERMISSION_DONEEDSPERMISSION = new String[]{
            "android.permission.CAMERA"};

    private CameraFragmentPermissionsDispatcher() {
    }

    static void doNeedsPermissionWithCheck(CameraFragment target) {
        if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_DONEEDSPERMISSION)) {
            target.doNeedsPermission();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_DONEEDSPERMISSION)) {
                target.doOnShowRationale(new DoNeedsPermissionPermissionRequest(target));
            } else {
                target.requestPermissions(PERMISSION_DONEEDSPERMISSION, REQUEST_DONEEDSPERMISSION);
            }
        }
    }

    static void onRequestPermissionsResult(CameraFragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_DONEEDSPERMISSION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.doNeedsPermission();
                } else {
                    // After a denial, a false rationale flag means further prompts are blocked, so
                    // never-ask-again is reported; true means a plain denial.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_DONEEDSPERMISSION)) {
                        target.doOnNeverAskAgain();
                    } else {
                        target.doOnPermissionDenied();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keeps only a weak reference, so a pending request does not hold the fragment alive. If the
     * fragment has been collected, proceed and cancel do nothing.
     */
    private static final class DoNeedsPermissionPermissionRequest implements PermissionRequest {
        private final WeakReference<CameraFragment> weakTarget;

        private DoNeedsPermissionPermissionRequest(CameraFragment target) {
            this.weakTarget = new WeakReference<CameraFragment>(target);
        }

        @Override
        public void proceed() {
            CameraFragment target = weakTarget.get();
            if (target == null) return;
            // Uses the same request code, so the answer comes back through
            // onRequestPermissionsResult.
            target.requestPermissions(PERMISSION_DONEEDSPERMISSION, REQUEST_DONEEDSPERMISSION);
        }

        @Override
        public void cancel() {
            CameraFragment target = weakTarget.get();
            if (target == null) return;
            target.doOnPermissionDenied();
        }
    }
}
