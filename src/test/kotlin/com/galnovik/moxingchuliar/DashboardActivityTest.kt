/*
 * Robolectric tests that run DashboardActivity against Stub: first login with its captcha, the
 * project list and its aggregated figures, the cached fallback, opening the viewer, renaming and
 * base info, the QR distribution, the account menu, user management, notifications and the update
 * download. Most tests begin from startLoggedIn and wait on toasts with waitFor. menu() opens the
 * account popup, checks its five items in order and clicks one.
 */
package com.galnovik.moxingchuliar

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.widget.PopupWindow
import android.widget.Spinner
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {

    private fun Activity.texts() = window.decorView.texts()

    private fun menu(activity: Activity, item: String) {
        activity.click("账户")
        val popup: PopupWindow = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        // The five items and their order are asserted on every call, so any change to the menu
        // fails every test that uses menu().
        assertEquals(listOf("登录", "退出登录", "修改密码", "用户管理", "检查更新"), popup.contentView.texts())
        popup.contentView.allViews().filterIsInstance<TextView>().first { it.text == item }.performClick()
        assertFalse(popup.isShowing)
    }

    /**
     * This is the same private preferences file that DeleteRectificationRequest reads the token
     * from.
     */
    private fun Activity.prefs() = getSharedPreferences("moxing", Context.MODE_PRIVATE)

    @Test
    fun firstLoginNeedsTheCaptchaThenBuildsTheDashboard() {
        // There is no startLoggedIn here, because this test covers the first login itself.
        Stub.start()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(DashboardActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(DashboardActivity::class.java, launch).setup().get()
        val dialog = latestDialog()
        dialog.question()
        var questionsLoaded = 0
        // Counts changes to the captcha question text, so the retry waits until a new question has
        // loaded after the failed attempt.
        dialog.views().filterIsInstance<TextView>().first { it.text.startsWith("验证码题目") }.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) { questionsLoaded++ }
        })
        // -1 is given as the answer, and the test expects it to be rejected.
        dialog.login("admin", "admin123", answer = "-1")
        waitFor { latestToast() == "登录失败，请检查账号、密码或验证码" }
        assertTrue(dialog.isShowing)
        waitFor { questionsLoaded == 1 }
        dialog.login("admin", "admin123")
        waitFor { !dialog.isShowing }
        assertTrue(activity.prefs().getString("token", "")!!.isNotBlank())
        assertTrue(activity.prefs().getBoolean("initial_login_completed", false))
        waitFor { projectsShown(activity) }
        // An update prompt follows the first login, and it is dismissed before the second start.
        dialogShowing("发现新版本").dismiss()

        // A later start goes straight to the dashboard, and the update check waits its six hours.
        val again = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        waitFor { projectsShown(again) }
        assertFalse(latestDialog().isShowing)
    }

    @Test
    fun projectsAreSortedWithFiguresAggregatedFromTheirBuildings() {
        val activity = startLoggedIn().get()
        val texts = activity.texts()
        assertTrue(texts.indexOf("城南广场") < texts.indexOf("滨江花园"))
        assertTrue(texts.indexOf("1号楼  进度 60%  验收 20%  完工 30%") < texts.indexOf("2号楼  进度 40%  验收 10%  完工 20%"))
        assertTrue("华东分公司 · 华建集团 · 进度 50%" in texts)
        assertTrue("● 在线" in texts || "● 离线" in texts)
        val pie = activity.window.decorView.allViews().filterIsInstance<PieChartView>()[1]
        val values = PieChartView::class.java.getDeclaredField("values").apply { isAccessible = true }.get(pie)
        // These shares match the two building lines above: 完工 (30+20)/2 = 25, 验收 (20+10)/2 = 15,
        // 未完成 100 − 50 from the 50% progress, and 整改 10 fills the rest of that 50.
        assertEquals(listOf("完工" to 25, "验收" to 15, "整改" to 10, "未完成" to 50), values)
    }

    @Test
    fun projectsFallBackToTheLastLoadedCatalog() {
        val activity = startLoggedIn().get()
        // With the user logged out the load fails, and the last catalog stays on screen with a
        // toast about cached data.
        activity.logoutCurrentUser()
        activity.loadProjectsFromServer()
        waitFor { latestToast() == "项目加载失败，显示缓存数据" }
        assertTrue(projectsShown(activity))
    }

    @Test
    fun buildingsAndFloorsOpenTheViewerInOverviewMode() {
        val activity = startLoggedIn().get()
        activity.click("查看")
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, view.component!!.className)
        assertTrue(view.getBooleanExtra(MainActivity.EXTRA_MODEL_OVERVIEW_MODE, false))
        assertTrue(view.getBooleanExtra(MainActivity.EXTRA_RETURN_TO_DASHBOARD, false))
        assertEquals("城南广场", view.getStringExtra(MainActivity.EXTRA_OVERVIEW_PROJECT))
        assertEquals("A座", view.getStringExtra(MainActivity.EXTRA_OVERVIEW_BUILDING))
        // The default here is true, so this passes only if the extra is present and false.
        assertFalse(view.getBooleanExtra(MainActivity.EXTRA_AUTO_ENTER_AR, true))
        activity.click("AR")
        // The AR button sets the extra to true; its default here is false, so a missing extra
        // would fail.
        assertTrue(shadowOf(activity).nextStartedActivity.getBooleanExtra(MainActivity.EXTRA_AUTO_ENTER_AR, false))
        activity.click("    1层  ›")
        assertEquals("m4", shadowOf(activity).nextStartedActivity.getStringExtra(MainActivity.EXTRA_OVERVIEW_MODEL_ID))
    }

    @Test
    fun projectsAndBuildingsAreRenamedThenReloaded() {
        val activity = startLoggedIn().get()
        activity.click("重命名项目")
        latestDialog().apply { inputs()[0].setText("城南广场 二期") }.confirm()
        waitFor { "城南广场 二期" in activity.texts() }
        assertEquals("项目已重命名", latestToast())
        // A name with a space is found again by the next rename.
        activity.click("重命名项目")
        latestDialog().apply { inputs()[0].setText("城南广场二期") }.confirm()
        waitFor { "城南广场二期" in activity.texts() }
        // The second 重命名 match is the one for 1号楼, which the next check expects to be renamed.
        activity.click("重命名", 1)
        latestDialog().apply { inputs()[0].setText("一号楼") }.confirm()
        waitFor { activity.texts().any { it.startsWith("一号楼  进度 60%") } }
    }

    @Test
    fun aBuildingWithoutAnIdIsRenamedByItsNames() {
        val activity = startLoggedIn().get()
        val project = DashboardActivity.ProjectInfo("滨江花园")
        // With an empty id the building is found by its project and building name; the result is
        // true when the building was found and renamed, and false for the unknown 9号楼.
        assertTrue(activity.renameBuildingRequest(DashboardActivity.BuildingInfo(id = "", name = "2号楼"), project, "二 号楼"))
        assertTrue(activity.renameBuildingRequest(DashboardActivity.BuildingInfo(id = "", name = "二 号楼"), project, "二号楼"))
        assertFalse(activity.renameBuildingRequest(DashboardActivity.BuildingInfo(id = "", name = "9号楼"), project, "九号楼"))
        assertTrue(activity.fetchProjectsFromModelCatalog()!!.first { it.name == "滨江花园" }.buildings.any { it.name == "二号楼" })
    }

    @Test
    fun projectBranchAndCompanyAreSaved() {
        val activity = startLoggedIn().get()
        activity.click("基础信息", 1)
        val dialog = latestDialog()
        dialog.inputs()[0].setText("华南分公司")
        dialog.inputs()[1].setText("华建二局")
        dialog.confirm()
        waitFor { "华南分公司 · 华建二局 · 进度 50%" in activity.texts() }
        assertEquals("项目基础信息已更新", latestToast())
    }

    @Test
    fun aBuildingShowsItsQrMarkerDistribution() {
        val activity = startLoggedIn().get()
        activity.click("二维码", 1)
        val dialog = dialogShowing("1号楼 二维码分布（3）")
        val view = dialog.views().filterIsInstance<QrDistributionView>().single()
        @Suppress("UNCHECKED_CAST")
        val points = QrDistributionView::class.java.getDeclaredField("points").apply { isAccessible = true }.get(view) as List<DashboardActivity.QrMarkerPoint>
        assertEquals(listOf("QR-A1", "QR-A2", "QR-B1"), points.map { it.label })
    }

    @Test
    fun logoutFromTheAccountMenuClearsTheTokenAndOpensLogin() {
        val activity = startLoggedIn().get()
        menu(activity, "退出登录")
        // Logout removes the token key, so the lookup returns the null default rather than an
        // empty string.
        assertNull(activity.prefs().getString("token", null))
        val dialog = latestDialog()
        dialog.login("zhangsan", "zs123456")
        waitFor { !dialog.isShowing }
        assertTrue(activity.prefs().getString("token", "")!!.isNotBlank())
    }

    @Test
    fun passwordChangeNeedsTheOldPassword() {
        val activity = startLoggedIn().get()
        fun change(old: String) {
            menu(activity, "修改密码")
            latestDialog().apply { inputs()[0].setText(old); inputs()[1].setText("new-pass") }.confirm()
        }
        change("wrong")
        waitFor { latestToast() == "密码修改失败" }
        change("admin123")
        waitFor { latestToast() == "密码已修改" }
    }

    @Test
    fun adminsCreateEditAndDeactivateUsers() {
        val activity = startLoggedIn().get()
        menu(activity, "用户管理")
        // The user list is recognised by one row's text, and confirming it opens the create
        // dialog.
        dialogShowing("张三（zhangsan）").confirm()
        val create = latestDialog()
        // zip stops at the shorter list, so only the first three inputs are filled: user name,
        // display name and password.
        create.inputs().zip(listOf("lisi", "李四", "ls123456")).forEach { (input, text) -> input.setText(text) }
        val (type, project) = create.views().filterIsInstance<Spinner>()
        // Type 1 brings up the project spinner, and the test waits until it is shown before
        // picking 滨江花园 by position.
        type.setSelection(1)
        waitFor { project.isShown }
        project.setSelection((0 until project.count).first { project.getItemAtPosition(it) == "滨江花园" })
        create.confirm()
        waitFor { latestToast() == "用户已加入项目：滨江花园" }

        dialogShowing("李四（lisi）").click("编辑")
        latestDialog().apply { inputs()[1].setText("李四新") }.confirm()
        waitFor { latestToast() == "用户资料已保存" }

        val list = dialogShowing("李四新（lisi）")
        // The last 注销 button in the list is the one for lisi, as the confirmation title shows.
        list.views().filterIsInstance<TextView>().filter { it.text == "注销" }.last().performClick()
        dialogShowing("确定注销用户 lisi").confirm()
        waitFor { latestToast() == "用户已注销" }
        // After deactivation, the row for lisi is expected to show 滨江花园 and （已注销）.
        dialogShowing("李四新（lisi）滨江花园（已注销）")
    }

    @Test
    fun anOwnerAccountGetsItsDefaultProjectAndNonAdminsAreRefused() {
        val activity = startLoggedIn().get()
        // An owner with an empty project is created with a default project, building and floor
        // named after the display name; the same user name a second time is refused.
        activity.createAdminUserBlocking("wangwu", "王五", "ww123456", "owner", "")
        waitFor { latestToast() == "用户已创建：王五的项目 / 楼栋1 / 楼层1" }
        activity.createAdminUserBlocking("wangwu", "王五", "ww123456", "owner", "")
        waitFor { latestToast() == "用户名已存在" }

        menu(activity, "退出登录")
        latestDialog().apply { login("zhangsan", "zs123456") }.let { dialog -> waitFor { !dialog.isShowing } }
        menu(activity, "用户管理")
        // zhangsan is not an admin, so opening user management is refused.
        waitFor { latestToast() == "需要管理员权限" }
    }

    private fun DashboardActivity.createAdminUserBlocking(vararg args: String) {
        // runBlocking lets the test call the suspend createAdminUser directly, with the five
        // strings passed by position.
        runBlocking { createAdminUser(args[0], args[1], args[2], args[3], args[4]) }
    }

    @Test
    fun notificationsOpenTheirRectificationAndDeleteIt() {
        val activity = startLoggedIn().get()
        activity.click("通知")
        val list = dialogShowing("1号楼2层管线位置偏差")
        // An unread notification's text starts with ●, and clicking it opens the viewer focused on
        // rectification r1 of model m1.
        list.views().filterIsInstance<TextView>().first { it.text.startsWith("● 整改通知\n1号楼1层墙体开裂") }.performClick()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals("r1", view.getStringExtra(MainActivity.EXTRA_FOCUS_RECTIFICATION_ID))
        assertEquals("m1", view.getStringExtra(MainActivity.EXTRA_OVERVIEW_MODEL_ID))

        val token = activity.prefs().getString("token", "")!!
        // Polls the server until n1 reads as read, which opening it is expected to cause.
        waitFor { runBlocking { activity.fetchNotificationsFromServer(token) }!!.first { it.id == "n1" }.read }
        activity.click("通知")
        // A new dialog, not the first list, must be showing.
        val again = waitFor { latestDialog().takeIf { it !== list && it.isShowing } }
        // The read notification is now listed without the ● prefix.
        waitFor { again.views().filterIsInstance<TextView>().any { it.text == "整改通知\n1号楼1层墙体开裂，请尽快整改" } }
        again.views().filterIsInstance<TextView>().filter { it.text == "删除整改" }.last().performClick()
        waitFor { latestToast() == "整改已删除" }
        activity.click("通知")
        // The same rectification is still listed, and deleting it again is expected to report that
        // the record does not exist.
        dialogShowing("1号楼1层墙体开裂").views().filterIsInstance<TextView>().filter { it.text == "删除整改" }.last().performClick()
        waitFor { latestToast() == "整改记录不存在" }
    }

    @Test
    fun anUpdateIsDownloadedCheckedAndInstalled() {
        val controller = startLoggedIn()
        val activity = controller.get()
        // With no network, a manual check says that it failed.
        System.setProperty("https.proxyHost", "proxy.invalid")
        try {
            menu(activity, "检查更新")
            waitFor { latestToast() == "检查更新失败：proxy.invalid" }
        } finally {
            System.clearProperty("https.proxyHost")
        }
        // With the package tampered, the download fails its check and the install is abandoned.
        Stub.tamper("/app-release/moxing-1.2.apk")
        menu(activity, "检查更新")
        dialogShowing("发现新版本 v1.2").confirm()
        waitFor { latestToast() == "校验失败：安装包可能被篡改，已放弃安装" }

        // After Stub.start() is called again, the same check gets past verification to the
        // install-permission dialog.
        Stub.start()
        menu(activity, "检查更新")
        dialogShowing("发现新版本 v1.2").confirm()
        dialogShowing("需要安装权限")
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Pause and resume after install permission is granted; on resume the activity starts the
        // installer intent.
        controller.pause().resume()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The package is handed over as a content URI from the app's file provider.
        assertTrue(install.data.toString().startsWith("content://com.galnovik.moxingchuliar.fileprovider/"))
    }
}
