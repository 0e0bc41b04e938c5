/*
 * Robolectric tests that drive MainActivity through its views and check the list, dialogs, toasts
 * and clipboard. Each test starts with a freshly launched activity. restart reruns App.onCreate,
 * which reopens PasswordDB from the file, and then launches a new activity, so tests can check
 * what was kept on storage. click idles the paused main looper after every click so posted work
 * settles before the next assertion. The helpers always act on the latest dialog shown.
 */
package com.calsavo.passwordmanager

import android.content.ClipboardManager
import android.graphics.*
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import com.calsavo.passwordmanager.model.*
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.dlg_lock.*
import kotlinx.android.synthetic.main.dlg_password.*
import kotlinx.android.synthetic.main.dlg_unlock.*
import kotlinx.android.synthetic.main.dlg_yes_no.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.*
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Created anew for each test method, since JUnit builds a new test instance per method.
     */
    private var activity = launch()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Runs tasks due within ms on the main looper's clock; with zero, it runs only tasks already
     * due.
     */
    private fun idle(ms: Long = 0) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))

    // A new start of App and MainActivity on the same storage.
    private fun restart() {
        // Calling onCreate again replaces sharedPrefs and the PasswordDB instance, but the files
        // stay.
        RuntimeEnvironment.getApplication().onCreate()
        activity = launch()
    }

    private fun click(v: View) = v.performClick().also { idle() }
    private fun dialog() = ShadowDialog.getLatestDialog()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun rows() = activity.listRecyclerView.adapter!!.itemCount
    /**
     * getChildAt counts laid-out children, so this works only while rows 0 to i are on screen.
     */
    private fun row(i: Int) = activity.listRecyclerView.getChildAt(i) as TextView

    private fun unlock(password: String) {
        dialog().edtUnlockPassword.setText(password)
        click(dialog().btnUnlock)
    }

    private fun save(title: String, password: String) {
        dialog().edtTitle.setText(title)
        dialog().edtPassword.setText(password)
        click(dialog().btnSave)
    }

    // The README's start command runs this test for its picture of the screen.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun start() {
        // Needs the native graphics mode above to draw real pixels, and needs the window already
        // laid out so width and height are not zero.
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Relative path, resolved against the test's working directory.
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to " + file.absolutePath)
    }

    @Test
    fun adBanner_shownOnceLoaded_retriedASecondAfterFailure() {
        assertEquals(View.GONE, activity.adView.visibility)
        // Called directly because the ad stub never reports a load.
        activity.adView.adListener!!.onAdLoaded()
        idle(900)
        assertEquals(View.VISIBLE, activity.adView.visibility)
        // Together the two waits reach one second after the failure at launch; the assertion
        // expects the banner to be hidden again at that point.
        idle(100)
        assertEquals(View.GONE, activity.adView.visibility)
    }

    @Test
    fun sampleData_tapCopies_visibilityShowsPasswords() {
        click(activity.devBtnTest)
        // The test button fills the list with five sample entries.
        assertEquals(5, rows())
        // The 13-character password shows as 13 asterisks while passwords are hidden.
        assertEquals("Mail\n*************", row(1).text)
        click(row(1))
        assertEquals("41fesvqv-(rdg", activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals("Password copied", toast())
        click(activity.btnVisibilityLayout)
        assertEquals(R.drawable.ic_visible, shadowOf(activity.btnVisibilityImage.drawable).createdFromResId)
        // The visibility setting is stored in preferences, so after restart the password shows in
        // clear.
        restart()
        assertEquals("Mail\n41fesvqv-(rdg", row(1).text)
    }

    @Test
    fun create_edit_delete_refuseBlankFields_keptAfterRestart() {
        click(activity.fabCreatePassword)
        // A refused save leaves the dialog open, so the next save still finds its fields in the
        // latest dialog.
        save(" ", " ")
        assertEquals("Title is blank", toast())
        save("Bank", "")
        assertEquals("Password is empty", toast())
        // A single space is accepted as a password, though it is refused as a title.
        save("Bank", " ")
        restart()
        // A long press opens the edit dialog for that row.
        row(0).performLongClick()
        save("Bank", " ")
        assertEquals("Password is empty", toast())
        save("Bank", "new")
        assertEquals("Bank\n***", row(0).text)
        row(0).performLongClick()
        click(dialog().btnDelete)
        assertEquals(0, rows())
    }

    @Test
    fun lock_unlock_forgotPassword() {
        click(activity.devBtnTest)
        click(activity.acbBtnLock)
        dialog().edtLockPassword.setText("pw")
        click(dialog().btnLock)
        // The confirmation field is still empty, so locking is refused.
        assertEquals("Passwords differ", toast())
        dialog().edtLockConfirm.setText("pw")
        click(dialog().btnLock)
        click(activity.imgBigLock)
        // Only the case differs, but that derives another key, so decryption fails.
        unlock("pW")
        assertEquals("Wrong password", toast())
        unlock("pw")
        // A change while unlocked is stored under the same password.
        click(activity.fabCreatePassword)
        save("Bank", "x")
        restart()
        // The file now has a salt, so the database reopens locked and the list stays hidden.
        assertEquals(View.GONE, activity.listRecyclerView.visibility)
        click(activity.acbBtnLock)
        unlock("pw")
        // The five samples plus Bank.
        assertEquals(6, rows())
        // Locks through the model directly, bypassing the lock dialog.
        PasswordDB.instance!!.lock(activity, "pw")
        click(activity.acbBtnLock)
        // Kept because the forgot-password question becomes the latest dialog.
        val unlockDialog = dialog()
        click(unlockDialog.btnForgotPassword)
        click(dialog().btnNo)
        // No leaves the database untouched and locked.
        assertTrue(PasswordDB.isLocked())
        click(unlockDialog.btnForgotPassword)
        // Yes resets to an empty database and also closes the unlock dialog.
        click(dialog().btnYes)
        assertFalse(unlockDialog.isShowing)
        assertEquals(0, rows())
    }

    @Test
    fun help_opens() {
        click(activity.btnHelpLayout)
        assertTrue(dialog().isShowing)
    }
}
