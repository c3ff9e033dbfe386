// Stand-in for PermissionsDispatcher's @RuntimePermissions (library not served for the support
// library). The *PermissionsDispatcher classes are written by hand in the tree; no processor reads this.
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an activity or fragment whose methods are gated by runtime permissions.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface RuntimePermissions {
}
