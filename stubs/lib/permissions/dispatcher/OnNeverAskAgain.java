// Stand-in for PermissionsDispatcher's @OnNeverAskAgain (library not served for the support library).
// The *PermissionsDispatcher classes are written by hand in the tree; no processor reads this.
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the method to run when the permissions in value are denied for good.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface OnNeverAskAgain {
    String[] value();
}
