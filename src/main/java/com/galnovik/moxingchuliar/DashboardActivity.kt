/*
 * Runs the app's entry screen: until a login has completed it shows only a login dialog, and
 * afterwards it builds a dashboard of projects, buildings and floors from the server's model
 * catalog. Every server call goes through request, which adds the stored bearer token and returns
 * the status with the body, and callers wrap it in runCatching so failures turn into false, null,
 * empty lists or toasts. Network work runs on Dispatchers.IO inside lifecycleScope, and the views
 * are touched again only after returning to the main thread. A successful rename or metadata save
 * reloads the catalog, and the last catalog that loaded is kept in preferences for offline
 * display.
 */
package com.galnovik.moxingchuliar

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The launcher: native login with a captcha, then the projects of the model catalog with their
 * buildings, floors and progress, and the account menu (password, admin users, notifications,
 * updates).
 */
class DashboardActivity : AppCompatActivity() {

    /**
     * Every field has a default, so the class gets a no-argument constructor that Gson can use
     * when it reads the cached catalog back from preferences.
     */
    data class ProjectInfo(
        val name: String = "",
        val buildings: List<BuildingInfo> = emptyList(),
        val branch: String = "",
        val company: String = "",
    )

    /**
     * progress, accepted and completed are percentages taken from the building's first model;
     * floors holds one entry per model in the building's group.
     */
    data class BuildingInfo(
        val id: String = "",
        val name: String = "",
        val modelIds: List<String> = emptyList(),
        val progress: Int = 0,
        val accepted: Int = 0,
        val completed: Int = 0,
        val floors: List<FloorInfo> = emptyList(),
    )

    /**
     * modelId is what a floor row passes to the viewer, so tapping it opens that single model.
     */
    data class FloorInfo(val name: String = "", val modelId: String = "")

    /**
     * Built from one entry of the qr-markers response; a missing x or z becomes NaN, because
     * optDouble returns NaN.
     */
    data class QrMarkerPoint(val x: Float, val z: Float, val label: String)

    data class NotificationInfo(
        val id: String = "",
        val title: String = "",
        val message: String = "",
        val rectificationId: String = "",
        val modelId: String = "",
        val read: Boolean = false,
    )

    data class NotificationEnvelope(val items: List<NotificationInfo>? = null)

    /**
     * One Gson instance writes and reads the projects_cache JSON, so both directions use the same
     * mapping for ProjectInfo.
     */
    val gson = Gson()
    private var projectList: LinearLayout? = null
    private var networkLabel: TextView? = null
    /**
     * Holds the last catalog shown; the create-user dialog also fills its project spinner from it,
     * so that spinner is empty until a load or the cache has produced projects.
     */
    private var projects: List<ProjectInfo> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Until this flag is true, no dashboard views are created and the login dialog is the only
        // UI.
        if (prefs().getBoolean("initial_login_completed", false)) {
            initializeDashboard()
        } else {
            showLoginDialog(initialLogin = true)
        }
    }

    override fun onResume() {
        super.onResume()
        AppUpdater.installPendingIfAllowed(this)
    }

    private fun prefs() = getSharedPreferences("moxing", MODE_PRIVATE)

    /**
     * An absent token reads as "", which request treats as not logged in and sends no
     * Authorization header.
     */
    private fun token(): String = prefs().getString("token", "").orEmpty()

    // ---- Dashboard ----

    fun initializeDashboard() {
        // networkLabel and projectList exist only after this method runs, so updateNetworkState
        // and showProjects do nothing when called before it.
        networkLabel = TextView(this).apply { textSize = 13f }
        val notifications = Button(this).apply {
            text = "通知"
            setOnClickListener { showNotifications() }
        }
        val account = Button(this).apply { text = "账户" }
        account.setOnClickListener { showAccountMenu(account) }
        val bar = LinearLayout(this).apply {
            gravity = android.view.Gravity.CENTER_VERTICAL
            // Width 0 with weight 1 lets the label take all the leftover width, which pushes the
            // two buttons to the right end of the bar.
            addView(networkLabel, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(notifications)
            addView(account)
        }
        projectList = column()
        setContentView(column().apply {
            addView(bar)
            addView(ScrollView(this@DashboardActivity).apply { addView(projectList) })
        })
        updateNetworkState()
        loadProjectsFromServer()
        AppUpdater.maybeCheck(this)
    }

    fun updateNetworkState() {
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, no capabilities or no INTERNET capability all count as offline.
        val online = manager.activeNetwork?.let { manager.getNetworkCapabilities(it) }
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        networkLabel?.text = if (online) "● 在线" else "● 离线"
        networkLabel?.setTextColor(if (online) Color.rgb(22, 163, 74) else Color.rgb(100, 116, 139))
    }

    fun loadProjectsFromServer() {
        lifecycleScope.launch {
            val loaded = withContext(Dispatchers.IO) { loadedProjects() }
            // The cache is overwritten only by a successful load, so a failed request never
            // replaces good data with nothing.
            if (loaded != null) {
                prefs().edit().putString("projects_cache", gson.toJson(loaded)).apply()
            }
            // The last catalog that loaded is shown while the server can't be reached.
            projects = loaded ?: prefs().getString("projects_cache", null)
                ?.let { gson.fromJson<List<ProjectInfo>>(it, ProjectListTypeToken().type) }.orEmpty()
            // The toast appears on every failed load, even when the cache is also empty and the
            // list ends up showing only the no-projects label.
            if (loaded == null) Toast.makeText(this@DashboardActivity, "项目加载失败，显示缓存数据", Toast.LENGTH_SHORT).show()
            showProjects()
        }
    }

    private fun showProjects() {
        // Rebuilds the whole list from projects each time, so any earlier rows and their click
        // handlers are discarded.
        val list = projectList ?: return
        list.removeAllViews()
        if (projects.isEmpty()) list.addView(label("暂无项目"))
        for (project in projects.sortedWith(DashboardActivityProjectInfoComparator())) {
            // coerceAtLeast(1) avoids dividing by zero for a project without buildings, whose
            // averages then come out as 0.
            val count = project.buildings.size.coerceAtLeast(1)
            // Integer averages across buildings, for example progress 60 and 75 give 135 / 2 = 67.
            val progress = project.buildings.sumOf(BuildingProgressSelector) / count
            val accepted = project.buildings.sumOf(BuildingAcceptedSelector) / count
            val completed = project.buildings.sumOf(BuildingCompletedSelector) / count
            list.addView(label(project.name, 18f, bold = true))
            list.addView(label("${project.branch.ifBlank { "未设置分公司" }} · ${project.company.ifBlank { "未设置公司" }} · 进度 $progress%"))
            list.addView(PieChartView(this).apply {
                // The four slices are completed, accepted, the rest of the progress, and what
                // remains to 100; with progress 67, accepted 20 and completed 30 they are 30, 20,
                // 17 and 33, which sum to 100.
                setValues(completed, accepted, (progress - completed - accepted).coerceAtLeast(0), 100 - progress)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(140)))
            list.addView(row(
                button("重命名项目") { promptText("重命名项目", project.name, RenameProjectCallback(this, project)) },
                button("基础信息") { openMetadataDialog(project) },
            ))
            for (building in project.buildings.sortedWith(DashboardActivityBuildingInfoComparator())) {
                list.addView(label("${building.name}  进度 ${building.progress}%  验收 ${building.accepted}%  完工 ${building.completed}%", bold = true))
                // View and AR open the same building, and only the AR button sets autoEnterAR.
                list.addView(row(
                    button("查看") { openViewer(project, building) },
                    button("AR") { openViewer(project, building, autoEnterAR = true) },
                    button("重命名") { promptText("重命名楼栋", building.name, RenameBuildingCallback(this, project, building)) },
                    button("二维码") { showQrDistribution(building) },
                ))
                for (floor in building.floors.sortedWith(DashboardActivityFloorInfoComparator())) {
                    list.addView(label("    ${floor.name}  ›").apply {
                        setOnClickListener { openViewer(project, building, floor.modelId) }
                    })
                }
            }
        }
    }

    /**
     * An empty modelId is passed when no single floor was chosen, as the building buttons do.
     */
    private fun openViewer(project: ProjectInfo, building: BuildingInfo, modelId: String = "", autoEnterAR: Boolean = false) {
        startActivity(Intent(this, MainActivity::class.java).apply {
            putExtra(MainActivity.EXTRA_MODEL_OVERVIEW_MODE, true)
            putExtra(MainActivity.EXTRA_OVERVIEW_PROJECT, project.name)
            putExtra(MainActivity.EXTRA_OVERVIEW_BUILDING, building.name)
            putExtra(MainActivity.EXTRA_OVERVIEW_MODEL_ID, modelId)
            putExtra(MainActivity.EXTRA_RETURN_TO_DASHBOARD, true)
            putExtra(MainActivity.EXTRA_AUTO_ENTER_AR, autoEnterAR)
        })
    }

    /**
     * Returns null on any failure, including a non-2xx status through check or a body without a
     * models array, so the caller falls back to the cache.
     */
    fun fetchProjectsFromModelCatalog(): List<ProjectInfo>? = runCatching {
        val (status, body) = request("/api/models", "GET")
        check(status in 200..299) { "HTTP $status" }
        val models = JSONObject(body).getJSONArray("models")
        // LinkedHashMap keeps projects in the order the models first appear; a model without a
        // project key is grouped under "".
        val byProject = LinkedHashMap<String, MutableList<JSONObject>>()
        for (i in 0 until models.length()) {
            val model = models.getJSONObject(i)
            byProject.getOrPut(model.optString("project")) { mutableListOf() }.add(model)
        }
        // groupBy also keeps first-seen order, so buildings follow the server's order before the
        // comparator sorts them for display.
        byProject.map { (name, items) ->
            val buildings = items.groupBy { it.optString("building") }.map { (buildingName, floors) ->
                val first = floors.first()
                BuildingInfo(
                    id = first.optString("buildingId"),
                    name = buildingName,
                    modelIds = floors.map { it.optString("id") },
                    progress = first.optInt("progress"),
                    accepted = first.optInt("accepted"),
                    completed = first.optInt("completed"),
                    floors = floors.map { FloorInfo(it.optString("floor"), it.optString("id")) },
                )
            }
            // branch and company come from the project's first model only; values on later models
            // are ignored.
            ProjectInfo(name, buildings, items.first().optString("branch"), items.first().optString("company"))
        }
    }.getOrNull()

    // ---- Renames, metadata and QR points ----

    private fun promptText(title: String, initial: String, onConfirm: (String) -> Unit) {
        // Prefilled with the current name, so the confirm check below can detect that nothing
        // changed.
        val input = input("名称").apply { setText(initial) }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(column().apply { addView(input) })
            .setPositiveButton("确定") { _, _ ->
                val name = input.text.toString().trim()
                // A blank name or an unchanged name closes the dialog without calling onConfirm,
                // so no request is sent.
                if (name.isNotEmpty() && name != initial) onConfirm(name)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    fun renameProjectOnServer(project: ProjectInfo, newName: String) {
        // renameProjectRequest runs on the IO dispatcher through runAndReload, which reports the
        // result with one of these two messages.
        runAndReload("项目已重命名", "项目重命名失败") { renameProjectRequest(project, newName) }
    }

    fun renameBuildingOnServer(project: ProjectInfo, building: BuildingInfo, newName: String) {
        runAndReload("楼栋已重命名", "楼栋重命名失败") { renameBuildingRequest(building, project, newName) }
    }

    /**
     * call must not touch views, because it runs on Dispatchers.IO; the toast and the reload
     * happen back on the main thread.
     */
    private fun runAndReload(success: String, failure: String, call: () -> Boolean) {
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) { call() }
            Toast.makeText(this@DashboardActivity, if (ok) success else failure, Toast.LENGTH_SHORT).show()
            // The catalog is refetched only after success, so the renamed item reappears under its
            // new name and sort position.
            if (ok) loadProjectsFromServer()
        }
    }

    fun patchName(path: String, newName: String): Boolean = runCatching {
        // Any exception, such as a timeout or a bad host, yields false rather than propagating.
        request(path, "PATCH", JSONObject().put("name", newName)).first in 200..299
    }.getOrDefault(false)

    /**
     * Each name is encoded as its own path segment, so a space or slash inside a name cannot split
     * the path.
     */
    fun patchBuildingName(projectName: String, buildingName: String, newName: String): Boolean =
        patchName("/api/projects/${encode(projectName)}/buildings/${encode(buildingName)}", newName)

    private fun openMetadataDialog(project: ProjectInfo) {
        val branch = input("分公司").apply { setText(project.branch) }
        val company = input("公司").apply { setText(project.company) }
        AlertDialog.Builder(this)
            .setTitle("项目基础信息")
            .setView(column().apply { addView(branch); addView(company) })
            .setPositiveButton("保存") { _, _ -> lifecycleScope.launch { saveMetadataAndNotify(project, branch, company) } }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Trims both fields before sending, so surrounding spaces typed into the dialog are never
     * stored.
     */
    fun saveProjectMetadata(project: ProjectInfo, branch: String, company: String): Boolean =
        patchProjectMetadata(project.name, branch.trim(), company.trim())

    fun patchProjectMetadata(name: String, branch: String, company: String): Boolean = runCatching {
        request("/api/projects/${encode(name)}/metadata", "PATCH", JSONObject().put("branch", branch).put("company", company))
            .first in 200..299
    }.getOrDefault(false)

    /**
     * The points are fetched on IO first, and the dialog opens only after they arrive, with the
     * count in its title.
     */
    private fun showQrDistribution(building: BuildingInfo) {
        lifecycleScope.launch {
            val points = withContext(Dispatchers.IO) { qrMarkerPointsFor(building) }
            AlertDialog.Builder(this@DashboardActivity)
                .setTitle("${building.name} 二维码分布（${points.size}）")
                .setView(QrDistributionView(this@DashboardActivity, points).apply {
                    // The dialog's view gets both layout params and a minimum height of 320dp, so
                    // the view keeps that height inside the dialog.
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(320))
                    minimumHeight = dp(320)
                })
                .setPositiveButton("关闭", null)
                .show()
        }
    }

    fun fetchQrMarkerPoints(modelIds: List<String>): List<QrMarkerPoint> = runCatching {
        // The ids are joined before encoding, so ["a","b"] is sent as a%2Cb.
        val (status, body) = request("/api/qr-markers?modelIds=${encode(modelIds.joinToString(","))}", "GET")
        check(status in 200..299) { "HTTP $status" }
        val points = JSONObject(body).getJSONArray("points")
        (0 until points.length()).map { i ->
            val point = points.getJSONObject(i)
            // optString gives "" for a missing label, while missing coordinates become NaN.
            QrMarkerPoint(point.optDouble("x").toFloat(), point.optDouble("z").toFloat(), point.optString("label"))
        }
    }.getOrDefault(emptyList())

    // ---- Account menu ----

    private fun showAccountMenu(anchor: View) {
        val menu = column().apply { setBackgroundColor(Color.WHITE) }
        // The popup is 180dp wide and focusable, so it takes focus while open.
        val popup = PopupWindow(menu, dp(180), ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popup.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        // Each action receives the popup so it can dismiss it before doing its work.
        val items = listOf(
            "登录" to DismissAndOpenLogin(popup, this),
            "退出登录" to DismissLogoutAndOpenLogin(popup, this),
            "修改密码" to DismissAndChangePassword(popup, this),
            "用户管理" to DismissAndShowAdminUsers(popup, this),
            "检查更新" to DismissAndCheckUpdates(popup, this),
        )
        for ((title, action) in items) {
            // Every row gets a click listener that calls its action with no arguments.
            menu.addView(label(title, 16f).apply { setOnClickListener { action() } })
        }
        popup.showAsDropDown(anchor)
    }

    fun logoutCurrentUser() {
        // Only the token is removed; the initial-login flag and the projects cache stay in
        // preferences.
        prefs().edit().remove("token").apply()
    }

    fun openChangePasswordDialog() {
        val old = input("原密码", password = true)
        val new = input("新密码", password = true)
        AlertDialog.Builder(this)
            .setTitle("修改密码")
            .setView(column().apply { addView(old); addView(new) })
            .setPositiveButton("确定") { _, _ ->
                lifecycleScope.launch { changePasswordAndShowResult(old.text.toString(), new.text.toString()) }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    fun changePasswordOnServer(oldPassword: String, newPassword: String): Boolean = runCatching {
        // Any non-2xx status or exception gives false.
        request("/api/auth/password", "POST", JSONObject().put("oldPassword", oldPassword).put("newPassword", newPassword))
            .first in 200..299
    }.getOrDefault(false)

    // ---- Login ----

    fun openLoginDialog() = showLoginDialog(initialLogin = false)

    /**
     * initialLogin makes the dialog uncancellable and hides the cancel button, so the first login
     * cannot be skipped.
     */
    private fun showLoginDialog(initialLogin: Boolean) {
        val name = input("账号")
        val password = input("密码", password = true)
        val question = label("验证码题目加载中…")
        val answer = input("验证码答案")
        // A shared mutable holder, so the captcha loader can store a new id that the login button
        // listener reads when it is clicked.
        val captchaId = Ref.ObjectRef<String>().apply { element = "" }
        // Tapping the question loads a new one, for when the current question is hard to read.
        question.setOnClickListener { loadCaptchaQuestion(question, answer, captchaId) }
        // The positive button gets a null listener here; the show listener replaces it.
        val dialog = AlertDialog.Builder(this)
            .setTitle("登录")
            .setView(column().apply { addView(name); addView(password); addView(question); addView(answer) })
            .setPositiveButton("登录", null)
            .setCancelable(!initialLogin)
            .apply { if (!initialLogin) setNegativeButton("取消", null) }
            .create()
        // Wiring happens on show because getButton returns the dialog's button only after the
        // dialog has been shown.
        dialog.setOnShowListener(LoginDialogShowListener(dialog, name, password, answer, captchaId, this, initialLogin, question))
        dialog.show()
    }

    fun loadCaptchaQuestion(question: TextView, input: EditText, captchaId: Ref.ObjectRef<String>) {
        // The old answer is cleared first, so it cannot be sent with the new captcha id.
        input.setText("")
        lifecycleScope.launch { fetchCaptchaQuestion(captchaId, question) }
    }

    fun fetchCaptcha(): Pair<String, String> = runCatching {
        // The status is not checked; an error body without id or question yields empty strings,
        // and any exception yields "" to "".
        val json = JSONObject(request("/api/captcha", "GET").second)
        json.optString("id") to json.optString("question")
    }.getOrDefault("" to "")

    fun loginToServer(name: String, password: String, captchaId: String, captchaAnswer: String): Boolean = runCatching {
        val payload = JSONObject().put("username", name).put("password", password)
            .put("captchaId", captchaId).put("captchaAnswer", captchaAnswer)
        // The body is parsed before the status is checked, so a body that is not JSON throws and
        // runCatching returns false.
        val (status, body) = request("/api/auth/login", "POST", payload)
        val token = JSONObject(body).optString("token")
        // Both a 2xx status and a non-blank token are needed; only then is the token stored for
        // later requests.
        if (status !in 200..299 || token.isBlank()) return@runCatching false
        prefs().edit().putString("token", token).apply()
        true
    }.getOrDefault(false)

    // ---- Admin users ----

    fun showAdminUsers() {
        lifecycleScope.launch {
            // The result object carries either the parsed JSON or the error whose message is shown
            // below.
            val result = withContext(Dispatchers.IO) { fetchAdminUsersResult() }
            val json = result.getOrElse {
                Toast.makeText(this@DashboardActivity, it.message ?: "用户列表加载失败", Toast.LENGTH_LONG).show()
                return@launch
            }
            val users = json.optJSONArray("users")
            val list = column()
            // Declared before the loop so the row buttons can close the list dialog; it is
            // assigned before any button can be clicked.
            var dialog: AlertDialog? = null
            for (i in 0 until (users?.length() ?: 0)) {
                // The !! cannot fail here, because a null users array makes the loop count 0.
                val user = users!!.getJSONObject(i)
                val name = user.optString("name")
                // Users without an active field count as active and get no suffix.
                val state = if (user.optBoolean("active", true)) "" else "（已注销）"
                list.addView(label("${user.optString("displayName")}（$name）${user.optString("project")}$state", bold = true))
                list.addView(row(
                    button("编辑") { dialog?.dismiss(); openEditUserDialog(user) },
                    button("注销") { dialog?.dismiss(); confirmDeactivate(name) },
                ))
            }
            dialog = AlertDialog.Builder(this@DashboardActivity)
                .setTitle("用户管理")
                .setView(ScrollView(this@DashboardActivity).apply { addView(list) })
                .setPositiveButton("新建用户") { _, _ -> openCreateUserDialog() }
                .setNegativeButton("关闭", null)
                .show()
        }
    }

    /**
     * Throws for any non-2xx status, with the server's error field as message or, without one, a
     * message such as HTTP 403; a body that is not JSON becomes an empty object.
     */
    fun adminUserRequest(path: String, method: String, payload: JSONObject? = null): JSONObject {
        val (status, body) = request(path, method, payload)
        val json = runCatching { JSONObject(body) }.getOrDefault(JSONObject())
        if (status !in 200..299) throw IllegalStateException(json.optString("error").ifBlank { "HTTP $status" })
        return json
    }

    private fun openCreateUserDialog() {
        val name = input("用户名")
        val displayName = input("显示名称")
        val password = input("密码", password = true)
        val accountType = Spinner(this).apply {
            adapter = ArrayAdapter(this@DashboardActivity, android.R.layout.simple_spinner_dropdown_item, listOf("新建项目账号", "加入已有项目"))
        }
        // The project label and spinner start hidden; the account-type listener receives both
        // views.
        val projectLabel = label("所属项目").apply { visibility = View.GONE }
        val project = Spinner(this).apply {
            // Items are the names of the projects currently loaded, in their stored order.
            adapter = ArrayAdapter(this@DashboardActivity, android.R.layout.simple_spinner_dropdown_item, projects.map { it.name })
            visibility = View.GONE
        }
        // The listener is set before the dialog shows, so the initial selection is handled as
        // well.
        accountType.onItemSelectedListener = ProjectVisibilityListener(projectLabel, project)
        AlertDialog.Builder(this)
            .setTitle("新建用户")
            .setView(column().apply {
                addView(name); addView(displayName); addView(password); addView(accountType); addView(projectLabel); addView(project)
            })
            .setPositiveButton("创建", CreateUserListener(name, displayName, password, accountType, project, this))
            .setNegativeButton("取消", null)
            .show()
    }

    private fun openEditUserDialog(user: JSONObject) {
        val original = user.optString("name")
        // This order must match the argument order of SaveEditedUserListener and of
        // onEditUserSave: name, displayName, password, phone, email, project.
        val fields = listOf("name" to "用户名", "displayName" to "显示名称", "password" to "新密码（留空不改）", "phone" to "手机", "email" to "邮箱", "project" to "所属项目")
        // Every field except password is prefilled from the user JSON, and a missing key shows as
        // empty.
        val inputs = fields.map { (key, hint) ->
            input(hint, password = key == "password").apply { if (key != "password") setText(user.optString(key)) }
        }
        AlertDialog.Builder(this)
            .setTitle("编辑用户 $original")
            .setView(ScrollView(this).apply { addView(column().apply { inputs.forEach { addView(it) } }) })
            .setPositiveButton("保存", SaveEditedUserListener(inputs[0], inputs[1], inputs[2], inputs[3], inputs[4], inputs[5], this, original))
            .setNegativeButton("取消", null)
            .show()
    }

    private fun confirmDeactivate(name: String) {
        AlertDialog.Builder(this)
            .setTitle("注销用户")
            .setMessage("确定注销用户 $name？注销后该账号无法登录。")
            .setPositiveButton("注销") { _, _ -> lifecycleScope.launch(block = DeactivateAdminUser(name, this)) }
            .setNegativeButton("取消", null)
            .show()
    }

    // ---- Notifications ----

    private fun showNotifications() {
        // The token is read once on the main thread and passed along, so the fetch and any later
        // mark-read use the same value.
        val token = token()
        lifecycleScope.launch {
            val items = withContext(Dispatchers.IO) { fetchNotificationsFromServer(token) }
            // null means the fetch failed; an empty list instead shows the no-notifications label.
            if (items == null) {
                Toast.makeText(this@DashboardActivity, "通知加载失败", Toast.LENGTH_SHORT).show()
                return@launch
            }
            val list = column()
            var dialog: AlertDialog? = null
            if (items.isEmpty()) list.addView(label("暂无通知"))
            for (info in items) {
                // Unread notifications are bold and prefixed with a dot.
                list.addView(label("${if (info.read) "" else "● "}${info.title}\n${info.message}", bold = !info.read).apply {
                    setOnClickListener { dialog?.dismiss(); openNotification(info, token) }
                })
                // The delete button appears only for notifications linked to a rectification.
                if (info.rectificationId.isNotBlank()) {
                    list.addView(row(button("删除整改") { dialog?.dismiss(); deleteRectification(info) }))
                }
            }
            dialog = AlertDialog.Builder(this@DashboardActivity)
                .setTitle("通知")
                .setView(ScrollView(this@DashboardActivity).apply { addView(list) })
                .setNegativeButton("关闭", null)
                .show()
        }
    }

    private fun openNotification(info: NotificationInfo, token: String) {
        // Marking as read runs on IO without being awaited, so the viewer opens at once whether or
        // not the request succeeds.
        lifecycleScope.launch(Dispatchers.IO) { markNotificationRead(info, token) }
        // Unlike openViewer, no project or building names are passed, only the model and the
        // rectification to focus.
        startActivity(Intent(this, MainActivity::class.java).apply {
            putExtra(MainActivity.EXTRA_MODEL_OVERVIEW_MODE, true)
            putExtra(MainActivity.EXTRA_OVERVIEW_MODEL_ID, info.modelId)
            putExtra(MainActivity.EXTRA_FOCUS_RECTIFICATION_ID, info.rectificationId)
            putExtra(MainActivity.EXTRA_RETURN_TO_DASHBOARD, true)
        })
    }

    private fun deleteRectification(info: NotificationInfo) {
        lifecycleScope.launch {
            // The block returns an error message or null; null is treated as success and shows the
            // deleted message.
            val error = withContext(Dispatchers.IO, DeleteRectificationRequest(info.rectificationId, info.modelId, this@DashboardActivity))
            Toast.makeText(this@DashboardActivity, error ?: "整改已删除", Toast.LENGTH_SHORT).show()
        }
    }

    // ---- Requests and views ----

    private fun request(path: String, method: String, payload: JSONObject? = null): Pair<Int, String> {
        // Every path is appended to SERVER_BASE, so paths must start with a slash.
        val conn = URL("$SERVER_BASE$path").openConnection() as HttpURLConnection
        conn.requestMethod = method
        // Connect and read each time out after 8000 ms, which throws, and the runCatching in the
        // callers turns that into failure.
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        conn.setRequestProperty("Accept", "application/json")
        // The Authorization header is sent only when a token is stored.
        token().takeIf { it.isNotBlank() }?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        if (payload != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // toByteArray encodes as UTF-8, which matches the charset in the header above.
            conn.outputStream.use { it.write(payload.toString().toByteArray()) }
        }
        val status = conn.responseCode
        // Non-2xx bodies come from the error stream so error JSON can still be read; a null stream
        // yields an empty body.
        val stream = if (status in 200..299) conn.inputStream else conn.errorStream
        return status to (stream?.bufferedReader()?.use { it.readText() } ?: "")
    }

    /**
     * URLEncoder is made for form data and turns a space into +, so "A B" becomes A+B and then
     * A%20B; a literal plus was already %2B and stays as it is.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /**
     * Truncates toward zero; at density 2.75, dp(16) is 44 pixels.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun column() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(8), dp(16), dp(8))
    }

    /**
     * LinearLayout defaults to horizontal, so the views are laid out side by side.
     */
    private fun row(vararg views: View) = LinearLayout(this).apply { views.forEach { addView(it) } }

    private fun label(text: String, size: Float = 14f, bold: Boolean = false) = TextView(this).apply {
        this.text = text
        textSize = size
        setPadding(0, dp(6), 0, dp(6))
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    private fun button(text: String, onClick: () -> Unit) = Button(this).apply {
        this.text = text
        setOnClickListener { onClick() }
    }

    private fun input(hint: String, password: Boolean = false) = EditText(this).apply {
        this.hint = hint
        isSingleLine = true
        // Password fields hide their text; all fields stay single-line.
        if (password) inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }

    companion object {
        private const val SERVER_BASE = "https://models.example"

        /** The edit-user dialog's save: blank fields are left out of the update. */
        fun onEditUserSave(
            nameInput: EditText, displayNameInput: EditText, passwordInput: EditText,
            phoneInput: EditText, emailInput: EditText, projectInput: EditText,
            activity: DashboardActivity, originalName: String, dialog: DialogInterface, which: Int,
        ) {
            val payload = JSONObject()
            listOf("name" to nameInput, "displayName" to displayNameInput, "password" to passwordInput,
                "phone" to phoneInput, "email" to emailInput, "project" to projectInput).forEach { (key, input) ->
                input.text.toString().trim().takeIf { it.isNotEmpty() }?.let { payload.put(key, it) }
            }
            // The payload contains only non-blank fields, so an empty password box sends no
            // password key and leaves the password unchanged.
            activity.lifecycleScope.launch { activity.saveEditedAdminUser(originalName, payload) }
        }

        /** The login dialog's positive button is wired here, so a failed login keeps it open. */
        fun onLoginDialogShow(
            alertDialog: AlertDialog, nameInput: EditText, passwordInput: EditText, captchaInput: EditText,
            captchaId: Ref.ObjectRef<String>, activity: DashboardActivity, initialLogin: Boolean,
            question: TextView, dialog: DialogInterface,
        ) {
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                LoginButtonListener(nameInput, passwordInput, captchaInput, captchaId, activity, alertDialog, initialLogin, question)
            )
            // The first captcha question is fetched as soon as the dialog appears.
            activity.loadCaptchaQuestion(question, captchaInput, captchaId)
        }

        fun onLoginButtonClick(
            nameInput: EditText, passwordInput: EditText, captchaInput: EditText, captchaId: Ref.ObjectRef<String>,
            activity: DashboardActivity, alertDialog: AlertDialog, initialLogin: Boolean, question: TextView, view: View,
        ) {
            // Name and captcha answer are trimmed, but the password is sent exactly as typed.
            activity.lifecycleScope.launch {
                activity.completeLogin(
                    alertDialog, initialLogin, nameInput.text.toString().trim(), passwordInput.text.toString(),
                    captchaId, captchaInput.text.toString().trim(), question, captchaInput,
                )
            }
        }

        /** The create-user dialog's confirm: account type 1 joins the project chosen below it. */
        fun onCreateUserConfirm(
            nameInput: EditText, displayNameInput: EditText, passwordInput: EditText,
            accountTypeSpinner: Spinner, projectSpinner: Spinner, activity: DashboardActivity,
            dialog: DialogInterface, which: Int,
        ) {
            // Position 0 creates an owner with project "", and position 1 creates a member of the
            // selected project, or "" if nothing is selected.
            val member = accountTypeSpinner.selectedItemPosition == 1
            val project = if (member) projectSpinner.selectedItem?.toString().orEmpty() else ""
            activity.lifecycleScope.launch {
                activity.createAdminUser(
                    nameInput.text.toString().trim(), displayNameInput.text.toString().trim(),
                    passwordInput.text.toString(), if (member) "member" else "owner", project,
                )
            }
        }
    }
}
