/*
 * Walks through every tab once the scan and searches are done, printing each group's header and
 * each row's check mark, title, size and path, or the not-found text when the tab has no list. The
 * NATIVE graphics mode draws real pixels, which the saved screens need.
 */
package com.garnovan.duplicateremover.filecleaner

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as Android would: `mvn -q test -Dtest=StartApp -Dstorage=DIR` copies DIR into the
 * emulated external storage, allows storage access, starts MainActivity, then shows each tab in
 * turn, prints its list and writes a picture of the screen to target/screen-N.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {

    @Test fun run() {
        // Without -Dstorage nothing is copied and the storage starts empty; overwrite replaces any
        // files already there.
        System.getProperty("storage")?.let { File(it).copyRecursively(storage, overwrite = true) }
        grant()
        val activity = start()
        val tabs = activity.findViewById<TabLayout>(R.id.tablayout)
        for (position in 0 until tabs.tabCount) {
            val fragment = tab(activity, position)
            val view = fragment.requireView()
            // Waits until no dialog is showing, so the list is final and nothing covers the
            // picture.
            waitFor("the dialogs to close") { !dialogShowing() }
            println("== " + tabs.getTabAt(position)!!.text)
            val list = list(fragment, position)
            val adapter = list.expandableListAdapter
            if (adapter == null || view.findViewById<TextView>(R.id.notFound).visibility == View.VISIBLE) {
                println("  " + view.findViewById<TextView>(R.id.notFound).text)
            } else for (g in 0 until adapter.groupCount) {
                // The group header view is expected to be a TextView that holds the group's label.
                println("  " + (adapter.getGroupView(g, true, null, list) as TextView).text)
                for (c in 0 until adapter.getChildrenCount(g)) {
                    val row = row(list, g, c)
                    val checked = row.findViewById<CheckBox>(R.id.deleteAble).isChecked
                    // An x marks a row that is checked for deletion.
                    println("    [" + (if (checked) "x" else " ") + "] " + row.findViewById<TextView>(R.id.titleText).text +
                        "  " + row.findViewById<TextView>(R.id.totalSize).text + "  " + row.findViewById<TextView>(R.id.filePath).text)
                }
            }
            val decor = activity.window.decorView
            val picture = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(picture))
            // target/ is resolved against the working directory.
            File("target/screen-$position.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
