// Stand-in for androidx.core's WindowCompat, which no reachable registry serves: hands on to
// the platform's Window.
package androidx.core.view

import android.view.Window

object WindowCompat {
    fun setDecorFitsSystemWindows(window: Window, decorFitsSystemWindows: Boolean) =
        window.setDecorFitsSystemWindows(decorFitsSystemWindows)
}
