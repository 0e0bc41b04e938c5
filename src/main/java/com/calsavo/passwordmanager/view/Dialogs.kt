/*
 * Defines the dialogs for locking, unlocking, creating or editing an entry and yes/no questions,
 * plus the holder for list rows. Each dialog sets its layout in init and routes its buttons to
 * abstract handlers. The screen that creates a dialog subclasses it and reads the typed text
 * through the input properties. The edit dialog reuses the create layout, fills it from an entry,
 * shows btnDelete, and sends the save button to onBtnEditClick.
 */
package com.calsavo.passwordmanager.view

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView
import com.calsavo.libutils.LViews
import com.calsavo.libviews.recycler.ObjectViewHolder
import com.calsavo.passwordmanager.R
import com.calsavo.passwordmanager.app.App
import com.calsavo.passwordmanager.model.PasswordEntry
import kotlinx.android.synthetic.main.dlg_lock.*
import kotlinx.android.synthetic.main.dlg_password.*
import kotlinx.android.synthetic.main.dlg_unlock.*
import kotlinx.android.synthetic.main.dlg_yes_no.*

abstract class DialogLock(context: Context) : Dialog(context) {
    // Read at each access, so it always gives the text currently in the field.
    val inputPassword get() = edtLockPassword.text.toString()
    val inputPasswordConfirm get() = edtLockConfirm.text.toString()

    init {
        // Must come before the listeners, because the synthetic references find the buttons in
        // this content.
        setContentView(R.layout.dlg_lock)
        btnLock.setOnClickListener { onBtnLockClick(it) }
    }

    abstract fun onBtnLockClick(v: View)
}

abstract class DialogUnlock(context: Context) : Dialog(context) {
    val inputPassword get() = edtUnlockPassword.text.toString()

    init {
        setContentView(R.layout.dlg_unlock)
        btnUnlock.setOnClickListener { onBtnUnlockClick(it) }
        btnForgotPassword.setOnClickListener { onBtnForgotPasswordClick(it) }
    }

    abstract fun onBtnUnlockClick(v: View)
    abstract fun onBtnForgotPasswordClick(v: View)
}

abstract class DialogPasswordCreate(context: Context) : Dialog(context) {
    val inputTitle get() = edtTitle.text.toString()
    val inputPassword get() = edtPassword.text.toString()

    init {
        setContentView(R.layout.dlg_password)
        btnSave.setOnClickListener { onBtnCreateClick(it) }
    }

    abstract fun onBtnCreateClick(v: View)
}

abstract class DialogPasswordEdit(context: Context, entry: PasswordEntry) : DialogPasswordCreate(context) {
    init {
        // Runs after the parent's init, so the fields and buttons already exist.
        edtTitle.setText(entry.title)
        edtPassword.setText(entry.password)
        // Only this subclass makes btnDelete visible.
        LViews.setVisible(btnDelete)
        btnDelete.setOnClickListener { onBtnDeleteClick(it) }
    }

    /**
     * The parent's save listener calls this, so saving in this dialog becomes an edit.
     */
    override fun onBtnCreateClick(v: View) = onBtnEditClick(v)
    abstract fun onBtnEditClick(v: View)
    abstract fun onBtnDeleteClick(v: View)
}

abstract class DialogYesNo(context: Context, message: String) : Dialog(context) {
    init {
        setContentView(R.layout.dlg_yes_no)
        txtMessage.text = message
        btnYes.setOnClickListener { onBtnYesClick(it) }
        btnNo.setOnClickListener { onBtnNoClick(it) }
    }

    abstract fun onBtnYesClick(v: View)
    abstract fun onBtnNoClick(v: View)
}

class VHPasswordItem(context: Context) : ObjectViewHolder<PasswordEntry>(TextView(context)) {
    override fun onBind(obj: PasswordEntry) {
        // The setting is read on each bind, so toggling it shows only once rows are rebound; a
        // 13-character password shows as 13 asterisks.
        val password = if(App.sharedPrefs.showPasswords) obj.password else "*".repeat(obj.password.length)
        (itemView as TextView).text = obj.title + "\n" + password
    }
}
