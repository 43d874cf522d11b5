/*
 * Helpers for Robolectric UI tests. Stub starts the local server once per JVM and records its URL
 * in a system property, and launchActivity reads it before building the activity. idle and
 * waitUntil advance the main looper's clock while the IO threads run in real time. nodes() gathers
 * Compose semantics from every window, which lets texts, click, scrollBy and type work by the
 * labels a user sees. Hold blocks chosen HTTP requests inside the logger's publish call, so tests
 * can make answers arrive late.
 */
package com.garvivex.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.TYPE_BASE_APPLICATION
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineDispatcher
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.coroutines.EmptyCoroutineContext

/**
 * The server stub (stubs/server.py), started once for the test JVM on a free port of this
 * machine, unless the system property "garvivex.site" already points the app at a site.
 */
object Stub {
    // OkHttp's request log (level BODY in RetrofitClient) is kept out of the test output.
    private val httpLog = Logger.getLogger("okhttp3.OkHttpClient").apply { level = Level.WARNING }

    /**
     * Lazy, so start runs at most once per JVM. A property that is already set skips the server
     * entirely, and a started server's URL is written back to the property.
     */
    val site: String by lazy {
        System.getProperty("garvivex.site") ?: start().also { System.setProperty("garvivex.site", it) }
    }

    private fun start(): String {
        // Port 0 makes the OS pick a free port; the socket is closed before the server binds that
        // number.
        val port = ServerSocket(0).use { it.localPort }
        // Walks up from the working directory until an ancestor holds stubs/server.py, so tests
        // run from the module or the project root. If none does, first throws.
        val stub = generateSequence(File("").absoluteFile) { it.parentFile }
            .map { File(it, "stubs/server.py") }.first { it.exists() }
        val process = ProcessBuilder("python3", stub.path, port.toString()).redirectErrorStream(true).start()
        // The shutdown hook stops the server when the JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // Blocks until the server writes its first line. Because error output is merged in, a
        // startup failure shows up in the check message.
        val ready = process.inputStream.bufferedReader().readLine()
        check(ready != null && "listening" in ready) { "stub did not start: $ready" }
        // Keeps reading the server's output on a daemon thread, so the server never blocks on a
        // full pipe and the JVM can still exit.
        Thread { process.inputStream.bufferedReader().forEachLine { } }.apply { isDaemon = true }.start()
        return "http://127.0.0.1:$port/"
    }
}

/**
 * Holds the app's requests whose URL contains [part] (RetrofitClient's logger names each request
 * before sending it) until [release], or until [n] of them wait, so that answers can come late.
 */
class Hold(private val part: String, private val n: Int = Int.MAX_VALUE) : Handler(), AutoCloseable {
    private val log = Logger.getLogger("okhttp3.OkHttpClient")
    private val held = java.util.concurrent.atomic.AtomicInteger()
    @Volatile private var open = false

    /**
     * Turning off parent handlers keeps the records out of the test output, and INFO makes the
     * request lines reach publish; close undoes both.
     */
    init { log.useParentHandlers = false; log.level = Level.INFO; log.addHandler(this) }

    override fun publish(r: LogRecord) {
        // Only request-start lines ("--> ") whose URL holds part are held. Every other record
        // returns at once.
        if (!r.message.startsWith("--> ") || part !in r.message) return
        held.incrementAndGet()
        // publish runs on the requesting thread before sending, so this loop delays the request.
        // It polls every 5 ms until release or until n requests wait. With n = 2, the first waits
        // and the second arrival lets both go.
        while (!open && held.get() < n) Thread.sleep(5)
    }

    /** How many requests have come to the hold. */
    val count get() = held.get()
    /**
     * Waiting loops exit on their next poll. Later matching requests still count but no longer
     * wait.
     */
    fun release() { open = true }
    override fun flush() {}
    override fun close() { open = true; log.removeHandler(this); log.level = Level.WARNING; log.useParentHandlers = true }
}

/**
 * Robolectric drops the main looper's messages after each test; Compose's UI dispatcher, a
 * singleton, would then wait forever for the ones it had posted. This lets it post them again.
 */
private fun wakeUiDispatcher() {
    // Clearing both flags makes the dispatcher treat nothing as already posted; the empty dispatch
    // then makes it post to the fresh looper.
    val dispatcher = AndroidUiDispatcher.Main[CoroutineDispatcher]!!
    for (name in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch"))
        dispatcher.javaClass.getDeclaredField(name).apply { isAccessible = true }.setBoolean(dispatcher, false)
    dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
}

/** Starts the activity against the stub, as the launcher would, and lets its first frames run. */
inline fun <reified T : Activity> launch(intent: Intent? = null): T = launchActivity(T::class.java, intent)

fun <T : Activity> launchActivity(type: Class<T>, intent: Intent?): T {
    // Reading the property first starts the server, or picks up a given site, before the
    // activity's network code exists.
    Stub.site
    wakeUiDispatcher()
    // setup() runs the activity through create, start, resume and visible; idle then lets the
    // first frames compose.
    return Robolectric.buildActivity(type, intent).setup().get().also { idle() }
}

/** Lets the main looper run for [ms] of its clock, giving the IO threads real time too. */
fun idle(ms: Long = 100) {
    // Works in 50 ms steps. ms = 100 gives two steps, ms = 120 gives three steps (150 ms of looper
    // time), and ms ≤ 0 does nothing.
    var left = ms
    while (left > 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
        left -= 50
    }
}

/** Runs the looper until [done] holds, failing after [timeoutMs] of real time. */
fun waitUntil(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
    // The deadline is in real time and checked before each round, so done is tried at least once
    // even with a zero timeout.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        idle(50)
        Thread.sleep(20)
    }
}

/**
 * Compose's root views implement RootForTest; other view groups are searched depth-first.
 */
private fun roots(view: View): List<RootForTest> = when {
    view is RootForTest -> listOf(view)
    view is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
    else -> emptyList()
}

/** The Compose semantics nodes of the windows shown over the activity (dialogs, sheets), topmost first, then its own. */
fun Activity.nodes(): List<SemanticsNode> {
    // Reads WindowManagerGlobal's private view list to reach dialog and sheet windows too.
    // Reversing puts the last-added window first, and the activity's own decorView comes last.
    val global = Class.forName("android.view.WindowManagerGlobal")
    val windows = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<*>
    val over = windows.filterIsInstance<View>().filter { (it.layoutParams as? WindowManager.LayoutParams)?.type != TYPE_BASE_APPLICATION }
    return (over.reversed() + window.decorView).flatMap(::roots)
        .flatMap { it.measureAndLayoutForTest(); it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
}

/**
 * Depth-first search, the view itself included, returning the first match.
 */
fun <T> View.find(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this)
    else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(type) } }

/**
 * Looks for the field from the runtime class up through its superclasses and returns its value. It
 * throws when no class declares the field or the value is null.
 */
private fun Any.field(name: String): Any = generateSequence<Class<*>>(javaClass) { it.superclass }
    .firstNotNullOf { runCatching { it.getDeclaredField(name) }.getOrNull() }.apply { isAccessible = true }.get(this)!!

/** The app's NavHostController, remembered in the activity's composition. */
fun Activity.nav(): NavHostController = (window.decorView.find(ComposeView::class.java)!!.field("composition")
    .field("original").field("slotTable").field("slots") as Array<*>).firstNotNullOf { it as? NavHostController }

/**
 * Joins text, content descriptions and editable text; a missing property adds nothing.
 */
fun SemanticsNode.labels(): List<String> =
    (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
        (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()) +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

/** Every text and content description shown. */
fun Activity.texts(): List<String> = nodes().flatMap { it.labels() }

/**
 * Matches any label that contains text, so "Play" also matches "Playback".
 */
fun Activity.shows(text: String) = texts().any { text in it }

/**
 * The label list in the message is taken once, when waitFor is called.
 */
fun Activity.waitFor(text: String, timeoutMs: Long = 10_000) =
    waitUntil("\"$text\" in ${texts()}", timeoutMs) { shows(text) }

/** Clicks the first clickable node whose own or children's labels hold [text]. */
fun Activity.click(text: String) {
    // Nodes are searched in nodes() order, so overlay windows come first. Children's labels count
    // too, so an icon's description inside a button matches the button.
    val node = nodes().firstOrNull { n ->
        n.config.contains(SemanticsActions.OnClick) &&
            (n.labels() + n.children.flatMap { it.labels() }).any { text in it }
    } ?: error("nothing clickable shows \"$text\" in ${texts()}")
    // Calls the OnClick action directly rather than sending a touch, then idles so the results
    // compose.
    node.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

/** Scrolls the first vertical list (the first horizontal one with [dx]) by [dy] or [dx] pixels. */
fun Activity.scrollBy(dy: Float, dx: Float = 0f) {
    // dx ≠ 0 needs a node with a horizontal scroll range; dx = 0 needs one without. For example,
    // scrollBy(0f, 300f) finds the first horizontal list, such as the chip row.
    val node = nodes().first { it.config.contains(SemanticsActions.ScrollBy) && (dx != 0f) == (it.config.getOrNull(SemanticsProperties.HorizontalScrollAxisRange) != null) }
    node.config[SemanticsActions.ScrollBy].action!!.invoke(dx, dy)
    idle()
}

/** Types [text] into the first text field. */
fun Activity.type(text: String) {
    // SetText replaces the field's whole content rather than appending.
    val node = nodes().first { it.config.contains(SemanticsActions.SetText) }
    node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    idle()
}
