/*
 * Drives one run from the launcher through the login dialog, the update prompt after login, the
 * dashboard and the model viewer, and calls show() after each step. show() idles, prints the
 * visible texts of the screen and of each open dialog, and then draws them all into one bitmap
 * saved as a PNG.
 */
package com.galnovik.moxingchuliar

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The start command (README): runs the app as its host would, under Robolectric with the server
 * stand-in, on a fresh install; prints what each screen shows and saves screenshots in target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        Stub.start()
        setOnline(true)
        val app = RuntimeEnvironment.getApplication()
        // The launcher class is taken from the manifest's launch intent rather than named here.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<DashboardActivity>
        val dashboard = Robolectric.buildActivity(launcher, launch).setup().get()
        val login = latestDialog()
        login.question()
        show("launcher, first start", dashboard, "start-1-login")

        login.login("admin", "admin123")
        // Login must close its dialog and the projects must appear before the update prompt is
        // checked.
        waitFor { !login.isShowing && projectsShown(dashboard) }
        dialogShowing("发现新版本")
        show("after logging in as admin", dashboard, "start-2-update")
        latestDialog().dismiss()
        show("dashboard", dashboard, "start-3-dashboard")

        dashboard.click("查看", 1)
        // The intent the dashboard started is replayed to build the viewer activity.
        val intent: Intent = shadowOf(dashboard).nextStartedActivity
        val viewer = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val webView = viewer.findViewById<android.webkit.WebView>(R.id.webview)
        waitFor(20000) { shadowOf(webView).lastLoadedUrl }
        println("viewer page: ${shadowOf(webView).lastLoadedUrl}")
        // list() gives null when the models folder does not exist, and that prints as null.
        println("models synced: ${File(viewer.filesDir, "WebRuntime/models").list()?.sorted()}")
        show("viewer of ${intent.getStringExtra(MainActivity.EXTRA_OVERVIEW_PROJECT)} / ${intent.getStringExtra(MainActivity.EXTRA_OVERVIEW_BUILDING)}", viewer, "start-4-viewer")
    }

    private fun show(title: String, activity: Activity, png: String) {
        idle()
        val root = activity.window.decorView
        val dialogs = ShadowDialog.getShownDialogs().filter { it.isShowing }
        println("=== $title")
        println("screen: " + root.shownTexts())
        dialogs.forEach { println("dialog: " + it.window!!.decorView.shownTexts()) }
        // Bitmap.createBitmap rejects a zero width or height, so an unmeasured root still gets a
        // 1x1 bitmap.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        // Dialogs have their own windows, so each one is drawn separately on top of the root.
        dialogs.forEach { it.drawCentered(canvas, root) }
        val file = File("target/$png.png")
        // PNG is lossless, so the quality argument 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.path}")
    }

    /** Texts of the visible views; an empty input shows its hint in brackets. */
    private fun View.shownTexts() = allViews().filter { it.isShown }.filterIsInstance<TextView>()
        .map { if (it is EditText && it.text.isEmpty()) "[${it.hint}]" else it.text.toString() }
        .filter { it.isNotBlank() }.joinToString(" | ")

    private fun Dialog.drawCentered(canvas: Canvas, root: View) {
        val view = window!!.decorView
        canvas.save()
        // Offsets by half the size difference, so a 1080-wide root and a 900-wide dialog give a 90
        // px shift; save and restore keep the shift from carrying over to the next dialog.
        canvas.translate((root.width - view.width) / 2f, (root.height - view.height) / 2f)
        view.draw(canvas)
        canvas.restore()
    }
}
