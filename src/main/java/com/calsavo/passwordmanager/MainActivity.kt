/*
 * Shows and edits the password entries held by the PasswordDB singleton, switching the screen
 * between a locked view and an unlocked list. onResume rebuilds the screen from PasswordDB's lock
 * state and from the showPasswords preference. Buttons and list rows open dialogs, whose inner
 * subclasses change PasswordDB.instance.passwordEntries. Each change is saved with saveChanges and
 * then reported to listAdapter by position, so the row shown matches the entry saved. A banner ad
 * stays hidden until one loads, and a failed load is retried.
 */
package com.calsavo.passwordmanager

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.calsavo.jlibbase.LLog
import com.calsavo.libutils.LClipboard
import com.calsavo.libutils.LToast
import com.calsavo.libutils.LViews
import com.calsavo.libviews.recycler.ListRecyclerView
import com.calsavo.libviews.recycler.ObjectViewHolder
import com.calsavo.passwordmanager.app.App
import com.calsavo.passwordmanager.model.PasswordDB
import com.calsavo.passwordmanager.model.PasswordEntry
import com.calsavo.passwordmanager.view.DialogLock
import com.calsavo.passwordmanager.view.DialogPasswordCreate
import com.calsavo.passwordmanager.view.DialogPasswordEdit
import com.calsavo.passwordmanager.view.DialogUnlock
import com.calsavo.passwordmanager.view.DialogYesNo
import com.calsavo.passwordmanager.view.VHPasswordItem
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {

    // Created in onCreate before any other use; the `!!` there relies on the assignment just above
    // it.
    private var listAdapter : ListRecyclerView.Adapter<PasswordEntry>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The view type argument is ignored, so every row is a VHPasswordItem.
        listAdapter = ListRecyclerView.Adapter(this::passwordViewHolderCreator)
        listRecyclerView.setAdapter(listAdapter!!)
        listRecyclerView.setupDivider(true)

        fabCreatePassword.setOnClickListener { onFabCreatePasswordClick(it) }

        acbBtnLock.setOnClickListener { onBtnLockClick(it) }
        imgBigLock.setOnClickListener { onBtnLockClick(it) }
        btnHelpLayout.setOnClickListener { onBtnHelpClick(it) }
        btnVisibilityLayout.setOnClickListener { onBtnVisibilityClick(it) }
        devBtnTest.setOnClickListener { onDevBtnTestClick(it) }

        //Ads
        adView.adListener = AdListenerImpl()
        // Hidden until AdListenerImpl.onAdLoaded shows it, so an empty banner takes no space.
        LViews.setGone(adView)
        adView.loadAd(AdRequest.Builder().build())
    }

    override fun onResume() {
        super.onResume()
        // Lock state and entries live in PasswordDB, not in this activity, so both views are
        // rebuilt on every resume.
        updateViewFromPasswordDB()
        updateViewFromPasswordVisibility()
    }

    //Update components from model
    private fun updateViewFromPasswordDB(){
        // While locked the adapter gets an empty list, so no entry stays on screen and only the
        // big lock image is shown; tapping it opens the unlock dialog through onBtnLockClick.
        if(PasswordDB.isLocked()){
            listAdapter?.changeDataset(ArrayList<PasswordEntry>())
            acbImgLock.setImageResource(R.drawable.ic_lock)
            LViews.setGone(listRecyclerView)
            LViews.setGone(fabCreatePassword)
            LViews.setGone(btnHelpLayout)
            LViews.setGone(btnVisibilityLayout)
            LViews.setVisible(imgBigLock)
        }else{
            // Relies on PasswordDB.instance being set whenever isLocked() is false.
            listAdapter?.changeDataset(PasswordDB.instance!!.passwordEntries)
            acbImgLock.setImageResource(R.drawable.ic_lock_open)
            LViews.setGone(imgBigLock)
            LViews.setVisible(listRecyclerView)
            LViews.setVisible(fabCreatePassword)
            LViews.setVisible(btnHelpLayout)
            LViews.setVisible(btnVisibilityLayout)
        }
    }

    private fun updateViewFromPasswordVisibility(){
        if(App.sharedPrefs.showPasswords)
            btnVisibilityImage.setImageResource(R.drawable.ic_visible)
        else
            btnVisibilityImage.setImageResource(R.drawable.ic_visible_off)

        // Only the flag changed, not the data, so every row is rebound to show or hide passwords
        // with the new setting.
        listAdapter?.notifyDataSetChanged()
    }

    //Create item views
    private fun passwordViewHolderCreator(parent: ViewGroup, type: Int): ObjectViewHolder<PasswordEntry> {
        val result = VHPasswordItem(parent.context)
        // A tap copies the row's password to the clipboard. boundObject is read at click time
        // because holders are reused for other entries; null means the holder has no entry bound.
        result.itemView.setOnClickListener {
            val pwEntry = result.boundObject
            if(pwEntry != null) {
                LClipboard.copy(parent.context, pwEntry.password)
                LToast.show(parent.context, this.resources.getString(R.string.password_copied_to_clipboard), Toast.LENGTH_SHORT)
            }
        }
        // Returning true consumes the long press, so the click listener above does not also fire.
        result.itemView.setOnLongClickListener {
            val pwEntry = result.boundObject
            if(pwEntry != null) {
                DialogEditPasswordImpl(parent.context, pwEntry).show()
            }
            true
        }
        return result
    }

    //Click events
    private fun onBtnLockClick(v : View) {
        // A single handler toggles the lock: the unlock dialog opens when the database is locked
        // and the lock dialog otherwise.
        if(PasswordDB.isLocked())
            DialogUnlockImpl(this).show()
        else
            DialogLockImpl(this).show()
    }

    private fun onFabCreatePasswordClick(v : View){
        DialogCreatePasswordImpl(this).show()
    }

    private fun onBtnHelpClick(v : View){
        DialogHelp(this).show()
    }

    private fun onBtnVisibilityClick(v : View) {
        // The flag is persisted in shared preferences, and the new value is then applied to the
        // icon and the rows.
        App.sharedPrefs.showPasswords = !App.sharedPrefs.showPasswords
        updateViewFromPasswordVisibility()
    }

    // Wipes the stored data, seeds five sample entries, saves them and refreshes the screen to
    // show them.
    private fun onDevBtnTestClick(v : View){
        PasswordDB.reset(v.context)
        val database = PasswordDB.instance
        if(database != null) {
            database.passwordEntries.add(PasswordEntry("Pro","sqv5q5(y1be"))
            database.passwordEntries.add(PasswordEntry("Mail", "41fesvqv-(rdg"))
            database.passwordEntries.add(PasswordEntry("Facebook", "SGzsgsgs4z"))
            database.passwordEntries.add(PasswordEntry("Twitter", "fsT545dg5"))
            database.passwordEntries.add(PasswordEntry("Instagram", "sgGR-uryrtrt"))
            database.saveChanges(v.context)
        }
        updateViewFromPasswordDB()
    }

    //Ad listener
    inner class AdListenerImpl : AdListener() {
        /**
         * Hides the banner and requests a new ad after 1000 ms. Each failure schedules the next
         * attempt, so retries continue every second until a load succeeds.
         */
        override fun onAdFailedToLoad(errorCode: Int) {
            LLog.debug(this.javaClass, "onFailedToLoad : " + errorCode)
            super.onAdFailedToLoad(errorCode)
            LViews.setGone(adView)
            adView.postDelayed({
                adView.loadAd(AdRequest.Builder().build())
            }, 1000L)
        }

        override fun onAdLoaded() {
            LLog.debug(this.javaClass, "onAdLoaded()")
            super.onAdLoaded()
            LViews.setVisible(adView)
        }
    }

    //Dialogs
    private inner class DialogLockImpl(context: Context) : DialogLock(context) {
        /**
         * On a mismatch the dialog stays open with a toast. Equal inputs, including two empty
         * ones, lock the database, and the view refresh then hides the list.
         */
        override fun onBtnLockClick(v: View) {
            val inputPw = inputPassword
            val inputConfirmPw = inputPasswordConfirm

            if(inputPw != inputConfirmPw){
                LToast.show(context, this@MainActivity.resources.getString(R.string.passwords_mismatch), Toast.LENGTH_SHORT)
            }else{
                PasswordDB.instance?.lock(this@MainActivity, inputPw)
                updateViewFromPasswordDB()
                dismiss()
                LToast.show(context, this@MainActivity.resources.getString(R.string.locked), Toast.LENGTH_SHORT)
            }
        }
    }

    private inner class DialogCreatePasswordImpl(context: Context) : DialogPasswordCreate(context){
        override fun onBtnCreateClick(v: View) {
            val inputTitle = inputTitle
            val inputPw = inputPassword
            // The title must not be blank, but the password only has to be non-empty here, so a
            // whitespace-only password is accepted on create.
            if(inputTitle.isBlank()){
                LToast.show(context, this@MainActivity.resources.getString(R.string.err_title_blank), Toast.LENGTH_SHORT)
                return
            }
            if(inputPw.isEmpty()){
                LToast.show(context, this@MainActivity.resources.getString(R.string.err_password_empty), Toast.LENGTH_SHORT)
                return
            }
            val database = PasswordDB.instance
            if(database != null) {
                val list = database.passwordEntries
                val entry = PasswordEntry(inputTitle, inputPw)
                // The size taken before add is the new entry's position. For example, with 5
                // entries i is 5 and notifyItemInserted(5) adds the last row.
                val i = list.size
                list.add(entry)
                database.saveChanges(this@MainActivity)
                listAdapter?.notifyItemInserted(i)
                dismiss()
            }
        }
    }

    private inner class DialogUnlockImpl(context: Context) : DialogUnlock(context) {
        override fun onBtnUnlockClick(v: View) {
            // unlock returns true only for the right password; on false the dialog stays open so
            // the user can retry.
            if(PasswordDB.unlock(this@MainActivity, inputPassword)){
                updateViewFromPasswordDB()
                dismiss()
                LToast.show(context, this@MainActivity.resources.getString(R.string.unlocked), Toast.LENGTH_SHORT)
            }
            else{
                LToast.show(context, this@MainActivity.resources.getString(R.string.incorrect_password), Toast.LENGTH_SHORT)
            }
        }

        override fun onBtnForgotPasswordClick(v: View) {
            DialogResetData(context).show()
        }
        private inner class DialogResetData(context: Context) : DialogYesNo(context,
            context.resources.getString(R.string.do_you_want_to_reset)) {

            override fun onBtnYesClick(v: View) {
                // reset returns the fresh database, and its list goes to the adapter. Both dialogs
                // are then closed, this confirmation first and the unlock dialog behind it second.
                val db = PasswordDB.reset(context)
                listAdapter!!.changeDataset(db.passwordEntries)
                updateViewFromPasswordDB()
                dismiss()
                this@DialogUnlockImpl.dismiss()
            }

            override fun onBtnNoClick(v: View) {
                dismiss()
            }
        }
    }

    // passwordEntry is the object bound to the row when it was long-pressed, and it is located
    // again by indexOf when saving or deleting.
    private inner class DialogEditPasswordImpl(context: Context, val passwordEntry : PasswordEntry) : DialogPasswordEdit(context, passwordEntry){
        override fun onBtnEditClick(v: View) {
            val inputTitle = inputTitle
            val inputPw = inputPassword
            if(inputTitle.isBlank()){
                LToast.show(context, this@MainActivity.resources.getString(R.string.err_title_blank), Toast.LENGTH_SHORT)
                return
            }
            if(inputPw.isBlank()){
                LToast.show(context, this@MainActivity.resources.getString(R.string.err_password_empty), Toast.LENGTH_SHORT)
                return
            }
            val database = PasswordDB.instance
            if(database != null) {
                val list = database.passwordEntries
                val newPasswordEntry = PasswordEntry(inputTitle, inputPw)
                // The entry must still be in the list: indexOf gives -1 otherwise, and
                // removeAt(-1) throws. Replacing at the same index keeps the order, so an entry at
                // 2 becomes a new entry at 2 and only row 2 is rebound.
                val i = list.indexOf(passwordEntry)
                list.removeAt(i)
                list.add(i, newPasswordEntry)
                database.saveChanges(this@MainActivity)
                listAdapter?.notifyItemChanged(i)
                dismiss()
            }
        }

        /**
         * The same lookup rule as editing applies here. Removing entry i shifts later entries down
         * one place, which notifyItemRemoved(i) reports.
         */
        override fun onBtnDeleteClick(v: View) {
            val database = PasswordDB.instance
            if(database != null) {
                val list = database.passwordEntries
                val i = list.indexOf(passwordEntry)
                list.removeAt(i)
                database.saveChanges(this@MainActivity)
                listAdapter?.notifyItemRemoved(i)
                dismiss()
            }
        }
    }

    // Only sets the dlg_help layout; no listeners are attached here.
    private class DialogHelp(context: Context) : Dialog(context) {
        init{
            setContentView(R.layout.dlg_help)
        }
    }
}
