// Plain stand-in for the native game library under Robolectric: takes the activity's five
// native calls and keeps them in order, across threads, so a run can read what the game was
// handed. The real library runs the recompiled game; it is not rebuilt here.
package fr.fenlatra.nativegame

import fr.fenlatra.dq9recomp.Dq9Activity
import java.util.concurrent.LinkedBlockingQueue
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity

@Implements(Dq9Activity::class)
class ShadowDq9Activity : ShadowActivity() {
    @Implementation
    fun nativeDocumentPicked(code: Int, fd: Int, name: String?) {
        calls.add(listOf("nativeDocumentPicked", code, fd, name))
    }

    @Implementation
    fun nativePadAxes(lx: Float, ly: Float, rx: Float, ry: Float, hatX: Float, hatY: Float, trigL: Float, trigR: Float) {
        calls.add(listOf("nativePadAxes", lx, ly, rx, ry, hatX, hatY, trigL, trigR))
    }

    @Implementation
    fun nativeTextEntered(code: Int, text: String?) {
        calls.add(listOf("nativeTextEntered", code, text))
    }

    @Implementation
    fun nativeHttpDone(code: Int, body: ByteArray?, error: String?) {
        calls.add(listOf("nativeHttpDone", code, body, error))
    }

    @Implementation
    fun nativeUpdateHanded(code: Int, error: String?) {
        calls.add(listOf("nativeUpdateHanded", code, error))
    }

    companion object {
        /** What the game was handed, oldest first: the call's name, then its arguments. */
        @JvmField
        val calls = LinkedBlockingQueue<List<Any?>>()
    }
}
