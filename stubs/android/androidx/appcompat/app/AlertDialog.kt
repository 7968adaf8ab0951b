// Stand-in for androidx.appcompat's AlertDialog, which no reachable registry serves: only the
// members the app calls, handed on to the platform's android.app.AlertDialog.
package androidx.appcompat.app

import android.content.Context
import android.content.DialogInterface
import android.view.View

/**
 * Wraps a platform dialog instead of extending Dialog like the appcompat class, so it is not a
 * DialogInterface.
 */
class AlertDialog private constructor(private val dialog: android.app.AlertDialog) {
    val window get() = dialog.window

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()

    class Builder(context: Context) {
        private val builder = android.app.AlertDialog.Builder(context)

        fun setTitle(title: CharSequence?) = apply { builder.setTitle(title) }

        fun setView(view: View) = apply { builder.setView(view) }

        fun setPositiveButton(text: Int, listener: DialogInterface.OnClickListener) =
            apply { builder.setPositiveButton(text, listener) }

        fun setNegativeButton(text: Int, listener: DialogInterface.OnClickListener) =
            apply { builder.setNegativeButton(text, listener) }

        fun setOnCancelListener(listener: DialogInterface.OnCancelListener) =
            apply { builder.setOnCancelListener(listener) }

        fun setOnDismissListener(listener: DialogInterface.OnDismissListener) =
            apply { builder.setOnDismissListener(listener) }

        fun create() = AlertDialog(builder.create())
    }
}
