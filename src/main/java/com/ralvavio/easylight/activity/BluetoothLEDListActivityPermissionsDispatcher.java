/*
 * Routes the coarse-location permission for BluetoothLEDListActivity through
 * PermissionsDispatcher. doNeedsPermissionWithCheck does one of three things: it runs
 * doNeedsPermission at once, hands a PermissionRequest to doOnShowRationale, or asks the system.
 * The activity must pass its permission result to onRequestPermissionsResult, which then calls
 * doNeedsPermission, doOnNeverAskAgain or doOnPermissionDenied. The rationale request holds only a
 * weak reference, so it sends no callback once the activity has been collected.
 */
package com.ralvavio.easylight.activity;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class BluetoothLEDListActivityPermissionsDispatcher {
    /**
     * Request code 0 ties the system request to the matching case in onRequestPermissionsResult.
     */
    private static final int REQUEST_DONEEDSPERMISSION = 0;

    private static final String[] PERMISSION_DONEEDSPERMISSION = new String[]{"android.permission.ACCESS_COARSE_LOCATION"};

    private BluetoothLEDListActivityPermissionsDispatcher() {
    }

    /**
     * If the permission is already held, the work runs now; if a rationale is due, the activity
     * explains first; otherwise the system dialog is shown.
     */
    static void doNeedsPermissionWithCheck(BluetoothLEDListActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_DONEEDSPERMISSION)) {
            target.doNeedsPermission();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_DONEEDSPERMISSION)) {
            target.doOnShowRationale(new BluetoothLEDListActivityPermissionsDispatcher.DoNeedsPermissionPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_DONEEDSPERMISSION, REQUEST_DONEEDSPERMISSION);
        }

    }

    /**
     * Results with any other request code are ignored.
     */
    static void onRequestPermissionsResult(BluetoothLEDListActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_DONEEDSPERMISSION:
                // If the permission was granted, the work runs. If it was refused and no rationale
                // should be shown any more, that counts as never asking again. Otherwise it is a
                // plain denial.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.doNeedsPermission();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_DONEEDSPERMISSION)) {
                    target.doOnNeverAskAgain();
                } else {
                    target.doOnPermissionDenied();
                }
                break;
        }
    }

    /**
     * Given to doOnShowRationale, so that after explaining, the activity can continue with proceed
     * or give up with cancel.
     */
    private final static class DoNeedsPermissionPermissionRequest implements PermissionRequest {
        /**
         * The weak reference keeps a held request from keeping a finished activity alive; once it
         * is cleared, both methods do nothing.
         */
        private final WeakReference<BluetoothLEDListActivity> weakTarget;

        private DoNeedsPermissionPermissionRequest(BluetoothLEDListActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            BluetoothLEDListActivity target = this.weakTarget.get();
            if (target != null) {
                // The request code must be REQUEST_DONEEDSPERMISSION, or the result never
                // reaches the switch in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(target, BluetoothLEDListActivityPermissionsDispatcher.PERMISSION_DONEEDSPERMISSION, REQUEST_DONEEDSPERMISSION);
            }

        }

        @Override
        public void cancel() {
            // Cancelling the rationale is reported the same way as refusing the system dialog.
            BluetoothLEDListActivity target = this.weakTarget.get();
            if (target != null) {
                target.doOnPermissionDenied();
            }

        }
    }
}
