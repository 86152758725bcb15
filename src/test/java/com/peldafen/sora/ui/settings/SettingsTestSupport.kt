package com.peldafen.sora.ui.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.peldafen.sora.ui.account.AppRule
import com.peldafen.sora.ui.account.frames
import com.peldafen.sora.ui.account.startApp
import com.peldafen.sora.ui.account.tap
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.robolectric.Shadows.shadowOf

/** Onboarding done, so the app opens on the Today tab; then Today's "Settings" button. */
internal fun AppRule.openSettings() {
    startApp()
    tap("Settings")
}

/**
 * Opens a dialog by tapping [opener], runs [use] in it, and lets it close. Under Robolectric the
 * Compose content of a dialog's window is not laid out again after it changes, so the test's wait
 * for that layout would never end: while the dialog is up the clock stands still, and [tap] and
 * [com.peldafen.sora.ui.account.type] step the frames and lay the dialog out by hand.
 */
internal fun AppRule.withDialog(opener: SemanticsNodeInteraction, use: () -> Unit) {
    opener.performScrollTo()
    mainClock.autoAdvance = false
    opener.performClick()
    frames()
    use()
    frames()
    mainClock.autoAdvance = true
}

/**
 * Answers the document picker the last tap opened with [file], as the user picking it would; the
 * picked document's streams are the file's, as a document provider would hand them out.
 */
internal fun AppRule.pick(file: File) {
    val uri = Uri.fromFile(file)
    shadowOf(activity.contentResolver).apply {
        registerInputStreamSupplier(uri) { FileInputStream(file) }
        registerOutputStreamSupplier(uri) { FileOutputStream(file) }
    }
    val shadow = shadowOf(activity)
    shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
}
