package com.calsavo.passwordmanager

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.calsavo.passwordmanager.app.App
import com.calsavo.passwordmanager.model.PasswordDB
import com.calsavo.passwordmanager.model.PasswordEntry
import com.google.android.gms.ads.AdListener
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.dlg_lock.*
import kotlinx.android.synthetic.main.dlg_password.*
import kotlinx.android.synthetic.main.dlg_unlock.*
import kotlinx.android.synthetic.main.dlg_yes_no.*
import kotlinx.android.synthetic.main.item_password.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private var activity = start()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // A new App start and MainActivity on the same storage, as after the app was closed.
    private fun restart() {
        (RuntimeEnvironment.getApplication() as App).onCreate()
        activity = start()
    }

    private fun click(v: View) = v.performClick().also { idle() }
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun entries() = PasswordDB.instance!!.passwordEntries
    private fun row(i: Int) = activity.listRecyclerView.getChildAt(i)
    private fun icon(v: ImageView) = shadowOf(v.drawable).createdFromResId

    private fun lock(password: String, confirm: String) {
        click(activity.acbBtnLock)
        dialog().edtLockPassword.setText(password)
        dialog().edtLockConfirm.setText(confirm)
        click(dialog().btnLock)
    }

    // The README's start command runs this one, for a picture of the screen.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun start_showsScreen() {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to " + file.absolutePath)
        assertEquals(View.VISIBLE, activity.listRecyclerView.visibility)
    }

    @Test
    fun adBanner_hiddenUntilLoaded_retriedASecondAfterFailure() {
        val adView = activity.adView
        assertEquals(View.GONE, adView.visibility)
        val listener = adView.adListener!!
        var failures = 0
        adView.adListener = object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) { failures++; listener.onAdFailedToLoad(errorCode) }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
        assertEquals(0, failures)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(1, failures)
        listener.onAdLoaded()
        assertEquals(View.VISIBLE, adView.visibility)
    }

    @Test
    fun sampleData_showsRows_tapCopiesPassword() {
        click(activity.devBtnTest)
        assertEquals(5, activity.listRecyclerView.adapter!!.itemCount)
        assertEquals("Mail", row(1).txtTitle.text)
        assertEquals("*************", row(1).txtPassword.text)
        click(row(1))
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("41fesvqv-(rdg", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Password copied to clipboard", toast())
    }

    @Test
    fun create_refusesBlankTitleAndEmptyPassword_keepsEntry() {
        click(activity.fabCreatePassword)
        dialog().edtTitle.setText(" ")
        dialog().edtPassword.setText(" ")
        click(dialog().btnSave)
        assertEquals("The title is blank", toast())
        dialog().edtTitle.setText("Bank")
        dialog().edtPassword.setText("")
        click(dialog().btnSave)
        assertEquals("The password is empty", toast())
        dialog().edtPassword.setText(" ")
        click(dialog().btnSave)
        assertFalse(dialog().isShowing)
        assertEquals(1, activity.listRecyclerView.adapter!!.itemCount)
        restart()
        assertEquals(listOf(PasswordEntry("Bank", " ")), entries())
    }

    @Test
    fun edit_byLongPress_refusesBlankPassword_keepsChange() {
        click(activity.devBtnTest)
        row(1).performLongClick()
        assertEquals("Mail", dialog().edtTitle.text.toString())
        dialog().edtPassword.setText(" ")
        click(dialog().btnSave)
        assertEquals("The password is empty", toast())
        dialog().edtPassword.setText("new")
        click(dialog().btnSave)
        assertEquals("***", row(1).txtPassword.text)
        restart()
        assertEquals(PasswordEntry("Mail", "new"), entries()[1])
    }

    @Test
    fun delete_removesRow_keptAfterRestart() {
        click(activity.devBtnTest)
        row(0).performLongClick()
        click(dialog().btnDelete)
        assertEquals("Mail", row(0).txtTitle.text)
        restart()
        assertEquals(listOf("Mail", "Facebook", "Twitter", "Instagram"), entries().map { it.title })
    }

    @Test
    fun lock_refusesMismatch_staysLockedAfterRestart() {
        click(activity.devBtnTest)
        lock("pw", "pW")
        assertEquals("The passwords do not match", toast())
        assertFalse(PasswordDB.isLocked())
        dialog().edtLockConfirm.setText("pw")
        click(dialog().btnLock)
        assertEquals("Locked", toast())
        restart()
        assertTrue(PasswordDB.isLocked())
        assertEquals(View.GONE, activity.listRecyclerView.visibility)
        assertEquals(View.VISIBLE, activity.imgBigLock.visibility)
        assertEquals(R.drawable.ic_lock, icon(activity.acbImgLock))
    }

    @Test
    fun unlock_refusesWrongPassword_opensWithRightOne() {
        click(activity.devBtnTest)
        lock("pw", "pw")
        click(activity.imgBigLock)
        dialog().edtUnlockPassword.setText("pW")
        click(dialog().btnUnlock)
        assertEquals("Incorrect password", toast())
        assertTrue(PasswordDB.isLocked())
        dialog().edtUnlockPassword.setText("pw")
        click(dialog().btnUnlock)
        assertEquals("Unlocked", toast())
        assertEquals(5, activity.listRecyclerView.adapter!!.itemCount)
        assertEquals(R.drawable.ic_lock_open, icon(activity.acbImgLock))
    }

    @Test
    fun forgotPassword_noKeepsData_yesResets() {
        click(activity.devBtnTest)
        lock("pw", "pw")
        click(activity.acbBtnLock)
        val unlockDialog = dialog()
        click(unlockDialog.btnForgotPassword)
        click(dialog().btnNo)
        assertTrue(PasswordDB.isLocked())
        click(unlockDialog.btnForgotPassword)
        click(dialog().btnYes)
        assertFalse(unlockDialog.isShowing)
        assertEquals(0, entries().size)
        restart()
        assertFalse(PasswordDB.isLocked())
    }

    @Test
    fun visibility_flipsIconAndRows_keptAfterRestart() {
        click(activity.devBtnTest)
        assertEquals(R.drawable.ic_visible_off, icon(activity.btnVisibilityImage))
        click(activity.btnVisibilityLayout)
        assertEquals(R.drawable.ic_visible, icon(activity.btnVisibilityImage))
        assertEquals("sqv5q5(y1be", row(0).txtPassword.text)
        restart()
        assertEquals("sqv5q5(y1be", row(0).txtPassword.text)
    }

    @Test
    fun help_opens() {
        click(activity.btnHelpLayout)
        assertTrue(dialog().isShowing)
    }

    @Test
    fun passwordDB_wrongPasswordKeepsData_resetOfLockedGivesEmptyOpenDB() {
        click(activity.devBtnTest)
        PasswordDB.instance!!.lock(activity, "pw")
        assertFalse(PasswordDB.unlock(activity, ""))
        assertTrue(PasswordDB.unlock(activity, "pw"))
        assertEquals(5, entries().size)
        PasswordDB.instance!!.lock(activity, "pw")
        assertEquals(0, PasswordDB.reset(activity).passwordEntries.size)
        PasswordDB.open(activity)
        assertEquals(0, entries().size)
    }
}
