// Stand-in for androidx.appcompat's AlertDialog: the Builder members the app calls, over the framework dialog.
package androidx.appcompat.app

import android.content.Context
import android.content.DialogInterface

object AlertDialog {
    class Builder(context: Context) {
        private val b = android.app.AlertDialog.Builder(context)

        fun setTitle(title: CharSequence?) = apply { b.setTitle(title) }
        fun setMessage(message: CharSequence?) = apply { b.setMessage(message) }
        fun setMultiChoiceItems(
            items: Array<out CharSequence>, checked: BooleanArray?,
            listener: DialogInterface.OnMultiChoiceClickListener?,
        ) = apply { b.setMultiChoiceItems(items, checked, listener) }
        fun setPositiveButton(textId: Int, listener: DialogInterface.OnClickListener?) =
            apply { b.setPositiveButton(textId, listener) }
        fun setNegativeButton(textId: Int, listener: DialogInterface.OnClickListener?) =
            apply { b.setNegativeButton(textId, listener) }
        fun setNeutralButton(text: CharSequence?, listener: DialogInterface.OnClickListener?) =
            apply { b.setNeutralButton(text, listener) }
        /**
         * Returns the framework android.app.AlertDialog, while the library Builder's show returns
         * an androidx.appcompat.app.AlertDialog.
         */
        fun show(): android.app.AlertDialog = b.show()
    }
}
