/*
 * Drives the app through Robolectric as a scripted user session. Entry objects form a back stack
 * that start and close change with lifecycle calls on each activity controller. settle advances
 * the main looper in 16 ms frames, and after each frame system() applies the activity starts and
 * finishes the app asked for. The tap, type and back steps act on the window on top, which is a
 * shown dialog if there is one, otherwise the top activity. After each step, settle runs before
 * show, so show prints and saves the screen only once pending starts and closes are done.
 */
package com.norvovia.run

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app in its host: Robolectric has made the manifest's Application; this starts the
 * launcher activity with the intent the system gives it, then follows the user's steps read one a
 * line from standard input, starting and closing activities as the system would. After each step
 * it prints what the screen shows and writes a PNG of it to the folder in "run.out".
 *
 * Steps: `tap TEXT-OR-ID`, `type ID TEXT`, `back`, `wait SECONDS`, `open LINK`; `#` starts a comment.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppRun {

    /**
     * One activity in the simulated back stack. requester is the entry that was on top when this
     * one started, and a result is delivered to it; requestCode -1 means no result was asked for.
     * resumed is false once the activity is stopped.
     */
    private class Entry(val controller: ActivityController<out Activity>, val intent: Intent, val requester: Entry?, val requestCode: Int) {
        var resumed = true
        val activity: Activity get() = controller.get()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val stack = mutableListOf<Entry>()
    /**
     * Output folder comes from the run.out system property, else target/run, and is created up
     * front.
     */
    private val out = File(System.getProperty("run.out") ?: "target/run").apply { mkdirs() }
    /**
     * step numbers the PNG files; toastsSeen counts toasts already printed, so each toast is
     * printed once.
     */
    private var step = 0
    private var toastsSeen = 0
    /**
     * The most recently built activity; system() reads start-for-result requests from it.
     */
    private var seen: Activity? = null

    @Test
    fun run() {
        // Frames come when the clock reaches them, not by moving the clock: an endless animation
        // then lets the looper go idle.
        ShadowChoreographer.setPaused(true)
        // first() throws if the app declares no launcher activity, which fails the run.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(launcher, 0).first().activityInfo
        start(launcher.setComponent(ComponentName(info.packageName, info.name))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED))
        settle(3000)
        show("start")
        // Reads standard input until it ends; blank lines and # lines are skipped.
        generateSequence(::readLine).map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            println("\n> $line")
            // Example: "type email a b" gives verb "type" and rest "email a b", which then splits
            // into id "email" and text "a b". A line with no argument gives rest "".
            val (verb, rest) = line.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "tap" -> tap(rest)
                "type" -> rest.split(Regex("\\s+"), 2).let { type(it[0], it.getOrElse(1) { "" }) }
                "back" -> back()
                "wait" -> settle((rest.toDouble() * 1000).toLong())
                "open" -> start(Intent(Intent.ACTION_VIEW, Uri.parse(rest)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                else -> println("unknown step: $verb (tap, type, back, wait, open)")
            }
            // Every other step gets 1.5 s so started activities and animations settle before the
            // screen is shown.
            if (verb != "wait") settle(1500)
            show(line)
        }
    }

    // ---- the system's side: activities as they are started and finished ----

    private fun top(): Entry? = stack.lastOrNull()

    private fun start(intent: Intent, requestCode: Int = -1) {
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo
        // An intent resolving outside the app's package is printed and otherwise ignored.
        if (info == null || info.packageName != app.packageName) {
            println("(no activity of the app for $intent: left to the system)")
            return
        }
        val cls = Class.forName(info.name).asSubclass(Activity::class.java)
        val flags = intent.flags
        // The topmost entry of the same class, used for single-task, clear-top and single-top
        // reuse.
        val existing = stack.lastOrNull { it.activity.javaClass == cls }
        // CLEAR_TASK only acts together with NEW_TASK: every entry is finished and closed, then a
        // new activity is built below.
        if (flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0 && flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0) {
            stack.toList().forEach { it.activity.finish(); close(it) }
        } else if (existing != null && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 ||
                (existing == top() && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0)))
        ) {
            // Entries above the reused one are finished and closed, bringing it to the top.
            stack.subList(stack.indexOf(existing) + 1, stack.size).toList().forEach { it.activity.finish(); close(it) }
            // The new intent is delivered while paused: a resumed activity is paused first and a
            // stopped one is restarted after, then it is resumed.
            if (existing.resumed) existing.controller.pause()
            existing.controller.newIntent(intent)
            if (!existing.resumed) existing.controller.restart()
            existing.controller.resume()
            existing.resumed = true
            return
        }
        val previous = top()
        // Same order as Android: pause the previous activity, create and resume the new one, then
        // stop the previous one.
        if (previous?.resumed == true) previous.controller.pause()
        val controller = Robolectric.buildActivity(cls, intent)
        stack += Entry(controller, intent, previous, requestCode)
        // Set before setup so starts requested in onCreate are read from this activity.
        seen = controller.get()
        controller.setup()
        println("(started ${cls.simpleName})")
        if (previous?.resumed == true) {
            previous.controller.stop()
            previous.resumed = false
        }
    }

    private fun close(entry: Entry) {
        // A stopped entry goes straight to destroy.
        if (entry.resumed) entry.controller.pause().stop()
        entry.controller.destroy()
        stack.remove(entry)
        val result = shadowOf(entry.activity)
        // The result is delivered only when one was asked for and the requester is still on the
        // stack.
        if (entry.requestCode >= 0 && entry.requester in stack) {
            shadowOf(entry.requester!!.activity).receiveResult(entry.intent, result.resultCode, result.resultIntent)
        }
        println("(closed ${entry.activity.javaClass.simpleName})")
    }

    /**
     * Does what the system does between frames: starts the activities asked for, closes those that
     * finished, and resumes the one left on top.
     */
    private fun system() {
        // Loops because each start or close can cause more; it returns only when nothing is
        // pending and the top is resumed.
        while (true) {
            // The started activities, and the same list with their request codes.
            val intent = shadowOf(app).nextStartedActivity
            if (intent != null) {
                start(intent, shadowOf(seen!!).nextStartedActivityForResult.requestCode)
                continue
            }
            // The topmost finishing entry is closed first.
            val finishing = stack.lastOrNull { it.activity.isFinishing }
            if (finishing != null) {
                close(finishing)
                continue
            }
            val top = top() ?: return
            // The top is restarted and resumed only when no start or finish is pending, as when
            // returning to an activity.
            if (top.resumed) return
            top.controller.restart().resume()
            top.resumed = true
        }
    }

    /**
     * Lets the main looper run as a device's would, its clock keeping pace with real time, and draws
     * the screen every few frames as a device's display would.
     */
    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        val looper = shadowOf(Looper.getMainLooper())
        var frame = 0
        while (System.currentTimeMillis() < end) {
            // Sleeping and then idling 16 ms keeps the looper clock close to wall time at about 60
            // frames a second.
            Thread.sleep(16)
            looper.idleFor(Duration.ofMillis(16))
            system()
            // An empty stack ends the wait early.
            if (stack.isEmpty()) {
                println("(the app has no activity left)")
                return
            }
            // Frames 0, 6, 12 and so on are drawn, about ten times a second; the bitmap is not
            // kept.
            if (frame++ % 6 == 0) draw()
        }
    }

    // ---- the user's hands ----

    /** The dialog showing over the top activity (a closed activity's windows are gone with it). */
    private fun shownDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { dialog ->
        val owner = generateSequence(dialog.context) { (it as? ContextWrapper)?.baseContext }.firstOrNull { it is Activity }
        // The owner is found by unwrapping ContextWrapper base contexts to the first Activity; a
        // dialog with no activity in that chain never matches.
        dialog.isShowing && dialog.window?.decorView?.isShown == true && owner == top()?.activity
    }

    /**
     * A shown dialog takes the input before its activity.
     */
    private fun window(): View? = shownDialog()?.window?.decorView ?: top()?.activity?.window?.decorView

    /**
     * Depth-first, parent before children.
     */
    private fun views(root: View): Sequence<View> = sequence {
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
    }

    /**
     * Views without an id, or whose id has no resource entry such as a generated id, give null.
     */
    private fun idName(view: View): String? =
        if (view.id <= 0) null else runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull()

    /**
     * An id match anywhere in the tree wins over a text match; text is trimmed and compared
     * exactly.
     */
    private fun find(root: View, what: String): View? = views(root).filter { it.isShown }.let { shown ->
        shown.firstOrNull { idName(it) == what } ?: shown.firstOrNull { (it as? TextView)?.text?.toString()?.trim() == what }
    }

    /**
     * Compose content is found through host views implementing ViewRootForTest.
     */
    private fun semanticsRoots(root: View): List<SemanticsNode> =
        views(root).filter { it.isShown }.mapNotNull { (it as? ViewRootForTest)?.semanticsOwner?.unmergedRootSemanticsNode }.toList()

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)

    private fun tap(what: String) {
        val root = window() ?: return println("(nothing on the screen)")
        val view = find(root, what)
        if (view != null) {
            // Scrolls the view into sight, then runs one frame so its position is up to date
            // before it is read.
            view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            val at = IntArray(2).also(view::getLocationInWindow)
            // Touches the centre of the view in window coordinates, dispatched from the root.
            touch(view.rootView, at[0] + view.width / 2f, at[1] + view.height / 2f)
            return
        }
        // Children are searched before the node itself, so the deepest clickable node whose
        // subtree text contains exactly what is chosen.
        fun clickable(node: SemanticsNode): SemanticsNode? = node.children.firstNotNullOfOrNull(::clickable)
            ?: node.takeIf { it.config.getOrNull(SemanticsActions.OnClick) != null && what in texts(it) }
        val node = semanticsRoots(root).firstNotNullOfOrNull(::clickable)
            ?: return println("(no view or Compose node reads or is named \"$what\")")
        // The click action runs directly, without touch events.
        node.config[SemanticsActions.OnClick].action?.invoke()
    }

    private fun touch(root: View, x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        // 60 ms between down and up, so the gesture is read as a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
    }

    private fun type(id: String, text: String) {
        // Fields are matched by id only, never by text.
        val field = window()?.let { root -> views(root).firstOrNull { it is EditText && it.isShown && idName(it) == id } } as EditText?
            ?: return println("(no field with id $id)")
        field.requestFocus()
        // Replaces the whole text at once, without key events.
        field.text.replace(0, field.text.length, text)
    }

    private fun back() {
        // Back goes to a shown dialog before the activity.
        val target = shownDialog()?.window ?: top()?.activity?.window ?: return
        target.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        target.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    // ---- what the screen shows ----

    /** The screen as it is drawn: the top activity's window, and a dialog's over it dimmed. */
    private fun draw(): Bitmap? {
        val decor = top()?.activity?.window?.decorView ?: return null
        // Sizes are raised to at least 1 because a bitmap can't be zero-sized before layout.
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        val dialog = shownDialog() ?: return bitmap
        val view = dialog.window!!.decorView
        // Half-transparent black over the activity, as behind a dialog.
        canvas.drawColor(Color.argb(128, 0, 0, 0))
        val gravity = dialog.window!!.attributes.gravity and Gravity.VERTICAL_GRAVITY_MASK
        // Bottom gravity puts the dialog at the bottom edge; any other vertical gravity centres
        // it. Horizontally it is always centred.
        val y = if (gravity == Gravity.BOTTOM) bitmap.height - view.height else (bitmap.height - view.height) / 2
        canvas.translate((bitmap.width - view.width) / 2f, y.toFloat())
        view.draw(canvas)
        return bitmap
    }

    private fun show(label: String) {
        // Counted even when no activity is left, so file numbers follow the steps.
        step++
        val entry = top() ?: return
        val dialog = shownDialog()
        println("screen: ${entry.activity.javaClass.name}" + (dialog?.let { " + dialog ${it.javaClass.name}" } ?: ""))
        // Only toasts after toastsSeen are printed. A toast with a custom view prints its
        // TextViews' text; otherwise the latest toast's text is used.
        ShadowToast.shownToastCount().let { count ->
            shadowOf(app).shownToasts.drop(toastsSeen).forEach { toast ->
                val text = toast.view?.let { v -> views(v).mapNotNull { (it as? TextView)?.text }.joinToString(" ") } ?: ShadowToast.getTextOfLatestToast()
                println("  toast: $text")
            }
            toastsSeen = count
        }
        listOfNotNull(entry.activity.window.decorView, dialog?.window?.decorView).forEach { root ->
            if (root !== entry.activity.window.decorView) println("  -- dialog:")
            views(root).filter { it.isShown && it.width > 0 }.forEach { view ->
                val id = idName(view)
                val text = (view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
                // A hint is printed only when the field shows no text.
                val hint = (view as? EditText)?.hint?.toString()?.takeIf { text == null && it.isNotBlank() }
                val checked = (view as? CompoundButton)?.let { if (it.isChecked) " [x]" else " [ ]" }.orEmpty()
                // Views with neither an id nor text are not printed.
                if (id != null || text != null) {
                    println("  ${view.javaClass.simpleName}" + (id?.let { " #$it" } ?: "") + checked +
                        (text?.let { " \"${it.replace("\n", " ")}\"" } ?: "") + (hint?.let { " (hint \"$it\")" } ?: ""))
                }
            }
            semanticsRoots(root).flatMap(::texts).takeIf { it.isNotEmpty() }?.let { println("  compose: " + it.joinToString(" | ")) }
        }
        val bitmap = draw() ?: return
        // Example: step 3 "tap Sign in" gives "03-tap_Sign_in.png"; each run of characters that
        // are not letters or digits becomes one underscore, and the label is cut to 40 characters.
        val file = File(out, "%02d-%s.png".format(step, label.replace(Regex("[^\\p{L}\\p{N}]+"), "_").take(40)))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  png: $file")
    }
}

fun main() {
    // Runs the session as a JUnit test outside a test task; the exit code is 0 only if it passed.
    val result = JUnitCore.runClasses(AppRun::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
