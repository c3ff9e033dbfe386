/*
 * Routes the fragment's RECORD_AUDIO check to its annotated callbacks. doNeedsPermissionWithCheck
 * runs doNeedsPermission when the permission is held, otherwise either hands a PermissionRequest
 * to doOnShowRationale or asks the system directly. onRequestPermissionsResult then maps the
 * answer for request code 2 to doNeedsPermission, doOnNeverAskAgain or doOnPermissionDenied.
 */
package com.ralvavio.easylight.fragment;

import android.Manifest;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class MicFragmentPermissionsDispatcher {

    /**
     * Only results carrying this code are handled in onRequestPermissionsResult.
     */
    private static final int REQUEST_DONEEDSPERMISSION = 2;

    private static final String[] PERMISSION_DONEEDSPERMISSION = new String[]{Manifest.permission.RECORD_AUDIO};

    private MicFragmentPermissionsDispatcher() {
    }

    static void doNeedsPermissionWithCheck(MicFragment target) {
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

    static void onRequestPermissionsResult(MicFragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_DONEEDSPERMISSION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.doNeedsPermission();
                } else {
                    // After a denial Android reports no rationale when the user chose never to be
                    // asked again, which is how the two denial paths are told apart.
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

    private static final class DoNeedsPermissionPermissionRequest implements PermissionRequest {

        /**
         * Held weakly so a pending request does not keep the fragment alive; once it is collected,
         * proceed and cancel do nothing.
         */
        private final WeakReference<MicFragment> weakTarget;

        private DoNeedsPermissionPermissionRequest(MicFragment target) {
            this.weakTarget = new WeakReference<MicFragment>(target);
        }

        @Override
        public void proceed() {
            MicFragment target = weakTarget.get();
            if (target == null) return;
            // Uses the same code so the answer comes back through onRequestPermissionsResult.
            target.requestPermissions(PERMISSION_DONEEDSPERMISSION, REQUEST_DONEEDSPERMISSION);
        }

        @Override
        public void cancel() {
            MicFragment target = weakTarget.get();
            if (target == null) return;
            target.doOnPermissionDenied();
        }
    }
}
