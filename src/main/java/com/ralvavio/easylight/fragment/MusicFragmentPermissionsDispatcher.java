/*
 * Routes the fragment's READ_EXTERNAL_STORAGE request. When the permission is held it calls
 * doReadOnNeedsPermission directly; otherwise it goes through the rationale hook or asks the
 * system, then maps the result back to the granted, denied or never-ask handler. Request code 3
 * ties the request to its result.
 */
package com.ralvavio.easylight.fragment;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class MusicFragmentPermissionsDispatcher {
  private static final int REQUEST_DOREADONNEEDSPERMISSION = 3;

  private static final String[] PERMISSION_DOREADONNEEDSPERMISSION = new String[] {"android.permission.READ_EXTERNAL_STORAGE"};

  private MusicFragmentPermissionsDispatcher() {
  }

  static void doReadOnNeedsPermissionWithCheck(MusicFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_DOREADONNEEDSPERMISSION)) {
      target.doReadOnNeedsPermission();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_DOREADONNEEDSPERMISSION)) {
        target.doReadOnShowRationale(new DoReadOnNeedsPermissionPermissionRequest(target));
      } else {
        target.requestPermissions(PERMISSION_DOREADONNEEDSPERMISSION, REQUEST_DOREADONNEEDSPERMISSION);
      }
    }
  }

  static void onRequestPermissionsResult(MusicFragment target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_DOREADONNEEDSPERMISSION:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.doReadOnNeedsPermission();
        } else {
          // A denial after which the system offers no rationale is treated as never ask again.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_DOREADONNEEDSPERMISSION)) {
            target.doReadOnNeverAskAgain();
          } else {
            target.doReadOnPermissionDenied();
          }
        }
        break;
      default:
        break;
    }
  }

  private static final class DoReadOnNeedsPermissionPermissionRequest implements PermissionRequest {
    /**
     * Held weakly, so a pending request does not keep the fragment alive; proceed and cancel do
     * nothing once it is collected.
     */
    private final WeakReference<MusicFragment> weakTarget;

    private DoReadOnNeedsPermissionPermissionRequest(MusicFragment target) {
      this.weakTarget = new WeakReference<MusicFragment>(target);
    }

    @Override
    public void proceed() {
      MusicFragment target = weakTarget.get();
      if (target == null) return;
      target.requestPermissions(PERMISSION_DOREADONNEEDSPERMISSION, REQUEST_DOREADONNEEDSPERMISSION);
    }

    @Override
    public void cancel() {
      MusicFragment target = weakTarget.get();
      if (target == null) return;
      target.doReadOnPermissionDenied();
    }
  }
}
