/*
 * Scans storage for duplicate video files, shows them in an expandable list grouped by content,
 * name or size, and lets the user check entries for deletion. onCreateView creates the scanner and
 * loads a banner ad. onViewCreated then registers this fragment as the scanner's listener, wires
 * the three sort icons, builds the extension list and starts a scan. Scanner callbacks are posted
 * to the UI thread, and completeDuplication stores all three groupings in a DuplicateResult and
 * builds the adapter. Sort clicks then re-render a grouping through filterResult, and the shared
 * isPause flag makes both paths skip view updates while the fragment is paused.
 */
package com.garnovan.duplicateremover.filecleaner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.garnovan.duplicateremover.filecleaner.adapter.VideoAdapter
import com.garnovan.duplicateremover.filecleaner.backgroundtask.FindDuplicateFiles
import com.garnovan.duplicateremover.filecleaner.interfaces.DuplicateListener
import com.garnovan.duplicateremover.filecleaner.interfaces.ExpandListViewItemClickListener
import com.garnovan.duplicateremover.filecleaner.interfaces.ScanListener
import com.garnovan.duplicateremover.filecleaner.models.Duplicate
import com.garnovan.duplicateremover.filecleaner.models.DuplicateBy
import com.garnovan.duplicateremover.filecleaner.models.FilterCategory

import java.io.File
import java.util.ArrayList
import java.util.HashMap

class FragmentVideo : Fragment(), DuplicateListener, ExpandListViewItemClickListener, ScanListener {

    /**
     * Assigned in onCreateView, so it must not be read before that runs.
     */
    internal lateinit var findDuplicateFiles: FindDuplicateFiles
    lateinit var adView: AdView

    private var mView: View? = null
    /**
     * Stays hidden until contentCompleteScanning makes it visible.
     */
    private var scannedFiles: LinearLayout? = null
    private var filterType = FilterCategory.Videos
    /**
     * Extensions passed to the scanner, rebuilt from scratch on every onViewCreated.
     */
    internal var extensionList = ArrayList<String>()
    /**
     * Null until the first completeDuplication, and filterResult renders nothing while it is null.
     */
    internal var duplicateResult: DuplicateResult? = null
    /**
     * Grouping currently on screen, set by the sort icons and reset to CONTENT whenever a scan
     * completes.
     */
    internal var duplicateBy = DuplicateBy.CONTENT
    /**
     * Created on the first non-empty result and kept when the view is recreated, which is why
     * onViewCreated checks it.
     */
    internal var adapter: VideoAdapter? = null
    /**
     * True between onPause and onResume, and set false again in onViewCreated.
     */
    private var isPause = false

    override fun onCreateView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = layoutInflater.inflate(R.layout.fragment_video, viewGroup, false)
        // The !! throws if the fragment has no context when the view is created.
        findDuplicateFiles = FindDuplicateFiles.createIntance(context?.applicationContext!!)
        scannedFiles = mView?.findViewById(R.id.scanTypeLayout_video)
        filterType = FilterCategory.Videos
        adView = mView!!.findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
        // Both callbacks only print to standard output, so a failed ad has no effect on the
        // screen.
        adView.adListener =
                object : AdListener() {
                    override fun onAdLoaded() {
                        println("Ad LOaded")
                    }

                    override fun onAdFailedToLoad(i: Int) {
                        println("Ad $i")
                    }
                }
        return mView
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        findDuplicateFiles.setDuplicateListener(this)
        findDuplicateFiles.setScanListener(this)
        isPause = false
        // On view recreation the adapter's current list, which may have changed through deletions,
        // is written back into the selected grouping. This relies on duplicateResult being set,
        // which holds because the adapter is only created after a result exists.
        if (adapter != null) {
            duplicateResult!!.updateFilterData(duplicateBy, adapter!!.getUpdatedList())
        }
        // Each sort icon sets duplicateBy, switches its own image to the selected drawable and the
        // other two to plain ones, then re-renders.
        requireView().findViewById<ImageView>(R.id.sort_by_name).setOnClickListener {
            duplicateBy = DuplicateBy.NANME
            requireView().findViewById<ImageView>(R.id.sort_by_name).setImageResource(R.drawable.sort_by_name_selector)
            requireView().findViewById<ImageView>(R.id.sort_by_size).setImageResource(R.drawable.sort_by_size)
            requireView().findViewById<ImageView>(R.id.sort_by_content).setImageResource(R.drawable.sort_by_content)
            filterResult()
        }
        requireView().findViewById<ImageView>(R.id.sort_by_size).setOnClickListener {
            duplicateBy = DuplicateBy.SIZE
            requireView().findViewById<ImageView>(R.id.sort_by_size).setImageResource(R.drawable.sort_by_size_selected)
            requireView().findViewById<ImageView>(R.id.sort_by_content).setImageResource(R.drawable.sort_by_content)
            requireView().findViewById<ImageView>(R.id.sort_by_name).setImageResource(R.drawable.sort_by_name)
            filterResult()
        }
        requireView().findViewById<ImageView>(R.id.sort_by_content).setOnClickListener {
            duplicateBy = DuplicateBy.CONTENT
            requireView().findViewById<ImageView>(R.id.sort_by_content).setImageResource(R.drawable.sort_by_content_selected)
            requireView().findViewById<ImageView>(R.id.sort_by_name).setImageResource(R.drawable.sort_by_name)
            requireView().findViewById<ImageView>(R.id.sort_by_size).setImageResource(R.drawable.sort_by_size)
            filterResult()
        }

        // Set the extension list and start scanning

        collectFilterTypeExtensions()
        // A scan starts every time the view is created, so coming back to this fragment rescans.
        findDuplicateFiles.findDuplicationBy(extensionList)
        registerClickListener()
    }

    /**
     * Only the Videos category adds extensions, four of them, and any other category leaves the
     * list empty.
     */
    private fun collectFilterTypeExtensions() {
        extensionList.clear()
        when (filterType) {
            FilterCategory.Videos -> {
                extensionList.add(getString(R.string.mp4))
                extensionList.add(getString(R.string.avi))
                extensionList.add(getString(R.string.webm))
                extensionList.add(getString(R.string.mkv))
            }
            else -> {
            }
        }
    }

    /**
     * Renders the grouping chosen by duplicateBy, reusing the adapter by swapping its data and
     * setting it on the list view again. For example, clicking size reads filterBySize, and if
     * every group in it is empty the list is hidden and the not-found text shown.
     */
    private fun filterResult() {
        if (duplicateResult != null) {
            val dataList = duplicateResult!!.getData(duplicateBy)
            // Exits while paused, after the data has been looked up but before any view is
            // touched. isPause is cleared in onViewCreated and onResume.
            if (isPause) {
                return
            }
            if (!checkIfAllGroupEmpty(dataList)) {
                if (adapter == null) {
                    adapter = VideoAdapter(mView!!.context, filterType, dataList)
                    requireView().findViewById<ExpandableListView>(R.id.duplicateList_video).setAdapter(adapter)
                    adapter!!.setChildClickListener(this)
                } else {
                    adapter!!.updateList(dataList)
                    requireView().findViewById<ExpandableListView>(R.id.duplicateList_video).setAdapter(adapter)
                }
                requireView().findViewById<ExpandableListView>(R.id.duplicateList_video).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.notFound).visibility = View.GONE
                // The delete button follows the adapter's checked state, so checks that survive a
                // regrouping keep it visible.
                if (adapter!!.isAnyChecked()) {
                    requireView().findViewById<Button>(R.id.deleteDuplicateBtn).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.notFound).visibility = View.GONE
                } else {
                    requireView().findViewById<Button>(R.id.deleteDuplicateBtn).visibility = View.GONE
                }
                // Every group is expanded. An exception from expandGroup is caught and only its
                // stack trace is read, so that group is skipped silently.
                for (i in 0 until adapter!!.groupCount) {
                    try {
                        requireView().findViewById<ExpandableListView>(R.id.duplicateList_video).expandGroup(i)
                    } catch (e: Exception) {
                        e.stackTrace
                    }
                }
            } else {
                requireView().findViewById<ExpandableListView>(R.id.duplicateList_video).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.notFound).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Returns true when no key maps to a non-empty list, and also for an empty map. For {"a": [],
     * "b": [x]} it returns false when it reaches "b".
     */
    private fun checkIfAllGroupEmpty(dataList: HashMap<String, ArrayList<Duplicate>>): Boolean {
        for ((key) in dataList) {
            if (dataList[key]!!.size > 0) {
                return false
            }
        }
        return true
    }

    // Basic function to handle the click event for the delete button, delegate to a separate listener
    // for actual work

    private fun registerClickListener() {
        // The listener is given this fragment to act on.
        requireView().findViewById<Button>(R.id.deleteDuplicateBtn).setOnClickListener(DeleteClickListener(this))
    }

    // Start duplicate processing, show progress to user

    override fun findDuplicationStart() {
        // Posted to the UI thread because the callback may come from the scanner's thread. If the
        // activity is gone nothing is shown, and the context!! throws if the fragment is detached
        // when the block runs.
        activity?.runOnUiThread { ProgressDialogManager.getInstance().showProgressDialog(context!!, getString(R.string.scanning_content), false) }
    }

    // Duplicate processing completed, show list

    override fun completeDuplication(scannedFile: HashMap<String, ArrayList<HashMap<String, ArrayList<Duplicate>>>>) {
        // Every completed scan builds a new DuplicateResult, dropping earlier groupings and any
        // deletions recorded in them.
        activity?.runOnUiThread {
            ProgressDialogManager.getInstance().hideProgressDialog()
            duplicateResult = DuplicateResult()
            // The scan result must always carry "Exact", "Name" and "Size" entries. A missing key
            // gives null, and the !! then throws.
            duplicateResult!!.setData(DuplicateBy.CONTENT, scannedFile["Exact"]!!)
            duplicateResult!!.setData(DuplicateBy.NANME, scannedFile["Name"]!!)
            duplicateResult!!.setData(DuplicateBy.SIZE, scannedFile["Size"]!!)
            // Only the content grouping is shown here, so duplicateBy is set back to it, as the
            // new view's sort icons show.
            duplicateBy = DuplicateBy.CONTENT
            // While paused, the groupings are stored but nothing is drawn. A later sort click
            // shows them through filterResult.
            val dataList = duplicateResult!!.filterByContent
            if (isPause) {
                return@runOnUiThread
            }
            if (!checkIfAllGroupEmpty(dataList)) {
                requireView().findViewById<ExpandableListView>(R.id.duplicateList_video).visibility = View.VISIBLE
                // Unlike filterResult, this always replaces the adapter and shows the delete
                // button whatever the checked state.
                adapter = VideoAdapter(context!!, filterType, dataList)
                requireView().findViewById<ExpandableListView>(R.id.duplicateList_video).setAdapter(adapter)
                adapter!!.setChildClickListener(this)
                for (i in 0 until adapter!!.groupCount) {
                    requireView().findViewById<ExpandableListView>(R.id.duplicateList_video).expandGroup(i)
                }
                requireView().findViewById<Button>(R.id.deleteDuplicateBtn).visibility = View.VISIBLE
            } else {
                requireView().findViewById<ExpandableListView>(R.id.duplicateList_video).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.notFound).visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.deleteDuplicateBtn).visibility = View.GONE
            }
        }
    }

    override fun onPause() {
        super.onPause()
        isPause = true
    }

    override fun onResume() {
        super.onResume()
        isPause = false
    }

    /**
     * A parent click toggles the checkbox at that position first. In every case the delete button
     * is then matched to whether anything is checked.
     */
    override fun childClickListener(groupPosition: Int, childPosition: Int, parent: ExpandableListView, v: View, isParentClick: Boolean) {
        if (isParentClick) {
            adapter!!.toggleCheckBox(groupPosition, childPosition)
        }
        if (adapter!!.isAnyChecked()) {
            requireView().findViewById<Button>(R.id.deleteDuplicateBtn).visibility = View.VISIBLE
        } else {
            requireView().findViewById<Button>(R.id.deleteDuplicateBtn).visibility = View.GONE
        }
    }

    /**
     * Holds one map per grouping, each from a group key to its duplicate files, and is filled by
     * setData after each scan.
     */
    class DuplicateResult {
        var filterBySize = HashMap<String, ArrayList<Duplicate>>()
            private set
        var filterByName = HashMap<String, ArrayList<Duplicate>>()
            private set
        var filterByContent = HashMap<String, ArrayList<Duplicate>>()
            private set

        /**
         * Replaces the grouping's map with the given one. The adapter's list is assigned as is, so
         * both refer to the same map.
         */
        fun updateFilterData(duplicateBy: DuplicateBy, dataList: HashMap<String, ArrayList<Duplicate>>) {
            when (duplicateBy) {
                DuplicateBy.CONTENT -> filterByContent = dataList
                DuplicateBy.NANME -> filterByName = dataList
                DuplicateBy.SIZE -> filterBySize = dataList
            }
        }

        /**
         * CONTENT and NANME pick their own maps, and every other value falls through to the size
         * map.
         */
        fun getData(duplicateBy: DuplicateBy): HashMap<String, ArrayList<Duplicate>> {
            return when (duplicateBy) {
                DuplicateBy.CONTENT -> filterByContent
                DuplicateBy.NANME -> filterByName
                else -> filterBySize
            }
        }

        /**
         * Removes one file from the named group, and the !! throws if the key is not in that
         * grouping.
         */
        fun deleteListItem(duplicateBy: DuplicateBy, key: String, value: Duplicate) {
            when (duplicateBy) {
                DuplicateBy.CONTENT -> filterByContent[key]!!.remove(value)
                DuplicateBy.NANME -> filterByName[key]!!.remove(value)
                DuplicateBy.SIZE -> filterBySize[key]!!.remove(value)
            }
        }

        /**
         * Flattens a list of maps into one grouping map. A key found in several maps keeps the
         * value from the last one, so [{"k": [a]}, {"k": [b]}] leaves "k" mapped to [b]. If every
         * list is empty the map is left unchanged.
         */
        fun setData(duplicateBy: DuplicateBy, dataList: java.util.ArrayList<HashMap<String, java.util.ArrayList<Duplicate>>>) {
            if (!checkIfAllGroupEmpty(dataList)) {
                for (map in dataList) {
                    for ((key, value) in map) {
                        when (duplicateBy) {
                            DuplicateBy.CONTENT -> filterByContent[key] = value
                            DuplicateBy.NANME -> filterByName[key] = value
                            DuplicateBy.SIZE -> filterBySize[key] = value
                        }
                    }
                }
            }
        }

        /**
         * True for an empty outer list, or when every list in every map is empty.
         */
        private fun checkIfAllGroupEmpty(dataList: java.util.ArrayList<HashMap<String, java.util.ArrayList<Duplicate>>>): Boolean {
            for (map in dataList) {
                for ((key) in map) {
                    if (map[key]!!.size > 0) {
                        return false
                    }
                }
            }
            return true
        }
    }

    /**
     * Shows a refreshing message when the scanner already holds content and a loading message
     * otherwise. The first passes the context and the second the activity.
     */
    override fun contentStartScanning() {
        if (activity != null) {
            activity!!.runOnUiThread {
                if (findDuplicateFiles.getContent() != null) {
                    ProgressDialogManager.getInstance().showProgressDialog(context!!, getString(R.string.refreshing_content), false)
                } else {
                    ProgressDialogManager.getInstance().showProgressDialog(activity!!, getString(R.string.loading_content), false)
                }
            }
        }
    }

    /**
     * Returns early when detached. Otherwise it hides the progress dialog on the UI thread and
     * reveals the scan-type layout if the view has been inflated.
     */
    override fun contentCompleteScanning(scannedFile: HashMap<String, ArrayList<File>>) {
        if (activity == null) {
            return
        }
        activity!!.runOnUiThread {
            ProgressDialogManager.getInstance().hideProgressDialog()
            if (scannedFiles != null) {
                scannedFiles!!.visibility = View.VISIBLE
            }
        }
    }
}
