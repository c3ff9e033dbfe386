// Stand-in for PermissionsDispatcher's @NeedsPermission (library not served for the support library).
// The *PermissionsDispatcher classes are written by hand in the tree; no processor reads this.
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the method to run once the permissions in value are held.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface NeedsPermission {
    String[] value();
}
