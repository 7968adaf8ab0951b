/*
 * Robolectric tests that start Dq9Activity from its launch intent and drive each service it offers
 * the game: window setup, document picking, text entry, HTTP fetches, update hand-off, joystick
 * input and the start-up update check. ShadowDq9Activity replaces the native methods, so every
 * answer the activity sends to the game lands in the shared calls queue as a name followed by its
 * arguments. That queue is cleared before each test, and answers are read with a 5 s poll because
 * some of them arrive from other threads. Tests that expect silence check that the queue is empty.
 */
package fr.fenlatra.dq9recomp

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.InputDevice
import android.view.MotionEvent
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import com.sun.net.httpserver.HttpServer
import fr.fenlatra.nativegame.ShadowDq9Activity.Companion.calls
import io.avm.r7.s
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowParcelFileDescriptor

/** Detaches as the device does, which Robolectric can't: hands the open file's number over and keeps it open. */
@Implements(ParcelFileDescriptor::class)
class ShadowDetachedFd : ShadowParcelFileDescriptor() {
    /**
     * Returns the descriptor number without closing it and records this shadow in detached, so the
     * number stays usable after the activity has handed it on.
     */
    @Implementation
    fun detachFd() = fd.also { detached.add(this) }

    companion object {
        /**
         * Only grows and is never cleared, so it holds every detached shadow for the rest of the
         * run.
         */
        val detached = mutableListOf<ShadowDetachedFd>()
    }
}

/** Each job of the shell, as the game calls it, with the native game stand-in hearing the answers. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDetachedFd::class])
class Dq9ActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * The queue is static and shared across tests, so answers left over from one test would be
     * read by the next one without this.
     */
    @Before
    fun clear() = calls.clear()

    /**
     * Goes through the package manager's launch intent, so the activity must be the manifest's
     * launcher entry. setup() runs create, start and resume.
     */
    private fun start(): Dq9Activity {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        return Robolectric.buildActivity(Dq9Activity::class.java, launch).setup().get()
    }

    /** Checks the game's next answer, which must come within 5 s. */
    private fun heard(vararg expected: Any?) = assertEquals(expected.toList(), calls.poll(5, SECONDS))

    @Test
    fun startsFromTheLauncher() {
        // Plants a stale downloaded APK under cache/maj. Starting the activity must remove the
        // whole folder.
        val leftover = File(context.cacheDir, "maj/dq9recomp.apk").apply { parentFile!!.mkdirs(); writeText("ancien") }
        val window = start().window
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertFalse(window.decorFitsSystemWindows())
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, window.insetsController!!.systemBarsBehavior)
        // Deletion need not finish before start returns, so this waits up to 5 s (50 × 100 ms)
        // before the assertion.
        for (i in 1..50) if (leftover.parentFile!!.exists()) Thread.sleep(100)
        assertFalse(leftover.parentFile!!.exists())
    }

    @Test
    fun hidesTheBarsAgainWhenFocusComesBack() {
        val activity = start()
        val controller = activity.window.insetsController!!
        // Each round first resets the behaviour to default. Losing focus must leave it at default,
        // and gaining focus must set swipe-to-show again.
        for (focus in listOf(false, true)) {
            controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_DEFAULT
            activity.onWindowFocusChanged(focus)
            assertEquals(focus, controller.systemBarsBehavior == WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE)
        }
    }

    /**
     * Test provider serving files from the cache folder by the URI's last segment, with one fixed
     * display name for any query.
     */
    class Documents : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("Sauvegarde 1")) }
        override fun openFile(uri: Uri, mode: String) =
            ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun handsThePickedDocumentToTheGame() {
        val activity = start()
        File(activity.cacheDir, "partie.sav").writeText("octets")
        Robolectric.setupContentProvider(Documents::class.java, "documents")
        activity.pickDocument(3)
        val picker = shadowOf(activity).nextStartedActivityForResult
        // The request code is 16384 plus the game's code: 16384 + 3 = 16387.
        assertEquals(16387, picker.requestCode)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        assertEquals(setOf(Intent.CATEGORY_OPENABLE), picker.intent.categories)
        assertEquals("*/*", picker.intent.type)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://documents/partie.sav")))
        // Destructures the recorded call: name, game code, descriptor number and display name.
        val (_, code, fd, name) = calls.poll(5, SECONDS)
        assertEquals(listOf(3, "Sauvegarde 1"), listOf(code, name))
        // Reading through /proc/self/fd proves the number refers to an open descriptor of the
        // picked file, which depends on ShadowDetachedFd leaving it open.
        assertEquals("octets", File("/proc/self/fd/$fd").readText())
    }

    @Test
    fun namesAFileWithoutProviderByItsLastSegmentAndAnswersFailuresWithNoDocument() {
        val activity = start()
        val shadow = shadowOf(activity)
        val file = File(activity.cacheDir, "autre.sav").apply { writeText("x") }
        // A file: URI has no provider to query, so the name comes from the path's last segment.
        // Request code 16388 maps back to game code 4.
        shadow.callOnActivityResult(16384 + 4, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertEquals("autre.sav", calls.poll(5, SECONDS)[3])
        // A cancel, a result without data and a missing file. With request codes 16384 + 0, 1 and
        // 2, each is answered with descriptor -1 and a null name.
        val failures = listOf(Activity.RESULT_CANCELED to Uri.fromFile(file), Activity.RESULT_OK to null, Activity.RESULT_OK to Uri.fromFile(File("absent")))
        for ((code, result) in failures.withIndex()) {
            shadow.callOnActivityResult(16384 + code, result.first, Intent().setData(result.second))
            heard("nativeDocumentPicked", code, -1, null)
        }
        // Makes startActivity fail when nothing resolves the intent. pickDocument must then answer
        // the game at once with -1 and null rather than throw.
        shadowOf(context).checkActivities(true)
        activity.pickDocument(8)
        heard("nativeDocumentPicked", 8, -1, null)
        // 16383 is below the 16384 base, so the result is not the game's and must bring no answer.
        shadow.callOnActivityResult(16383, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertTrue(calls.isEmpty())
    }

    private fun askText(activity: Dq9Activity): Pair<AlertDialog, EditText> {
        // Game code 2, title "Nom", initial text "Camille" and a limit of 6 characters.
        activity.askText(2, "Nom", "Camille", 6)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog's view is a FrameLayout whose first child is the text field.
        return dialog to ((shadowOf(dialog).view as FrameLayout).getChildAt(0) as EditText)
    }

    @Test
    fun asksTheGameForText() {
        val (dialog, field) = askText(start())
        assertEquals("Nom", shadowOf(dialog).title)
        assertEquals("Camille", field.text.toString())
        assertEquals(1, field.maxLines)
        field.setText("Dominique")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // The 6-character limit cuts "Dominique" to "Domini". Idling the main looper beforehand
        // runs the posted dialog callbacks.
        heard("nativeTextEntered", 2, "Domini")
        assertTrue(calls.isEmpty())
    }

    @Test
    fun answersTextEntryOnceWhateverEndsIt() {
        val activity = start()
        // Each ending returns the text the game should get.
        val endings = listOf<(AlertDialog, EditText) -> String?>(
            { _, field -> field.onEditorAction(EditorInfo.IME_ACTION_DONE); "Camille" },
            { dialog, _ -> dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); null },
            { dialog, _ -> dialog.onBackPressed(); null },
            { dialog, _ -> dialog.dismiss(); null },
        )
        // Reuses one activity, so each ending must leave no second answer behind, whether from the
        // button, cancel or dismiss listeners firing together.
        for (end in endings) {
            val (dialog, field) = askText(activity)
            val text = end(dialog, field)
            ShadowLooper.idleMainLooper()
            heard("nativeTextEntered", 2, text)
            assertFalse(dialog.isShowing)
            assertTrue(calls.isEmpty())
        }
    }

    @Test
    fun getsOverHttp() {
        // Port 0 lets the system pick a free port. The handler answers with the status named by
        // the path, so "/404" gives status 404 and body "version 404".
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val status = exchange.requestURI.path.drop(1).toInt()
            val body = "version $status".toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val activity = start()
            val base = "http://127.0.0.1:${server.address.port}/"
            activity.httpGet(1, base + 200)
            val (_, code, body, error) = calls.poll(5, SECONDS)
            assertEquals(listOf(1, "version 200", null), listOf(code, (body as ByteArray).decodeToString(), error))
            // Status-specific messages the game must receive for 404 and 403, and the generic form
            // used for any other status such as 500.
            val failures = mapOf(404 to "aucune version publiée", 403 to "GitHub limite les requêtes : réessayez dans une heure", 500 to "réponse HTTP 500")
            for ((status, message) in failures) {
                activity.httpGet(status, base + status)
                heard("nativeHttpDone", status, null, message)
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun answersHttpFailuresWithAMessage() {
        val activity = start()
        // Opens and closes a socket only to learn a loopback port where nothing listens, so the
        // request fails to connect and must yield some error text.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        activity.httpGet(2, "http://127.0.0.1:$closed/")
        val (_, code, body, error) = calls.poll(5, SECONDS)
        assertEquals(listOf(2, null), listOf(code, body))
        assertTrue(error is String)
        // This latest-release URL is answered without any network request, using the banner
        // message instead.
        activity.httpGet(3, "https://api.github.com/repos/example-user/dq9Recomp-releases/releases/latest")
        heard("nativeHttpDone", 3, null, "Use the LORVOLIN update banner for APK updates.")
    }

    @Test
    fun pointsUpdatesToTheBanner() {
        val activity = start()
        activity.installUpdate(4, "https://example.invalid/dq9recomp.apk")
        heard("nativeUpdateHanded", 4, "Use the LORVOLIN update banner for APK updates.")
        // The update request opens no installer or browser. It only returns the message.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    /** A joystick move on a pad whose axes, Z among them or not, each declare a flat of 0.1. */
    private fun move(activity: Dq9Activity, withZ: Boolean, vararg values: Pair<Int, Float>): Boolean {
        // Z and RZ values stay in the event even when withZ is false. Only the device stops
        // declaring their ranges, which is what the activity must check.
        val axes = values.map { it.first }.filter { withZ || it != MotionEvent.AXIS_Z && it != MotionEvent.AXIS_RZ }
        val pad = InputDevice.Builder().setSources(InputDevice.SOURCE_JOYSTICK)
            .apply { axes.forEach { addMotionRange(it, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0.1f, 0f, 0f) } }.build()
        // With a flat of 0.1, X at 0.05 lies inside the dead zone and should reach the game as 0.
        val coords = MotionEvent.PointerCoords().apply { values.forEach { setAxisValue(it.first, it.second) } }
        val event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(MotionEvent.PointerProperties()), arrayOf(coords), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0)
        shadowOf(event).setDevice(pad)
        return activity.dispatchGenericMotionEvent(event)
    }

    /**
     * Left and right trigger each come with a second axis (brake and gas), so the tests can check
     * which value the game gets.
     */
    private val stickValues = arrayOf(
        MotionEvent.AXIS_X to 0.05f, MotionEvent.AXIS_Y to -0.5f, MotionEvent.AXIS_Z to 0.3f, MotionEvent.AXIS_RZ to -0.2f,
        MotionEvent.AXIS_RX to 0.9f, MotionEvent.AXIS_RY to -0.8f, MotionEvent.AXIS_HAT_X to 1f, MotionEvent.AXIS_HAT_Y to -1f,
        MotionEvent.AXIS_LTRIGGER to 0.2f, MotionEvent.AXIS_BRAKE to 0.6f, MotionEvent.AXIS_RTRIGGER to 0.7f, MotionEvent.AXIS_GAS to 0.4f,
    )

    @Test
    fun handsThePadToTheGame() {
        assertTrue(move(start(), true, *stickValues))
        // Right stick taken from Z/RZ (0.3, -0.2). Triggers get 0.6 and 0.7, the larger of
        // LTRIGGER 0.2 / BRAKE 0.6 and of RTRIGGER 0.7 / GAS 0.4.
        heard("nativePadAxes", 0f, -0.5f, 0.3f, -0.2f, 1f, -1f, 0.6f, 0.7f)
    }

    @Test
    fun readsTheRightStickFromRxRyWithoutZAndLeavesOtherEventsAlone() {
        val activity = start()
        assertTrue(move(activity, false, *stickValues))
        // Without declared Z and RZ ranges, the right stick comes from RX/RY (0.9, -0.8).
        heard("nativePadAxes", 0f, -0.5f, 0.9f, -0.8f, 1f, -1f, 0.6f, 0.7f)
        val moveOnScreen = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0f, 0f, 0)
        val hoverOnPad = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 0f, 0f, 0).apply { source = InputDevice.SOURCE_JOYSTICK }
        // A move from no joystick source and a hover from a joystick must both go unhandled and
        // send nothing to the game.
        for (other in listOf(moveOnScreen, hoverOnPad)) assertFalse(activity.dispatchGenericMotionEvent(other))
        assertTrue(calls.isEmpty())
    }

    /**
     * Replaces the update check with one that throws whatever failure the test sets first.
     */
    @Implements(s::class)
    class FailingUpdateCheck {
        companion object {
            lateinit var failure: Throwable

            @JvmStatic
            @Implementation
            fun g(activity: Activity): Unit = throw failure
        }
    }

    /**
     * The package must be instrumented for Robolectric to apply this shadow to class s.
     */
    @Test
    @Config(instrumentedPackages = ["io.avm.r7"], shadows = [FailingUpdateCheck::class])
    fun startsWhenTheUpdateCheckFailsButNotOnAnError() {
        FailingUpdateCheck.failure = IllegalStateException("bannière hors ligne")
        start()
        // An Exception is caught and logged once under this tag, with its own message, and the
        // start goes on.
        assertEquals("bannière hors ligne", ShadowLog.getLogsForTag("AV-PORT-136309").single().throwable.message)
        FailingUpdateCheck.failure = LinkageError("bannière absente")
        // An Error such as LinkageError is not caught, so it escapes from start.
        assertThrows(LinkageError::class.java) { start() }
    }
}
