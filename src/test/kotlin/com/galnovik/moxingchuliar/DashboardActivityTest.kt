package com.galnovik.moxingchuliar

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {

    @Test
    fun firstLoginNeedsTheCaptchaThenBuildsTheDashboard() {
        Stub.start()
        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        val dialog = latestDialog()
        val firstQuestion = dialog.question()
        dialog.login("admin", "admin123", answer = "-1")
        waitFor { latestToast() == "登录失败，请检查账号、密码或验证码" }
        assertTrue(dialog.isShowing)
        waitFor { dialog.question() != firstQuestion }
        dialog.login("admin", "admin123")
        waitFor { !dialog.isShowing }
        val prefs = activity.getSharedPreferences("moxing", Context.MODE_PRIVATE)
        assertTrue(prefs.getString("token", "")!!.isNotBlank())
        assertTrue(prefs.getBoolean("initial_login_completed", false))
        waitFor { activity.window.decorView.texts().contains("滨江花园") }
    }
}
