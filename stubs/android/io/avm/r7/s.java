// Plain stand-in for the LORVOLIN update banner service, which is not to be had here: it checks
// nothing and lets the start go on.
package io.avm.r7;

import android.app.Activity;

public final class s {
    public static void g(Activity activity) {
    }
}
