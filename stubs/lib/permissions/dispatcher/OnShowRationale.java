// Stand-in for PermissionsDispatcher's @OnShowRationale (library not served for the support library).
// The *PermissionsDispatcher classes are written by hand in the tree; no processor reads this.
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the method that explains why the permissions in value are needed.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface OnShowRationale {
    String[] value();
}
