// Stand-in for PermissionsDispatcher's GrantableRequest (library not served for the support library).
package permissions.dispatcher;

/**
 * A request that keeps its call's arguments, so grant can run the action once the permission is held.
 */
public interface GrantableRequest extends PermissionRequest {
    void grant();
}
