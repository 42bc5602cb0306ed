/*
 * Tests MainActivity, with each test starting it fresh: the full-screen window and five tabs, the
 * storage permission request or an immediate scan, keeping tabs and pages in step, the drawer with
 * its share, rate and feedback rows, the fallback from store to web, and the rate dialog shown on
 * back.
 */
package com.garnovan.duplicateremover.filecleaner

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.garnovan.duplicateremover.filecleaner.backgroundtask.FindDuplicateFiles
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MainActivityTest : AppTest() {

    @Test fun startsFullScreenWithFiveTabsAndAsksForStorage() {
        val activity = start()
        // The window must have no title bar and must carry the full-screen flag.
        assertTrue(activity.window.hasFeature(Window.FEATURE_NO_TITLE))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertTrue(activity.findViewById<View>(R.id.drawer_layout) is DrawerLayout)
        val tabs = activity.findViewById<TabLayout>(R.id.tablayout)
        // Titles in tab order; these same positions index AppTest.listIds.
        assertEquals(listOf("Image", "Video", "Audio", "Document", "Other Files"),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Without a grant beforehand, the activity asks for the storage permission when it starts.
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // The engine exists from the start, but nothing has been scanned while the permission is
        // pending.
        assertTrue(FindDuplicateFiles.getInstanceIfCreated()!!.getContent().isEmpty())
    }

    @Test fun startsTheScanAtOnceWhenStorageIsAllowed() {
        grant()
        val activity = start()
        assertNull(shadowOf(activity).lastRequestedPermission)
        // No files were written, yet .jpg is already a key right after start(), with no wait.
        assertTrue(FindDuplicateFiles.getInstanceIfCreated()!!.getContent().containsKey(".jpg"))
    }

    @Test fun tabsAndPagesFollowEachOther() {
        val activity = start()
        val tabs = activity.findViewById<TabLayout>(R.id.tablayout)
        tabs.getTabAt(3)!!.select()
        // The pager follows a tab selection only after the looper has run; going the other way,
        // from pager to tab, needs no wait.
        idle()
        assertEquals(3, activity.viewPager!!.currentItem)
        activity.viewPager!!.setCurrentItem(1, false)
        assertEquals(1, tabs.selectedTabPosition)
    }

    @Test fun drawerOpensClosesAndItsRowsStartTheirIntents() {
        val activity = start()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        // The drawer slides as it is drawn: a frame each wait.
        val canvas = Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888))
        activity.findViewById<View>(R.id.menuitems).performClick()
        waitFor("the drawer to open") { activity.window.decorView.draw(canvas); drawer.isDrawerOpen(GravityCompat.START) }
        activity.findViewById<View>(R.id.cross).performClick()
        waitFor("the drawer to close") { activity.window.decorView.draw(canvas); !drawer.isDrawerOpen(GravityCompat.START) }

        // click1 shares the app: a chooser wrapping an ACTION_SEND whose text ends with the app's
        // store id.
        activity.findViewById<View>(R.id.click1).performClick()
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val sent = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("id=" + activity.packageName))

        activity.findViewById<View>(R.id.click2).performClick()
        assertEquals("market://details?id=" + activity.packageName,
            shadowOf(activity).nextStartedActivity.data.toString())

        // click3 sends feedback through a chooser wrapping an intent of type text/email.
        activity.findViewById<View>(R.id.click3).performClick()
        val feedback = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/email", feedback.type)
        assertEquals("Feedback", feedback.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test fun rateFallsBackToTheWebPageWithoutAStore() {
        val activity = start()
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.packageName))
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "web"; name = "Browser" }
        })
        shadowOf(app).checkActivities(true)
        activity.findViewById<View>(R.id.click2).performClick()
        assertEquals("http", shadowOf(activity).nextStartedActivity.data!!.scheme)
        // The yes button of the rate dialog goes through the same fallback.
        activity.onBackPressed()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_yes).performClick()
        assertEquals("http", shadowOf(activity).nextStartedActivity.data!!.scheme)
    }

    @Test fun backOffersTheRateDialog() {
        val activity = start()
        activity.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Yes opens the store but leaves the activity running; only No finishes it.
        dialog.findViewById<View>(R.id.btn_yes).performClick()
        assertEquals("market://details?id=" + activity.packageName,
            shadowOf(activity).nextStartedActivity.data.toString())
        assertFalse(activity.isFinishing)
        dialog.findViewById<View>(R.id.btn_no).performClick()
        assertTrue(activity.isFinishing)
    }
}
