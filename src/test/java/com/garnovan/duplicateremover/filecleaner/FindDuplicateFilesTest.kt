/*
 * Tests the duplicate-search engine both on its own and through the app: which file extensions a
 * scan collects, what its public calls return before and after a scan, and which files count as
 * equal in content. scanned() runs one full scan and blocks until its completion callback fires,
 * so the engine can be queried right after it returns.
 */
package com.garnovan.duplicateremover.filecleaner

import android.app.ProgressDialog
import android.view.View
import com.garnovan.duplicateremover.filecleaner.backgroundtask.FindDuplicateFiles
import com.garnovan.duplicateremover.filecleaner.interfaces.DuplicateListener
import com.garnovan.duplicateremover.filecleaner.interfaces.ScanListener
import com.garnovan.duplicateremover.filecleaner.models.Duplicate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class FindDuplicateFilesTest : AppTest() {
    /**
     * The scan's content must have exactly these keys, and each key must list only the file
     * written for it.
     */
    private val known = listOf(".apk", ".zip", ".vcf", ".mp3", ".aac", ".amr", ".m4a", ".ogg", ".wav", ".flac",
        ".3gp", ".avi", ".mp4", ".mkv", ".webm", ".jpg", ".jpeg", ".png", ".bmp", ".gif", ".doc", ".docx", ".html",
        ".pdf", ".txt", ".xml", ".xlsx", ".js", ".css", ".dat", ".cache", ".nomedia", ".emptyshow")

    /** The engine after one whole scan of the storage. */
    private fun scanned(): FindDuplicateFiles {
        val done = CountDownLatch(1)
        return FindDuplicateFiles.createIntance(app).apply {
            setScanListener(object : ScanListener {
                override fun contentStartScanning() {}
                override fun contentCompleteScanning(scannedFile: HashMap<String, ArrayList<File>>) = done.countDown()
            })
            collectRequiredContent()
            // Fails the test after 10 s instead of handing back an engine whose scan hasn't
            // finished.
            assertTrue(done.await(10, TimeUnit.SECONDS))
        }
    }

    @Test fun scanFilesEachKnownExtensionUnderItsCategory() {
        known.forEach { file("deep/er/f$it", byteArrayOf(1)) }
        // Neither UP.JPG nor z.xyz may show up: the keys must equal known, and .jpg must list only
        // f.jpg, so an upper-case extension isn't counted as .jpg.
        file("UP.JPG", byteArrayOf(1))
        file("deep/z.xyz", byteArrayOf(1))
        val activity = start()
        allowAfterStart(activity)
        tab(activity, 0)
        val content = FindDuplicateFiles.getInstanceIfCreated()!!.getContent()
        assertEquals(known.toSet(), content.keys)
        known.forEach { assertEquals(listOf("f$it"), content[it]!!.map(File::getName)) }

        // The scan's progress dialog is the one whose message ends in content and doesn't start
        // with Scanning; it must be closed by now.
        val scanDialog = ShadowDialog.getShownDialogs().filterIsInstance<ProgressDialog>()
            .first { shadowOf(it).message.endsWith("content") && !shadowOf(it).message.startsWith("Scanning") }
        assertFalse(scanDialog.isShowing)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.scanTypeLayout_video).visibility)
    }

    @Test fun engineCallsGiveWhatTheySay() {
        val engine = FindDuplicateFiles.createIntance(app)
        assertFalse(engine.findAllDuplication())
        file("a.jpg", ByteArray(40) { 3 }); file("b/a.jpg", ByteArray(40) { 3 })
        scanned()
        // A one-slot holder, because the callback may run on another thread; it is read only after
        // the latch opens.
        val result = arrayOfNulls<HashMap<String, ArrayList<HashMap<String, ArrayList<Duplicate>>>>>(1)
        val done = CountDownLatch(1)
        engine.setDuplicateListener(object : DuplicateListener {
            override fun findDuplicationStart() {}
            override fun completeDuplication(scannedFile: HashMap<String, ArrayList<HashMap<String, ArrayList<Duplicate>>>>) {
                result[0] = scannedFile; done.countDown()
            }
        })
        assertTrue(engine.findAllDuplication())
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertEquals(setOf("Name", "Size", "Exact"), result[0]!!.keys)
        // Each of the three groupings holds one map per known extension, 33 in all, including
        // extensions that have no files.
        result[0]!!.values.forEach { assertEquals(known.size, it.size) }
        // Across all 33 maps, the content grouping holds a single group: the two 40-byte .jpg
        // files.
        assertEquals(listOf(2), result[0]!!["Exact"]!!.flatMap { it.values }.map { it.size })

        assertNull(engine.getDuplicates(".unknown"))
        // In the .jpg group, the first file is left unchecked and the second is checked for
        // deletion.
        assertEquals(listOf(false, true), engine.getDuplicates(".jpg")!!.values.single().map { it.isChecked })
        engine.destroy()
        assertNull(FindDuplicateFiles.getInstanceIfCreated())
    }

    @Test fun contentComparisonRules() {
        val big = ByteArray(4000) { (it * 31).toByte() }
        val small = ByteArray(3000) { (it * 31).toByte() }
        fun pair(ext: String, bytes: ByteArray, changeAt: Int?) {
            file("one/a$ext", bytes)
            // Each pair's second copy differs only at changeAt, where one is added to that byte;
            // null keeps the two copies equal.
            file("two/b$ext", bytes.copyOf().also { if (changeAt != null) it[changeAt]++ })
        }
        // Expected results: for the 4000-byte pairs, a change at byte 3999 or byte 0 splits the
        // pair, but a change at byte 1000 still groups them. The 3000-byte .css pair is split by a
        // change at 1000, and the two empty .js files are never grouped.
        pair(".dat", big, null)
        pair(".txt", big, 3999)
        pair(".xml", big, 1000)
        pair(".png", big.copyOf().also { it[0] = 0xC8.toByte() }, 0)
        pair(".css", small, 1000)
        pair(".js", ByteArray(0), null)
        pair(".gif", big, null)
        // c.gif and d.gif equal each other but not a.gif or b.gif, so .gif must hold two separate
        // groups.
        file("three/c.gif", big.copyOf().also { it[0]++ }); file("four/d.gif", big.copyOf().also { it[0]++ })
        val engine = scanned()
        assertEquals(listOf(2), engine.getDuplicates(".dat")!!.values.map { it.size })
        assertTrue(engine.getDuplicates(".txt")!!.isEmpty())
        assertTrue(engine.getDuplicates(".png")!!.isEmpty())
        assertEquals(listOf(2), engine.getDuplicates(".xml")!!.values.map { it.size })
        assertTrue(engine.getDuplicates(".css")!!.isEmpty())
        assertTrue(engine.getDuplicates(".js")!!.isEmpty())
        assertEquals(setOf(setOf("a.gif", "b.gif"), setOf("c.gif", "d.gif")),
            engine.getDuplicates(".gif")!!.values.map { g -> g.map { it.file.name }.toSet() }.toSet())
        engine.getDuplicates(".gif")!!.values.forEach { g -> assertEquals(listOf(false, true), g.map { it.isChecked }) }
    }
}
