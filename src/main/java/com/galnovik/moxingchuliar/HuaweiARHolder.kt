/*
 * Keeps one HiAR session per process, together with its world-tracking config, an augmented-image
 * database and a map from database indices to marker ids. session() creates the session lazily
 * under a lock. prepare() builds the image database on a background thread and skips the build
 * when the marker signature matches the current database. ensureConfigured() or reconfigure() puts
 * the database into the config and configures the session. Every callback from prepare() is posted
 * to the main looper, and only one callback can wait on a running build.
 */
package com.galnovik.moxingchuliar

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.huawei.hiar.ARAugmentedImageDatabase
import com.huawei.hiar.ARConfigBase
import com.huawei.hiar.AREnginesApk
import com.huawei.hiar.ARSession
import com.huawei.hiar.ARWorldTrackingConfig

/**
 * 进程级 HiAR 会话单例。
 *
 * 会话只创建一次，这里绝不 close()。
 * 标记图变化时只重建图像库并 configure。
 */
object HuaweiARHolder {
    private const val TAG = "HuaweiARHolder"

    /**
     * Guards session creation, plus the handoff of pendingReady, pendingMarkers and the build
     * results between the build thread and the main thread.
     */
    private val lock = Any()
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile var session: ARSession? = null
        private set
    @Volatile var config: ARWorldTrackingConfig? = null
        private set
    @Volatile var database: ARAugmentedImageDatabase? = null
        private set
    /**
     * Set to false when a session is created. A new database from prepare() leaves it true, so
     * only reconfigure() applies that database to a session that is already configured.
     */
    @Volatile var configured = false
        private set
    /**
     * The signature of the marker set behind database; it is set only when a build succeeds.
     */
    @Volatile var signature: String? = null
        private set
    @Volatile var buildInProgress = false
        private set
    private var pendingReady: ((Boolean) -> Unit)? = null
    private var pendingMarkers: Map<String, QRMarkerMetadata>? = null
    /** addImage() 返回的 index -> 标记 ID，index 仅在当前 database 有效。 */
    @Volatile var indexToId: Map<Int, String> = emptyMap()
        private set

    /** 最近一次创建会话 / configure 的失败原因，便于诊断。 */
    @Volatile
    var lastSessionError: Throwable? = null
        private set
    @Volatile
    var lastConfigureError: Throwable? = null
        private set

    /**
     * Only ids and physical widths go into the key, sorted by id. For example, {"b": 0.1, "a":
     * 0.2} gives "a:0.2|b:0.1", and any map with the same ids and widths gives the same key
     * whatever its images.
     */
    fun signatureOf(markers: Map<String, QRMarkerMetadata>): String =
        markers.entries.sortedBy { it.key }.joinToString("|") { (id, m) ->
            "$id:${m.physicalWidthMeters}"
        }

    /**
     * 取出（或创建）唯一进程级会话。绝不 close()。
     * @return 会话；若创建失败返回 null 并把原因记入 [lastSessionError]。
     */
    fun session(context: Context): ARSession? {
        // This is the fast path without the lock; the check is repeated inside the lock so that
        // two threads racing here create only one session.
        session?.let { return it }
        synchronized(lock) {
            session?.let { return it }
            return try {
                // The session is built from the application context, not from the context passed
                // in.
                val s = ARSession(context.applicationContext)
                val cfg = ARWorldTrackingConfig(s)
                cfg.updateMode = ARConfigBase.UpdateMode.LATEST_CAMERA_IMAGE
                cfg.planeFindingMode = ARConfigBase.PlaneFindingMode.ENABLE
                // 尝试自动对焦，失败则忽略。
                val focusApplied = runCatching {
                    cfg.focusMode = ARConfigBase.FocusMode.AUTO_FOCUS
                }.isSuccess
                Log.d(TAG, "AR config focus AUTO_FOCUS applied=$focusApplied")
                session = s
                config = cfg
                // A fresh session has not been configured yet, so the next ensureConfigured()
                // configures it.
                configured = false
                Log.d(TAG, "AR session created")
                s
            } catch (t: Throwable) {
                // On failure session stays null, so the next call tries to create it again.
                lastSessionError = t
                Log.e(TAG, "AR session create failed: ${t.javaClass.simpleName}: ${t.message}", t)
                null
            }
        }
    }

    /** 若设备支持华为 AR Engine，则在后台预构建标记图库；否则跳过。 */
    fun prepareIfAvailable(context: Context, markers: Map<String, QRMarkerMetadata>) {
        if (markers.isEmpty()) return
        // An exception from the availability check counts as unsupported, and so does a null
        // result.
        val available = runCatching { AREnginesApk.checkAvailability(context) }.getOrNull()
        if (available?.isSupported() != true) return
        prepare(context, markers)
    }

    /**
     * 在后台线程构建图像库；若标记签名未变且图像库已存在，直接回调 true。
     * 构建进行中时记下回调与标记，构建完成后在主线程通知；标记不同则先用它们再构建一次。
     */
    fun prepare(
        context: Context,
        markers: Map<String, QRMarkerMetadata>,
        onReady: ((Boolean) -> Unit)? = null,
    ) {
        if (markers.isEmpty()) {
            mainHandler.post { onReady?.invoke(false) }
            return
        }
        val sig = signatureOf(markers)
        if (sig == signature && database != null) {
            mainHandler.post { onReady?.invoke(true) }
            return
        }
        // Only one waiting callback is kept. A later caller during a build replaces the earlier
        // one, and that earlier one is never called. Its markers are built after this build when
        // they differ.
        if (buildInProgress) {
            synchronized(lock) {
                pendingReady = onReady
                pendingMarkers = markers
            }
            return
        }

        // No build starts without a session, and the callback still receives false on the main
        // thread.
        val s = session(context)
        if (s == null) {
            mainHandler.post { onReady?.invoke(false) }
            return
        }

        // Set before the thread starts, so a call that arrives meanwhile stores its callback as
        // pending instead of starting a second build.
        buildInProgress = true
        Thread {
            val startedAt = System.nanoTime()
            var built: ARAugmentedImageDatabase? = null
            var builtIndex: Map<Int, String> = emptyMap()
            try {
                val db = ARAugmentedImageDatabase(s)
                val indexMap = mutableMapOf<Int, String>()
                markers.forEach { (id, meta) ->
                    val idx = db.addImage(id, meta.image, meta.physicalWidthMeters)
                    // addImage reports failure with a negative index. Such markers are logged and
                    // left out of indexMap, but the database is still kept.
                    if (idx >= 0) indexMap[idx] = id else Log.e(TAG, "addImage failed: $id")
                }
                built = db
                builtIndex = indexMap
            } catch (e: Exception) {
                Log.e(TAG, "image database build failed: ${e.message}", e)
            }
            val db = built
            val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000

            // The flag and the new database, signature and index map change together inside one
            // locked block.
            synchronized(lock) {
                buildInProgress = false
                if (db != null) {
                    // configured is not reset here, so callers apply the new database through
                    // reconfigure().
                    database = db
                    signature = sig
                    indexToId = builtIndex
                    Log.d(TAG, "image database ready: ${builtIndex.size} markers (${elapsedMs}ms) map=$builtIndex")
                }
            }
            // Callbacks always run on the main thread: this call's onReady first, then any
            // callback stored while the build ran, after a build of its own when its markers
            // differ.
            mainHandler.post {
                onReady?.invoke(db != null)
                val pending: ((Boolean) -> Unit)?
                val next: Map<String, QRMarkerMetadata>?
                synchronized(lock) {
                    pending = pendingReady
                    pendingReady = null
                    next = pendingMarkers
                    pendingMarkers = null
                }
                // Example: a build for set A runs while a caller passes set B. After A finishes,
                // onReady gets A's result, and because B's signature differs, prepare() builds B
                // with the stored callback. If B matched A, that callback would get A's result
                // directly. buildInProgress was cleared before this post.
                if (next != null && signatureOf(next) != sig) prepare(context, next, pending) else pending?.invoke(db != null)
            }
        }.start()
    }

    /**
     * 若会话尚未配置，则用当前图像库配置会话；已配置时直接返回 true。
     */
    fun ensureConfigured(): Boolean {
        // Returns false, with no error recorded, when no session exists yet.
        val s = session ?: return false
        val cfg = config ?: return false
        // Once configured, later calls return true without touching the config, even if database
        // has changed since then.
        if (configured) return true
        return try {
            lastConfigureError = null
            // With no database built yet, the config is passed on without setting an image
            // database, and configured still becomes true.
            database?.let { cfg.setAugmentedImageDatabase(it) }
            s.configure(cfg)
            configured = true
            Log.d(TAG, "session configured (db=${database != null})")
            true
        } catch (e: Exception) {
            // configured keeps its old value, so a later call tries again.
            lastConfigureError = e
            Log.e(TAG, "session configure failed: ${e.javaClass.simpleName}: ${e.message}", e)
            false
        }
    }

    /**
     * 不论是否已配置，都用当前图像库重新配置会话。
     */
    fun reconfigure(): Boolean {
        // Runs the same steps as ensureConfigured but skips the configured check, so a database
        // built after the first configure takes effect here.
        val s = session ?: return false
        val cfg = config ?: return false
        return try {
            lastConfigureError = null
            database?.let { cfg.setAugmentedImageDatabase(it) }
            s.configure(cfg)
            configured = true
            Log.d(TAG, "session reconfigured (db=${database != null})")
            true
        } catch (e: Exception) {
            lastConfigureError = e
            Log.e(TAG, "session reconfigure failed: ${e.javaClass.simpleName}: ${e.message}", e)
            false
        }
    }
}
