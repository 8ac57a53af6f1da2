package com.galnovik.moxingchuliar

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.net.HttpURLConnection
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Test helpers: the server stand-in (stubs/server), looper idling and view lookups. */
object Stub {
    // Loaded by the system class loader, so every Robolectric sandbox shares one server.
    private val server: Class<*> by lazy { ClassLoader.getSystemClassLoader().loadClass("stubserver.StubServer") }

    fun start() {
        server.getMethod("start").invoke(null)
        server.getMethod("reset").invoke(null)
        allowPatch()
        // androidx FileProvider caches its roots statically; each test has a new data dir.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    fun tamper(path: String) {
        server.getMethod("tamper", String::class.java).invoke(null, path)
    }

    /** Android's HttpURLConnection sends PATCH; the JVM's refuses it unless it is in its list. */
    private fun allowPatch() {
        @Suppress("UNCHECKED_CAST")
        val methods = HttpURLConnection::class.java.getDeclaredField("methods")
            .apply { isAccessible = true }.get(null) as Array<String>
        if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until [condition] holds (IO work runs on other threads). */
fun <T> waitFor(timeoutMs: Long = 8000, condition: () -> T?): T {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        idle()
        condition()?.takeIf { it != false }?.let { return it }
        check(System.currentTimeMillis() < deadline) { "condition not met in ${timeoutMs}ms" }
        Thread.sleep(10)
    }
}

fun View.allViews(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).allViews() } } ?: emptyList())

fun View.texts(): List<String> = allViews().filter { it.isShown }.filterIsInstance<TextView>().map { it.text.toString() }

fun Dialog.views(): List<View> = window!!.decorView.allViews()

fun Dialog.inputs(): List<EditText> = views().filterIsInstance<EditText>()

fun Dialog.click(text: String) = views().filterIsInstance<TextView>().last { it.text.toString() == text && it.isShown }.performClick()

fun Activity.click(text: String, index: Int = 0) =
    window.decorView.allViews().filterIsInstance<TextView>().filter { it.text.toString() == text }[index].performClick()

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

/** Presses the dialog's positive button; AlertDialog delivers the click through its handler. */
fun Dialog.confirm() {
    (this as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    idle()
}

/** Waits until the newest dialog shows [text]. */
fun dialogShowing(text: String): Dialog =
    waitFor { latestDialog().takeIf { d -> d.isShowing && d.views().filterIsInstance<TextView>().any { it.text.toString().contains(text) } } }

fun latestToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

/** Answers the captcha shown in the login dialog ("验证码题目：3 + 4 = ?"). */
fun Dialog.question(): String =
    waitFor { views().filterIsInstance<TextView>().map { it.text.toString() }.firstOrNull { it.startsWith("验证码题目：") } }

fun Dialog.captchaAnswer(): String {
    val question = question()
    val (a, b) = Regex("(\\d+) \\+ (\\d+)").find(question)!!.destructured
    return (a.toInt() + b.toInt()).toString()
}

/** Starts the launcher on a fresh install and logs in through its first login dialog. */
fun startLoggedIn(user: String = "admin", password: String = "admin123"): ActivityController<DashboardActivity> {
    Stub.start()
    val controller = Robolectric.buildActivity(DashboardActivity::class.java).setup()
    val dialog = latestDialog()
    dialog.login(user, password)
    waitFor { !dialog.isShowing }
    // The dashboard's first start checks for updates; the stand-in server offers a newer one.
    dialogShowing("发现新版本").dismiss()
    waitFor { controller.get().window.decorView.texts().isNotEmpty() && projectsShown(controller.get()) }
    return controller
}

fun Dialog.login(user: String, password: String, answer: String = captchaAnswer()) {
    val (name, pass, _) = inputs()
    name.setText(user)
    pass.setText(password)
    inputs()[2].setText(answer)
    click("登录")
}

fun projectsShown(activity: Activity) = activity.window.decorView.texts().any { it.startsWith("华东分公司") }
