/*
 * Gives the Robolectric tests their shared steps: writing files into the emulated external
 * storage, granting the storage permission, starting MainActivity, running the main looper while
 * the app's background threads work, and reading a tab's ExpandableListView through its adapter.
 * The engine and progress-dialog singletons are torn down before and after every test, so no state
 * carries over between tests. A test calls file() first, then grant() before start() or
 * allowAfterStart() after it, and then tab() before reading lists with duplicates(), groups() or
 * row().
 */
package com.garnovan.duplicateremover.filecleaner

import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.robolectric.RuntimeEnvironment
import com.garnovan.duplicateremover.filecleaner.backgroundtask.FindDuplicateFiles
import com.garnovan.duplicateremover.filecleaner.models.Duplicate
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** Starts the app as the launcher does, on files put into the emulated external storage. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: android.app.Application get() = RuntimeEnvironment.getApplication()
    val storage: File get() = Environment.getExternalStorageDirectory()
    /**
     * Indexed by tab position, 0 to 4 in the order Image, Video, Audio, Document, Other Files;
     * tab() and list() both depend on that order.
     */
    val listIds = intArrayOf(R.id.duplicateList_image, R.id.duplicateList_video, R.id.duplicateList_audio,
        R.id.duplicateList_doc, R.id.duplicateList_other)

    @Before fun reset() = resetSingletons()
    @After fun cleanUp() = resetSingletons()

    private fun resetSingletons() {
        // getInstanceIfCreated() is used so that a reset never creates an engine just to destroy
        // it.
        FindDuplicateFiles.getInstanceIfCreated()?.destroy()
        ProgressDialogManager.getInstance().setInstanceNull()
    }

    fun file(path: String, bytes: ByteArray): File =
        File(storage, path).also { it.parentFile!!.mkdirs(); it.writeBytes(bytes) }

    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Lets the scan and search threads post to the UI thread, with time for frames. */
    fun idle() {
        Thread.sleep(20)
        // The sleep gives the real background threads wall-clock time to work; idleFor then moves
        // the paused main looper on by 50 ms and runs whatever they posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    fun waitFor(what: String, condition: () -> Boolean) {
        // The condition is checked after each idle, so the wait sleeps at least 500 × 20 ms = 10 s
        // before it fails.
        repeat(500) { idle(); if (condition()) return }
        throw AssertionError("timed out waiting for $what")
    }

    fun allowAfterStart(activity: MainActivity) {
        grant()
        // Delivers the grant the way a reply to the activity's own request would arrive, with
        // request code 110 and one granted result.
        activity.onRequestPermissionsResult(110, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            intArrayOf(PackageManager.PERMISSION_GRANTED))
    }

    /** Shows the tab and waits until its search has shown a list or the not-found text. */
    fun tab(activity: MainActivity, position: Int): Fragment {
        activity.viewPager!!.setCurrentItem(position, false)
        val fragment = (activity.viewPager!!.adapter as MainActivity.ViewPagerAdapter).getItem(position)
        waitFor("tab $position") {
            // A fragment that hasn't been created yet has no view, and that counts as not ready.
            val view = fragment.view ?: return@waitFor false
            view.findViewById<TextView>(R.id.notFound).visibility == View.VISIBLE ||
                view.findViewById<ExpandableListView>(listIds[position]).expandableListAdapter != null
        }
        return fragment
    }

    fun list(fragment: Fragment, position: Int): ExpandableListView =
        fragment.requireView().findViewById(listIds[position])

    /** The tab's groups as its adapter holds them, in its order. */
    fun duplicates(list: ExpandableListView): List<List<Duplicate>> {
        val adapter = list.expandableListAdapter ?: return emptyList()
        return (0 until adapter.groupCount).map { g ->
            (0 until adapter.getChildrenCount(g)).map { c -> adapter.getChild(g, c) as Duplicate }
        }
    }

    /** The names of each group's files, sorted, for comparing. */
    fun groups(list: ExpandableListView): List<List<String>> =
        duplicates(list).map { group -> group.map { it.file.name }.sorted() }.sortedBy { it.toString() }

    /**
     * Builds a new child view with no old view to reuse; it is not one of the views the list is
     * showing.
     */
    fun row(list: ExpandableListView, group: Int, child: Int): View =
        list.expandableListAdapter.getChildView(group, child, false, null, list)

    fun dialogShowing(): Boolean = ShadowDialog.getShownDialogs().any(Dialog::isShowing)
}
