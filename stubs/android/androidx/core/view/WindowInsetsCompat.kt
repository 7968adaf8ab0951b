// Stand-in for androidx.core's WindowInsetsCompat, which no reachable registry serves: only
// Type, handed on to the platform's WindowInsets.Type.
package androidx.core.view

import android.view.WindowInsets

class WindowInsetsCompat private constructor() {
    object Type {
        fun systemBars() = WindowInsets.Type.systemBars()
    }
}
