/*
 * Connects a native game running in a GameActivity to Android services: document picking,
 * text-entry dialogs, HTTP GET requests, update messages and gamepad axes. Each request from the
 * native side carries an integer code, and the matching external callback returns that code
 * unchanged so the reply can be matched to its request. Pickers and dialogs run on the UI thread,
 * while HTTP and update replies are sent from worker threads, so callbacks arrive on different
 * threads. On creation the activity keeps the screen on, hides the system bars and empties a cache
 * subfolder in the background.
 */
package fr.fenlatra.dq9recomp

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.InputFilter
import android.util.Log
import android.view.InputDevice
import android.view.MotionEvent
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.androidgamesdk.GameActivity
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import kotlin.math.abs
import org.lorvolin.port136309.Entry

class Dq9Activity : GameActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Entry.show(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemBars()
        // The cache subfolder is deleted on a worker thread so that onCreate does not wait on disk
        // work; the Boolean returned by deleteRecursively is ignored.
        thread(name = "dq9-menage") {
            File(cacheDir, UPDATE_DIR).deleteRecursively()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars can reappear after a dialog, the document picker or a swipe, so they are hidden
        // again whenever the window regains focus.
        if (hasFocus) {
            hideSystemBars()
        }
    }

    private fun hideSystemBars() {
        // Passing false lets the game draw under the area the bars used, so no inset is left when
        // they are hidden.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // A swipe shows the bars only briefly, and then they hide again by themselves.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /**
     * Ouvre le sélecteur de documents du système depuis le thread UI.
     */
    fun pickDocument(code: Int) {
        // This can be called from a non-UI thread, and the picker activity must be started from
        // the main thread.
        runOnUiThread {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
            try {
                // The game code is shifted above REQUEST_BASE. For example, code 3 becomes request
                // 16387, and onActivityResult subtracts 16384 to get 3 back.
                startActivityForResult(intent, REQUEST_BASE + code)
            } catch (e: ActivityNotFoundException) {
                // Aucun sélecteur : on rend la main au jeu sans document.
                Log.e(TAG, "aucun sélecteur de documents", e)
                // A descriptor of -1 and a null name are the "no document" reply that every
                // failure path sends.
                nativeDocumentPicked(code, -1, null)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request codes below the base do not come from pickDocument and are left to the
        // superclass.
        if (requestCode < REQUEST_BASE) return
        val code = requestCode - REQUEST_BASE
        val uri = data?.data
        // A cancelled picker and a result without a URI both get the same "no document" reply.
        if (resultCode != RESULT_OK || uri == null) {
            nativeDocumentPicked(code, -1, null)
            return
        }
        try {
            // detachFd() transfère la fermeture du descripteur à la couche native.
            val pfd = contentResolver.openFileDescriptor(uri, "r")
            // If openFileDescriptor returns null, -1 is sent. After detachFd, the Kotlin object no
            // longer owns the descriptor.
            nativeDocumentPicked(code, pfd?.detachFd() ?: -1, displayName(uri))
        } catch (e: Exception) {
            Log.e(TAG, "document illisible : $uri", e)
            nativeDocumentPicked(code, -1, null)
        }
    }

    /**
     * Gets the shown name from the provider's DISPLAY_NAME column. If there is no row or the value
     * is null, it falls back to the URI's last path segment, and then to the whole URI string.
     */
    private fun displayName(uri: Uri): String {
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0)
            }
        return uri.lastPathSegment ?: uri.toString()
    }

    /**
     * Affiche une boîte de saisie texte sur le thread UI.
     */
    fun askText(code: Int, title: String, initial: String, max: Int) {
        runOnUiThread {
            // Pressing OK also dismisses the dialog, so the dismiss listener then calls
            // answer(null). The flag keeps only the first value, for example "abc" from OK, and
            // drops the later null.
            var answered = false
            // Le résultat n'est transmis qu'une fois, quel que soit le bouton ou l'événement.
            val answer: (String?) -> Unit = { value ->
                if (!answered) {
                    answered = true
                    nativeTextEntered(code, value)
                }
            }
            val field = EditText(this).apply {
                setText(initial)
                setSelectAllOnFocus(true)
                isSingleLine = true
                filters = arrayOf(InputFilter.LengthFilter(max))
                // Without the extract UI, a landscape keyboard does not cover the dialog with its
                // own full-screen editor. The Done action is handled by the listener below.
                imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_DONE
            }
            // 20 dp is converted to pixels. At density 2.0 this gives 40 px on the sides and 20 px
            // at the top.
            val margin = (20 * resources.displayMetrics.density).toInt()
            val container = FrameLayout(this).apply {
                setPadding(margin, margin / 2, margin, 0)
                addView(field)
            }
            val dialog = AlertDialog.Builder(this)
                .setTitle(title)
                .setView(container)
                .setPositiveButton(android.R.string.ok) { _, _ -> answer(field.text.toString()) }
                .setNegativeButton(android.R.string.cancel) { _, _ -> answer(null) }
                .setOnCancelListener { answer(null) }
                .setOnDismissListener { answer(null) }
                .create()
            field.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The answer is sent before dismiss, so the null from the dismiss listener is
                    // ignored.
                    answer(field.text.toString())
                    dialog.dismiss()
                    true
                } else {
                    false
                }
            }
            // The keyboard opens together with the dialog, without an extra tap on the field.
            dialog.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
            )
            dialog.show()
            // Focusing the field selects all of the initial text, so typing replaces it.
            field.requestFocus()
        }
    }

    /** Requête HTTP GET sur un thread dédié, réponse renvoyée à la couche native. */
    fun httpGet(code: Int, url: String) {
        // Network I/O runs on its own thread, and nativeHttpDone is called from that thread.
        thread(name = "dq9-http") {
            // This single releases endpoint is never fetched. The native side gets a fixed error
            // text and no body.
            if (url == "https://api.github.com/repos/example-user/dq9Recomp-releases/releases/latest") {
                nativeHttpDone(code, null,
                    "Use the LORVOLIN update banner for APK updates.")
                return@thread
            }
            try {
                // open throws for any status outside 2xx. The whole body is read into memory, and
                // use closes the stream.
                val body = open(url).inputStream.use { it.readBytes() }
                nativeHttpDone(code, body, null)
            } catch (e: Exception) {
                Log.e(TAG, "requête impossible : $url", e)
                // Exceptions without a message fall back to toString, so the error passed to
                // native is never null here.
                nativeHttpDone(code, null, e.message ?: e.toString())
            }
        }
    }

    /**
     * Les mises à jour passent par la bannière LORVOLIN : renvoie ce message au jeu.
     */
    fun installUpdate(code: Int, url: String) {
        // The reply is always the fixed message sent as an error, from a new thread, whatever the
        // URL is.
        thread(name = "dq9-update") {
            nativeUpdateHanded(code,
                "Use the LORVOLIN update banner for APK updates.")
        }
    }

    private fun startInstall(activity: Dq9Activity, uri: Uri, code: Int) {
        try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                            or Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    ),
            )
            activity.nativeUpdateHanded(code, null)
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "aucun installateur pour l'APK", e)
            activity.nativeUpdateHanded(code, "l'installateur du système ne s'ouvre pas")
        }
    }

    /**
     * Reading responseCode performs the request. A connection is returned only for a 2xx status,
     * and any other status disconnects and throws an IOException.
     */
    private fun open(url: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        // The timeouts are in milliseconds: 15 s to connect and 60 s between reads.
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        connection.instanceFollowRedirects = true
        connection.setRequestProperty("User-Agent", "dq9recomp-android")
        // GitHub API URLs get the JSON media type header that the API expects.
        if (url.startsWith("https://api.github.com/")) {
            connection.setRequestProperty("Accept", "application/vnd.github+json")
        }
        val status = connection.responseCode
        // Status 403 or 429 gives the rate-limit message and 404 gives "no published version". Any
        // other status, for example 500, gives "réponse HTTP 500".
        if (status !in 200..299) {
            connection.disconnect()
            throw IOException(
                when (status) {
                    403, 429 -> "GitHub limite les requêtes : réessayez dans une heure"
                    404 -> "aucune version publiée"
                    else -> "réponse HTTP $status"
                }
            )
        }
        return connection
    }

    /**
     * Joystick movement is consumed and forwarded as one snapshot of eight values. All other
     * generic events go to the default dispatch.
     */
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (
            event.isFromSource(InputDevice.SOURCE_JOYSTICK) &&
            event.actionMasked == MotionEvent.ACTION_MOVE
        ) {
            val device = event.device
            // The right stick is read from Z/RZ when the device reports a Z range, and from RX/RY
            // otherwise.
            val hasZAxis =
                device?.getMotionRange(MotionEvent.AXIS_Z, event.source) != null
            fun axis(id: Int): Float {
                val value = event.getAxisValue(id)
                // Zone morte : le flat déclaré par l'axe, s'il existe.
                val deadZone = device?.getMotionRange(id, event.source)?.flat ?: 0f
                // Values inside the flat range become 0, and other values pass through unscaled.
                // With flat 0.1, an input of 0.08 gives 0 and 0.15 stays 0.15.
                return if (abs(value) <= deadZone) 0f else value
            }
            nativePadAxes(
                axis(MotionEvent.AXIS_X),
                axis(MotionEvent.AXIS_Y),
                axis(if (hasZAxis) MotionEvent.AXIS_Z else MotionEvent.AXIS_RX),
                axis(if (hasZAxis) MotionEvent.AXIS_RZ else MotionEvent.AXIS_RY),
                axis(MotionEvent.AXIS_HAT_X),
                axis(MotionEvent.AXIS_HAT_Y),
                maxOf(axis(MotionEvent.AXIS_LTRIGGER), axis(MotionEvent.AXIS_BRAKE)),
                maxOf(axis(MotionEvent.AXIS_RTRIGGER), axis(MotionEvent.AXIS_GAS)),
            )
            return true
        }
        return super.dispatchGenericMotionEvent(event)
    }

    private companion object {
        const val TAG = "dq9"
        // Base des codes de requête des sélecteurs de documents.
        const val REQUEST_BASE = 16_384
        const val UPDATE_APK = "dq9recomp.apk"
        /**
         * This folder under cacheDir is emptied on every onCreate.
         */
        const val UPDATE_DIR = "maj"
    }

    /**
     * A descriptor of -1 with a null name means no document was obtained.
     */
    private external fun nativeDocumentPicked(code: Int, fd: Int, name: String?)
    private external fun nativePadAxes(
        lx: Float,
        ly: Float,
        rx: Float,
        ry: Float,
        hatX: Float,
        hatY: Float,
        trigL: Float,
        trigR: Float,
    )
    private external fun nativeTextEntered(code: Int, text: String?)
    /**
     * On success body is set and error is null. On failure body is null and error holds the text.
     */
    private external fun nativeHttpDone(code: Int, body: ByteArray?, error: String?)
    /**
     * A null error means the update request was handed over, and a non-null error carries the text
     * to show.
     */
    private external fun nativeUpdateHanded(code: Int, error: String?)
}
