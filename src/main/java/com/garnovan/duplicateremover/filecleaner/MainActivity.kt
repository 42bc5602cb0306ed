/*
 * Hosts a drawer screen with a tab strip over a pager of five category fragments, and each
 * fragment is told its FilterCategory through a "filterType" argument. On create it wires the
 * drawer buttons, starts loading an interstitial ad, and has FindDuplicateFiles collect content
 * once storage write access is held. Below API 23 the collection starts with no prompt. On back
 * press the ad is shown if it has loaded; when that ad closes, a new one is requested and the rate
 * dialog opens. Without a loaded ad, the dialog opens directly. Drawer entries fire share, rate
 * and feedback intents, and each falls back to the store's web page.
 */
package com.garnovan.duplicateremover.filecleaner

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.garnovan.duplicateremover.filecleaner.backgroundtask.FindDuplicateFiles
import com.garnovan.duplicateremover.filecleaner.models.FilterCategory

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Stays null until onCreate finds R.id.viewpager.
     */
    var viewPager: ViewPager? = null
    private var tabLayout: TabLayout? = null
    /**
     * Assigned in onCreate before any call to collectRequiredContent. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var duplicateFiles: FindDuplicateFiles

    /**
     * One ad object lives for the whole activity and is loaded again after each close, because an
     * interstitial is shown only once per load.
     */
    private val mInterstitialAd = InterstitialAd(this)

    /**
     * Request code handed to requestPermissions in onCreate.
     */
    private val MY_PERMISSIONS_REQUEST = 110
    /**
     * A single FragmentAudio that startFindActivity reuses, giving it new arguments on each call.
     * It is a different instance from the one in the pager.
     */
    var pickpowerfrag = FragmentAudio()
    /**
     * The chosen item is never read; every selection only closes the drawer. Returning true marks
     * the item as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before setContentView. The flags hide the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        super.onCreate(savedInstanceState)
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // This layout supplies drawer_layout, viewpager, tablayout, menuitems and cross, which are
        // looked up below.
        setContentView(R.layout.navigation_drawer)

        viewPager = findViewById<ViewPager>(R.id.viewpager)

        // The ad unit id has to be set before loadAd runs in requestNewInterstitial.
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        requestNewInterstitial()

        // The menu icon opens the drawer from the start edge, and the cross icon below closes it.
        val button =
            findViewById<ImageView>(R.id.menuitems)
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
                drawer.openDrawer(GravityCompat.START)
            }
        })
        val button2 = findViewById<ImageView>(R.id.cross)
        button2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
                drawer.closeDrawer(GravityCompat.START)
            }
        })
        // The adapter must be attached before setupWithViewPager, which builds one tab per page
        // from getPageTitle.
        setUpViewPager(viewPager!!)
        tabLayout = findViewById<TabLayout>(R.id.tablayout)
        // Created before the permission check, because both branches of that check call
        // collectRequiredContent.
        duplicateFiles = FindDuplicateFiles.createIntance(this)
        tabLayout!!.setupWithViewPager(viewPager)
        // Runtime permission checks exist only from API 23. On older versions the permission is
        // granted at install, so the scan starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // The answer comes back in onRequestPermissionsResult.
                requestPermissions(
                    arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    MY_PERMISSIONS_REQUEST
                )
            } else {
                duplicateFiles.collectRequiredContent()
            }
        } else {
            // you can directly perform your action.
            duplicateFiles.collectRequiredContent()
        }

        // All three callbacks are empty. Switching pages on tab taps is already handled by
        // setupWithViewPager.
        tabLayout!!.addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }
        })
    }

    /**
     * Starts the scan when the permission request made in onCreate returns.
     */
    override fun onRequestPermissionsResult(requestCode:Int, permissions:Array<String>, grantResults:IntArray) {

        duplicateFiles.collectRequiredContent()
    }


    /**
     * Page order follows the add order: Image, Video, Audio, Document, Other Files at positions 0
     * to 4. The string given with each page becomes its tab title.
     */
    private fun setUpViewPager(viewPager: ViewPager) {
        val adapter = ViewPagerAdapter(supportFragmentManager)
        adapter.addFragment(getFrag(FragmentImage(), FilterCategory.Images), "Image")
        adapter.addFragment(getFrag(FragmentVideo(), FilterCategory.Videos), "Video")
        adapter.addFragment(getFrag(FragmentAudio(), FilterCategory.Audios), "Audio")
        adapter.addFragment(getFrag(FragmentDocument(), FilterCategory.Docs), "Document")
        adapter.addFragment(getFrag(FragmentOtherFile(), FilterCategory.Others), "Other Files")
        viewPager.adapter = adapter
    }

    /**
     * Replaces the fragment's arguments with a bundle holding only the category under
     * "filterType", then returns the same instance so it can be passed straight to addFragment.
     */
    private fun getFrag(frag: Fragment, category: FilterCategory): Fragment {
        val args = Bundle()
        args.putSerializable("filterType", category)
        frag.arguments = args
        return frag
    }

    /**
     * Opens pickpowerfrag in the R.id.main container, on the back stack, only when
     * FindDuplicateFiles already holds some content. Otherwise a toast says the scan is still
     * running.
     */
    private fun startFindActivity(filterCategory: FilterCategory) {
        getFrag(pickpowerfrag, filterCategory)
        if (duplicateFiles.getContent().any()) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.main, pickpowerfrag)
                .addToBackStack(this.toString())
                .commit()
        } else {
            Toast.makeText(this, "Please wait while scanning storage", Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Takes a View so it matches the signature used for layout click handlers. The view is matched
     * by identity against click1 (share), click2 (rate) and click3 (feedback); any other view does
     * nothing.
     */
    fun ClickNavigation(view: View) {
        if (view === findViewById<LinearLayout>(R.id.click1)) {

            try {
                // Shares the store link as plain text through a chooser.
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.type = "text/plain"
                sendIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    "http://play.google.com/store/apps/details?id=$packageName"
                )
                startActivity(Intent.createChooser(sendIntent, getString(R.string.send_to)))
            } catch (e: ActivityNotFoundException) {
                val webposturl =
                    "http://play.google.com/store/apps/details?id=$packageName"
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(webposturl)
                    )
                )
            }

        } else if (view === findViewById<LinearLayout>(R.id.click2)) {

            // A market: URI opens the store app. If no app handles it, ActivityNotFoundException
            // leads to the web URL instead.
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$packageName")
                    )
                )
            } catch (e: ActivityNotFoundException) {
                val webposturl =
                    "http://play.google.com/store/apps/details?id=$packageName"
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(webposturl)
                    )
                )
            }

        } else if (view === findViewById<LinearLayout>(R.id.click3)) {


            try {
                // Builds a feedback message with a fixed recipient, subject and greeting, and lets
                // the user pick the mail app.
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.type = "text/email"
                sendIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@example.com"))
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback")
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Dear ...,")
                startActivity(Intent.createChooser(sendIntent, "Send Feedback:"))
            } catch (e: ActivityNotFoundException) {
                val webposturl =
                    "http://play.google.com/store/apps/details?id=$packageName"
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(webposturl)
                    )
                )
            }

        }

    }


    /**
     * Builds a new dialog on every call. Yes opens the store listing and No finishes the activity.
     * onBackPressed never calls super, so this finish is how the back path closes the activity.
     */
    private fun BackPressedClickOptions() {

        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialoge)
        dialog.setTitle("Rate This Appliation")
        val btn_yes = dialog.findViewById<Button>(R.id.btn_yes)
        btn_yes.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Without an app for market: URIs, the store's web page opens, as in ClickNavigation.
                val marketUri = Uri.parse("market://details?id=$packageName")
                val marketIntent = Intent(Intent.ACTION_VIEW, marketUri)
                try {
                    startActivity(marketIntent)
                } catch (e: ActivityNotFoundException) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=$packageName")))
                }
            }
        })
        val btn_no = dialog.findViewById<Button>(R.id.btn_no)
        btn_no.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })

        dialog.show()

    }

    /**
     * After loading finishes, isLoaded turns true; onBackPressed checks it.
     */
    private fun requestNewInterstitial() {

        // Create ad request.
        val adRequest = AdRequest.Builder()
            .build()
        // Begin loading your interstitial.
        mInterstitialAd.loadAd(adRequest)

    }

    /**
     * The listener is replaced on every press, so only the latest listener handles the close of
     * the ad being shown.
     */
    override fun onBackPressed() {
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        } else {

            BackPressedClickOptions()

        }


        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                // Loads the next ad before opening the dialog, so a later back press has an ad
                // ready.
                requestNewInterstitial()
                BackPressedClickOptions()
            }
        }

    }

    /**
     * Keeps two parallel lists of fragments and titles. addFragment keeps them the same length, so
     * one position indexes both. FragmentPagerAdapter holds on to fragments it has created, so
     * getItem is asked again only for pages it lacks.
     */
    inner class ViewPagerAdapter(manager: FragmentManager) :
        FragmentPagerAdapter(manager) {
        private val mFragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()


        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        /**
         * Every add happens in setUpViewPager before the adapter is attached, which keeps getCount
         * in step with the pager.
         */
        fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitleList[position]
        }
    }


}
