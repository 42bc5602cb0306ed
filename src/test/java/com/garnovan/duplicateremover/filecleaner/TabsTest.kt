/*
 * Drives the five tabs end to end; each test writes files, allows storage, starts MainActivity and
 * waits on tab(). The tests cover each tab finding only its own kind, the not-found text,
 * regrouping by name, size and content with the selected icon marked, survival across pause and
 * resume, checking rules, Delete, and opening a file through a content URI.
 */
package com.garnovan.duplicateremover.filecleaner

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class TabsTest : AppTest() {
    /**
     * One extension per tab, indexed by tab position; .txt belongs to Other Files at position 4,
     * not to Document.
     */
    private val kinds = listOf(".jpg", ".mp4", ".mp3", ".pdf", ".txt")

    /** A pair of equal files of each kind, each kind its own size, in two folders. */
    private fun pairsOfEachKind() = kinds.forEachIndexed { i, ext ->
        val bytes = ByteArray(100 + i) { (it * 7 + i).toByte() }
        // Sizes run from 100 to 104 bytes, one per kind, so no two kinds can match by size; for
        // example, the .mp3 pair (i = 2) is 102 bytes each.
        file("one/f$i$ext", bytes)
        file("two/g$i$ext", bytes)
    }

    private fun showsItsOwnPair(position: Int) {
        pairsOfEachKind()
        val activity = start()
        // Here storage is allowed after start, the same as when the user answers the request.
        allowAfterStart(activity)
        val fragment = tab(activity, position)
        val ext = kinds[position]
        assertEquals(listOf(listOf("f$position$ext", "g$position$ext")), groups(list(fragment, position)))
        waitFor("every dialog to close") { !dialogShowing() }
        // Binding a row asks for no new layout, which would bind the rows again.
        row(list(fragment, position), 0, 1)
        assertFalse(list(fragment, position).isLayoutRequested)
    }

    @Test fun imageTabShowsItsDuplicates() = showsItsOwnPair(0)
    @Test fun videoTabShowsItsDuplicates() = showsItsOwnPair(1)
    @Test fun audioTabShowsItsDuplicates() = showsItsOwnPair(2)
    @Test fun documentTabShowsItsDuplicates() = showsItsOwnPair(3)
    @Test fun otherFilesTabShowsItsDuplicates() = showsItsOwnPair(4)

    @Test fun tabsSearchingAtOnceGetTheirOwnFilesAndLeaveNoDialog() {
        // The image search has 60 equal files to compare while the video tab is read first; each
        // tab must still get only its own files.
        repeat(60) { file("many/$it.jpg", ByteArray(30) { 4 }) }
        file("a.mp4", ByteArray(90) { 5 }); file("b.mp4", ByteArray(90) { 5 })
        grant()
        val activity = start()
        assertEquals(listOf(listOf("a.mp4", "b.mp4")), groups(list(tab(activity, 1), 1)))
        assertEquals(60, duplicates(list(tab(activity, 0), 0)).single().size)
        waitFor("every dialog to close") { !dialogShowing() }
    }

    @Test fun tabWithoutDuplicatesShowsNotFound() {
        // Same size but different bytes, so these are not duplicates: the tab shows the not-found
        // text and hides its list.
        file("a.mp3", ByteArray(10) { 1 })
        file("b.mp3", ByteArray(10) { 2 })
        grant()
        val fragment = tab(start(), 2)
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<TextView>(R.id.notFound).visibility)
        assertEquals(View.GONE, list(fragment, 2).visibility)
    }

    private fun regroups(position: Int, ext: String) {
        // p differs from its namesake in size, q and r share 200 bytes but not content, and s and
        // t are equal 300-byte files. So grouping by name gives only the p pair, by size gives q–r
        // and s–t, and by content gives only s–t.
        file("one/p$ext", ByteArray(100) { 1 })
        file("two/p$ext", ByteArray(120) { 2 })
        file("q$ext", ByteArray(200) { 3 })
        file("r$ext", ByteArray(200) { 4 })
        file("s$ext", ByteArray(300) { 5 })
        file("t$ext", ByteArray(300) { 5 })
        grant()
        val fragment = tab(start(), position)
        val view = fragment.requireView()
        val icons = listOf(R.id.sort_by_name, R.id.sort_by_size, R.id.sort_by_content)
        val selected = listOf(R.drawable.sort_by_name_selector, R.drawable.sort_by_size_selected,
            R.drawable.sort_by_content_selected)
        val expected = listOf(listOf(listOf("p$ext", "p$ext")),
            listOf(listOf("q$ext", "r$ext"), listOf("s$ext", "t$ext")), listOf(listOf("s$ext", "t$ext")))
        for (i in icons.indices) {
            view.findViewById<ImageView>(icons[i]).performClick()
            assertEquals(expected[i], groups(list(fragment, position)))
            icons.forEachIndexed { j, id ->
                val resId = shadowOf(view.findViewById<ImageView>(id).drawable).createdFromResId
                // Only the icon that was just tapped may show its selected drawable.
                assertEquals("icon $j after tapping $i", i == j, resId == selected[j])
            }
        }
    }

    @Test fun imageTabRegroupsByNameSizeAndContent() = regroups(0, ".png")
    @Test fun otherFilesTabRegroupsByNameSizeAndContent() = regroups(4, ".xml")

    @Test fun tabsRegroupAfterAPauseAndResume() {
        // Each pair shares a size (80 + i bytes) but not content, so grouping by size gives
        // exactly one group per tab.
        kinds.forEachIndexed { i, ext -> file("a$ext", ByteArray(80 + i) { 1 }); file("b$ext", ByteArray(80 + i) { 2 }) }
        grant()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        for (position in kinds.indices) {
            val fragment = tab(controller.get(), position)
            // The pause and resume happen before the tap, so the icon must still regroup
            // afterwards.
            controller.pause().resume()
            fragment.requireView().findViewById<ImageView>(R.id.sort_by_size).performClick()
            assertEquals(listOf(listOf("a${kinds[position]}", "b${kinds[position]}")), groups(list(fragment, position)))
        }
    }

    @Test fun imageTabKeepsEqualSizedKindsApartAndDeletesAfterItsViewIsRebuilt() {
        val bytes = ByteArray(90) { 6 }
        listOf("a.jpg", "copy/a.jpg").forEach { file(it, bytes) }
        // All four files are 90 bytes; the .png pair differs from the .jpg pair only in its first
        // byte.
        listOf("a.png", "copy/a.png").forEach { file(it, bytes.copyOf().also { b -> b[0] = 7 }) }
        grant()
        val activity = start()
        var fragment = tab(activity, 0)
        val pairs = listOf(listOf("a.jpg", "a.jpg"), listOf("a.png", "a.png"))
        assertEquals(pairs, groups(list(fragment, 0)))
        fragment.requireView().findViewById<ImageView>(R.id.sort_by_size).performClick()
        // Even when grouping by size, where all four files match, .jpg and .png stay in separate
        // groups.
        assertEquals(pairs, groups(list(fragment, 0)))
        fragment.requireView().findViewById<ImageView>(R.id.sort_by_name).performClick()
        // Going to tab 3 and back gives tab 0 a rebuilt view, and the grouping and Delete must
        // still work on it.
        tab(activity, 3)
        fragment = tab(activity, 0)
        assertEquals(pairs, groups(list(fragment, 0)))
        fragment.requireView().findViewById<Button>(R.id.deleteDuplicateBtn).performClick()
        // One file of each pair remains, and both copies under copy/ are gone from storage.
        assertEquals(listOf(listOf("a.jpg"), listOf("a.png")), groups(list(fragment, 0)))
        assertFalse(File(storage, "copy/a.jpg").exists() || File(storage, "copy/a.png").exists())
    }

    @Test fun firstFileIsKeptAndTapsToggleTheOthers() {
        val bytes = ByteArray(50) { 9 }
        listOf("a", "b", "c").forEach { file("$it.mp3", bytes) }
        grant()
        val fragment = tab(start(), 2)
        val list = list(fragment, 2)
        val delete = fragment.requireView().findViewById<Button>(R.id.deleteDuplicateBtn)
        // The first of three equal files starts unchecked and the other two start checked.
        assertEquals(listOf(false, true, true), duplicates(list).single().map { it.isChecked })

        // A tap on the row and a tap on its checkbox both toggle the check; once nothing is
        // checked, Delete hides.
        row(list, 0, 1).performClick()
        row(list, 0, 2).findViewById<CheckBox>(R.id.deleteAble).performClick()
        assertEquals(listOf(false, false, false), duplicates(list).single().map { it.isChecked })
        assertEquals(View.GONE, delete.visibility)

        // The first file can be checked too, and doing so brings Delete back.
        row(list, 0, 0).findViewById<CheckBox>(R.id.deleteAble).performClick()
        assertEquals(listOf(true, false, false), duplicates(list).single().map { it.isChecked })
        assertEquals(View.VISIBLE, delete.visibility)
    }

    @Test fun deleteRemovesCheckedCopiesFromStorageAndList() {
        file("a.mp3", ByteArray(60) { 1 }); file("copy/a.mp3", ByteArray(60) { 1 })
        file("a.txt", ByteArray(70) { 2 }); file("copy/a.txt", ByteArray(70) { 2 })
        grant()
        val activity = start()
        // Tab 2 holds the .mp3 pair and tab 4 holds the .txt pair.
        for (position in listOf(2, 4)) {
            val fragment = tab(activity, position)
            val list = list(fragment, position)
            val (kept, copy) = duplicates(list).single()
            val delete = fragment.requireView().findViewById<Button>(R.id.deleteDuplicateBtn)
            delete.performClick()
            assertTrue(kept.file.exists())
            assertFalse(copy.file.exists())
            assertEquals(listOf(listOf(kept)), duplicates(list))
            assertEquals(View.GONE, delete.visibility)
        }
    }

    @Test fun fileIconOpensTheFileThroughTheProvider() {
        for (ext in listOf(".mp3", ".pdf", ".txt")) { file("a$ext", ByteArray(60) { 1 }); file("copy/a$ext", ByteArray(60) { 1 }) }
        grant()
        val activity = start()
        // Tabs 2 to 4 hold the .mp3, .pdf and .txt pairs; tapping the icon of each first row must
        // start a view intent.
        val types = (2..4).map { position ->
            row(list(tab(activity, position), position), 0, 0).findViewById<ImageView>(R.id.icon).performClick()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("content", intent.data!!.scheme)
            // The URI uses the app's provider authority, which is the package name plus .provider,
            // and read access is granted to the receiver.
            assertEquals(app.packageName + ".provider", intent.data!!.authority)
            assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            intent.type
        }
        assertEquals("audio/*", types[0])
        types.forEach { assertNotNull(it) }
    }
}
