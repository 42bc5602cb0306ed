package com.garnovan.duplicateremover.filecleaner

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TabsTest : AppTest() {
    private val kinds = listOf(".jpg", ".mp4", ".mp3", ".pdf", ".txt")

    /** A pair of equal files of each kind, each kind its own size, in two folders. */
    private fun pairsOfEachKind() = kinds.forEachIndexed { i, ext ->
        val bytes = ByteArray(100 + i) { (it * 7 + i).toByte() }
        file("one/f$i$ext", bytes)
        file("two/g$i$ext", bytes)
    }

    private fun showsItsOwnPair(position: Int) {
        pairsOfEachKind()
        val activity = start()
        allowAfterStart(activity)
        val fragment = tab(activity, position)
        val ext = kinds[position]
        assertEquals(listOf(listOf("f$position$ext", "g$position$ext")), groups(list(fragment, position)))
        waitFor("every dialog to close") { !dialogShowing() }
    }

    @Test fun imageTabShowsItsDuplicates() = showsItsOwnPair(0)
    @Test fun videoTabShowsItsDuplicates() = showsItsOwnPair(1)
    @Test fun audioTabShowsItsDuplicates() = showsItsOwnPair(2)
    @Test fun documentTabShowsItsDuplicates() = showsItsOwnPair(3)
    @Test fun otherFilesTabShowsItsDuplicates() = showsItsOwnPair(4)

    @Test fun tabsSearchingAtOnceGetTheirOwnFilesAndLeaveNoDialog() {
        repeat(60) { file("many/$it.jpg", ByteArray(30) { 4 }) }
        file("a.mp4", ByteArray(90) { 5 }); file("b.mp4", ByteArray(90) { 5 })
        grant()
        val activity = start()
        assertEquals(listOf(listOf("a.mp4", "b.mp4")), groups(list(tab(activity, 1), 1)))
        assertEquals(60, duplicates(list(tab(activity, 0), 0)).single().size)
        waitFor("every dialog to close") { !dialogShowing() }
    }

    @Test fun tabWithoutDuplicatesShowsNotFound() {
        file("a.mp3", ByteArray(10) { 1 })
        file("b.mp3", ByteArray(10) { 2 })
        grant()
        val fragment = tab(start(), 2)
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<TextView>(R.id.notFound).visibility)
        assertEquals(View.GONE, list(fragment, 2).visibility)
    }

    private fun regroups(position: Int, ext: String) {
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
                assertEquals("icon $j after tapping $i", i == j, resId == selected[j])
            }
        }
    }

    @Test fun imageTabRegroupsByNameSizeAndContent() = regroups(0, ".png")
    @Test fun otherFilesTabRegroupsByNameSizeAndContent() = regroups(4, ".xml")

    @Test fun firstFileIsKeptAndTapsToggleTheOthers() {
        val bytes = ByteArray(50) { 9 }
        listOf("a", "b", "c").forEach { file("$it.mp3", bytes) }
        grant()
        val fragment = tab(start(), 2)
        val list = list(fragment, 2)
        val delete = fragment.requireView().findViewById<Button>(R.id.deleteDuplicateBtn)
        assertEquals(listOf(false, true, true), duplicates(list).single().map { it.isChecked })

        row(list, 0, 1).performClick()
        row(list, 0, 2).findViewById<CheckBox>(R.id.deleteAble).performClick()
        assertEquals(listOf(false, false, false), duplicates(list).single().map { it.isChecked })
        assertEquals(View.GONE, delete.visibility)

        row(list, 0, 0).findViewById<CheckBox>(R.id.deleteAble).performClick()
        assertEquals(listOf(true, false, false), duplicates(list).single().map { it.isChecked })
        assertEquals(View.VISIBLE, delete.visibility)
    }

    @Test fun deleteRemovesCheckedCopiesFromStorageAndList() {
        file("a.mp3", ByteArray(60) { 1 }); file("copy/a.mp3", ByteArray(60) { 1 })
        file("a.txt", ByteArray(70) { 2 }); file("copy/a.txt", ByteArray(70) { 2 })
        grant()
        val activity = start()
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
        file("a.mp3", ByteArray(60) { 1 }); file("copy/a.mp3", ByteArray(60) { 1 })
        grant()
        val activity = start()
        val list = list(tab(activity, 2), 2)
        row(list, 0, 0).findViewById<ImageView>(R.id.icon).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content", intent.data!!.scheme)
        assertEquals(app.packageName + ".provider", intent.data!!.authority)
        assertEquals("audio/*", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
