// Stand-in for PermissionsDispatcher's PermissionRequest (library not served for the support library).
package permissions.dispatcher;

/**
 * Handed to a rationale method: proceed asks the system for the permission, cancel gives up.
 */
public interface PermissionRequest {
    void proceed();

    void cancel();
}
