/*
 * Wraps single Android calls for copying text, showing a toast and hiding or showing a view,
 * passing the arguments straight through.
 */
package com.calsavo.libutils

import android.content.*
import android.view.View
import android.widget.Toast

object LClipboard {
    /**
     * The clip has a null label; the !! throws if no clipboard service is returned.
     */
    fun copy(context: Context, text: String) = context.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText(null, text))
}

object LToast {
    fun show(context: Context, text: String, duration: Int) = Toast.makeText(context, text, duration).show()
}

object LViews {
    fun setGone(view: View) = view.setVisibility(View.GONE)
    fun setVisible(view: View) = view.setVisibility(View.VISIBLE)
}
