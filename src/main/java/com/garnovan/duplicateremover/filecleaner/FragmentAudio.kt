/*
 * Scans device storage for duplicate audio files and lets the user review and delete them, grouped
 * by content, name or size. onCreateView inflates the layout, gets the shared FindDuplicateFiles
 * scanner and loads a banner ad. onViewCreated then registers this fragment as the scanner's
 * duplicate and scan listener, wires the three sort icons, builds the audio extension list and
 * starts the scan. The scanner reports progress and results through the listener callbacks, which
 * hop to the UI thread, store the three groupings in a DuplicateResult and hand the selected
 * grouping to an AudioAdapter. The isPause flag, the adapter and duplicateResult are shared by the
 * callbacks, the sort handlers and the click handler.
 */
package com.garnovan.duplicateremover.filecleaner

import android.content.Context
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
import com.google.android.gms.ads.LoadAdError
import com.garnovan.duplicateremover.filecleaner.adapter.AudioAdapter
import com.garnovan.duplicateremover.filecleaner.backgroundtask.FindDuplicateFiles
import com.garnovan.duplicateremover.filecleaner.interfaces.DuplicateListener
import com.garnovan.duplicateremover.filecleaner.interfaces.ExpandListViewItemClickListener
import com.garnovan.duplicateremover.filecleaner.interfaces.ScanListener
import com.garnovan.duplicateremover.filecleaner.models.Duplicate
import com.garnovan.duplicateremover.filecleaner.models.DuplicateBy
import com.garnovan.duplicateremover.filecleaner.models.FilterCategory

import java.io.File

class FragmentAudio : Fragment(), DuplicateListener, ExpandListViewItemClickListener, ScanListener {

    /**
     * When true, filterResult and completeDuplication skip all view changes; completeDuplication
     * still stores the new results first.
     */
    private var isPause: Boolean = false
    private var mView: View? =null
    /**
     * Assigned in onCreateView, so every later lifecycle method and scanner callback assumes
     * onCreateView has already run.
     */
    private lateinit var findDuplicateFiles: FindDuplicateFiles
    private var scannedFiles: LinearLayout? = null
    /**
     * Null until the first completeDuplication; while null, filterResult does nothing.
     */
    var duplicateResult: DuplicateResult? = null
    private var filterType: FilterCategory = FilterCategory.Audios
    /**
     * The grouping currently shown; completeDuplication resets it to CONTENT after every scan.
     */
    var duplicateBy = DuplicateBy.CONTENT
    /**
     * Reused on every scan; collectFilterTypeExtensions clears it before filling it.
     */
    private var extensionList = ArrayList<String>()
    lateinit var adView : AdView
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        mView =inflater.inflate(R.layout.fragment_audio, container, false)
        // Uses the application context rather than the activity; the !! throws if the fragment has
        // no context yet.
        findDuplicateFiles = FindDuplicateFiles.createIntance(context?.applicationContext!!)
        scannedFiles = mView?.findViewById(R.id.scanTypeLayout)
        filterType = FilterCategory.Audios

//        admob banner ad
        adView = mView!!.findViewById(R.id.adView)
        // Create an ad request.
        val adRequest: AdRequest = AdRequest.Builder().build()
        // Load the adView.
        adView.loadAd(adRequest)
        // The listener is attached after loadAd has been called, and each override only forwards
        // to super, so ad events change nothing here.
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
            }

            override fun onAdFailedToLoad(p0: LoadAdError) {
                super.onAdFailedToLoad(p0)
            }

            override fun onAdOpened() {
                super.onAdOpened()
            }

            override fun onAdClicked() {
                super.onAdClicked()
            }

            override fun onAdClosed() {
                super.onAdClosed()
            }
        }


        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        findDuplicateFiles.setDuplicateListener(this)
        findDuplicateFiles.setScanListener(this)
        isPause = false
        // An adapter that outlived an earlier view holds the list the user edited, so it is
        // written back into duplicateResult under the current grouping. duplicateResult is
        // non-null here because an adapter is only built after duplicateResult is set.
        if (adapter != null) {
            duplicateResult!!.updateFilterData(duplicateBy, adapter!!.getUpdatedList())
        }

        // Each of the three sort handlers sets the grouping, shows its own icon as selected,
        // resets the other two icons and then redraws through filterResult.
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

        // The extensions must be collected before the scan starts; because this runs on every
        // onViewCreated, recreating the view starts a new scan.
        collectFilterTypeExtensions()
        findDuplicateFiles.findDuplicationBy(extensionList)
        registerClickListener()
    }

    /**
     * Only the Audios category adds anything, namely eight extensions read from string resources;
     * any other category leaves the list empty.
     */
    private fun collectFilterTypeExtensions() {
        extensionList.clear()
        when (filterType) {
            FilterCategory.Audios -> {
                extensionList.add(getString(R.string.mp3))
                extensionList.add(getString(R.string.aac))
                extensionList.add(getString(R.string.wav))
                extensionList.add(getString(R.string.amr))
                extensionList.add(getString(R.string.m4a))
                extensionList.add(getString(R.string.ogg))
                extensionList.add(getString(R.string._3gp))
                extensionList.add(getString(R.string.flac))
            }
            else -> {}
        }
    }

    /**
     * Shared by filterResult, completeDuplication and childClickListener, which all assume that
     * the list it holds is the one on screen.
     */
    var adapter : AudioAdapter? =null
    /**
     * Redraws the list for the current duplicateBy: it shows the list when at least one group has
     * entries and shows the notFound text otherwise.
     */
    private fun filterResult() {
        if (duplicateResult != null) {
            val data = duplicateResult!!.getData(duplicateBy)
            if (!isPause) {
                val allEmpty = checkIfAllGroupEmpty(data)
                if (!allEmpty) {
                    // The adapter is created lazily here only when no scan result has built one
                    // yet; later calls swap its list and give it to this view's list.
                    if (adapter == null) {
                        adapter = AudioAdapter(mView?.context!!, filterType, data)
                        requireView().findViewById<ExpandableListView>(R.id.duplicateList_audio)
                            .setAdapter(adapter)
                        adapter!!.setChildClickListener(this)
                    } else {
                        adapter!!.updateList(data)
                        requireView().findViewById<ExpandableListView>(R.id.duplicateList_audio)
                            .setAdapter(adapter)
                    }
                    requireView().findViewById<ExpandableListView>(R.id.duplicateList_audio).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.notFound).visibility = View.GONE
                    // The delete button is shown only if some item is still checked in the
                    // swapped-in list.
                    if (adapter!!.isAnyChecked()) {
                        requireView().findViewById<Button>(R.id.deleteDuplicateBtn).visibility =
                            View.VISIBLE
                    } else {
                        requireView().findViewById<Button>(R.id.deleteDuplicateBtn).visibility =
                            View.GONE
                    }
                    // Each group is expanded inside its own try, so an exception on one group does
                    // not stop the remaining groups from expanding.
                    val groupCount: Int = adapter!!.groupCount
                    for (i in 0 until groupCount) {
                        try {
                            requireView().findViewById<ExpandableListView>(R.id.duplicateList_audio)
                                .expandGroup(i)
                        } catch (e: Exception) {
                            e.stackTrace
                        }
                    }
                } else {
                    requireView().findViewById<ExpandableListView>(R.id.duplicateList_audio).visibility =
                        View.GONE
                    requireView().findViewById<TextView>(R.id.notFound).visibility =
                        View.VISIBLE
                }
            }
        }
    }

    /**
     * Returns true for an empty map as well. For example, {"a": [], "b": [x]} gives false at "b",
     * while {"a": []} gives true.
     */
    private fun checkIfAllGroupEmpty(dataList: HashMap<String, ArrayList<Duplicate>>): Boolean {
        for ((_, value) in dataList) {
            if (value.size > 0){
                return false
            }
        }
        return true
    }

    /**
     * The delete button's handler receives this fragment, so it can reach the adapter and
     * duplicateResult.
     */
    private fun registerClickListener() {
        requireView().findViewById<Button>(R.id.deleteDuplicateBtn)
            .setOnClickListener(DeleteClickListener(this))
    }

    override fun findDuplicationStart() {
        // Scanner callbacks are posted to the UI thread; if the fragment has no activity, the
        // block never runs.
        activity?.runOnUiThread {
            ProgressDialogManager.getInstance()
                .showProgressDialog(context!!, getString(R.string.scanning_content), false)
        }
    }

    /**
     * Expects the keys "Exact", "Name" and "Size"; a missing key throws at the !!. Each value is a
     * list of maps that setData merges into one grouping.
     */
    override fun completeDuplication(scannedFile: HashMap<String, ArrayList<HashMap<String, ArrayList<Duplicate>>>>) {
        activity?.runOnUiThread {
            ProgressDialogManager.getInstance().hideProgressDialog()
            duplicateResult = DuplicateResult()
            duplicateResult!!.setData(DuplicateBy.CONTENT, scannedFile["Exact"]!!)
            duplicateResult!!.setData(DuplicateBy.NANME, scannedFile["Name"]!!)
            duplicateResult!!.setData(DuplicateBy.SIZE, scannedFile["Size"]!!)
            // Unlike filterResult, this always builds a fresh adapter and shows the delete button
            // without checking isAnyChecked.
            duplicateBy = DuplicateBy.CONTENT
            val data = duplicateResult!!.filterByContent
            if (!isPause) {
                if (!checkIfAllGroupEmpty(data)) {
                    requireView().findViewById<ExpandableListView>(R.id.duplicateList_audio).visibility =
                        View.VISIBLE
                    adapter = AudioAdapter(context!!, filterType, data)
                    requireView().findViewById<ExpandableListView>(R.id.duplicateList_audio)
                        .setAdapter(adapter)
                    adapter!!.setChildClickListener(this)
                    val groupCount: Int = adapter!!.groupCount
                    for (i in 0 until groupCount) {
                        requireView().findViewById<ExpandableListView>(R.id.duplicateList_audio)
                            .expandGroup(i)
                    }
                    requireView().findViewById<Button>(R.id.deleteDuplicateBtn).visibility =
                        View.VISIBLE
                } else {
                    requireView().findViewById<ExpandableListView>(R.id.duplicateList_audio).visibility =
                        View.GONE
                    requireView().findViewById<TextView>(R.id.notFound).visibility = View.VISIBLE
                }
            }
        }
    }


    /**
     * Set here and cleared in onViewCreated and onResume, so a resume without view recreation
     * draws again.
     */
    override fun onPause() {
        super.onPause()
        isPause = true
    }

    override fun onResume() {
        super.onResume()
        isPause = false
    }

    /**
     * isParentClick true toggles the checkbox at the given positions; either way, the delete
     * button then follows isAnyChecked. The adapter is non-null here because this fragment is
     * registered as the click listener only after an adapter exists.
     */
    override fun childClickListener(
        groupPosition: Int,
        childPosition: Int,
        parent: ExpandableListView,
        v: View,
        isParentClick: Boolean
    ) {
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
     * Holds one map per grouping, each mapping a group key to that group's duplicate files.
     */
    class DuplicateResult {
        var filterBySize: HashMap<String, ArrayList<Duplicate>> = HashMap()
            private set
        var filterByName: HashMap<String, ArrayList<Duplicate>> = HashMap()
            private set
        var filterByContent: HashMap<String, ArrayList<Duplicate>> = HashMap()
            private set

        /**
         * Replaces the stored map reference with the caller's map as it is, with no copy and no
         * merge.
         */
        fun updateFilterData(
            duplicateBy: DuplicateBy,
            dataList: HashMap<String, ArrayList<Duplicate>>
        ) {
            when (duplicateBy) {
                DuplicateBy.CONTENT -> {
                    filterByContent = dataList
                }
                DuplicateBy.NANME -> {
                    filterByName = dataList
                }
                DuplicateBy.SIZE -> {
                    filterBySize = dataList
                }
            }
        }

        /**
         * Returns the stored map itself, so changes made through the adapter show up here; the
         * else branch covers SIZE.
         */
        fun getData(duplicateBy: DuplicateBy): HashMap<String, ArrayList<Duplicate>> {
            return when (duplicateBy) {
                DuplicateBy.CONTENT -> {
                    filterByContent
                }
                DuplicateBy.NANME -> {
                    filterByName
                }
                else -> {
                    filterBySize
                }
            }
        }

        /**
         * The key must already exist or the !! throws. A group emptied this way keeps its key,
         * which is why the emptiness checks look at list sizes rather than at map size.
         */
        fun deleteListItem(
            duplicateBy: DuplicateBy,
            key: String,
            value: Duplicate
        ) {
            when (duplicateBy) {
                DuplicateBy.CONTENT -> {
                    filterByContent[key]!!.remove(value)
                }
                DuplicateBy.NANME -> {
                    filterByName[key]!!.remove(value)
                }
                DuplicateBy.SIZE -> {
                    filterBySize[key]!!.remove(value)
                }
            }
        }

        /**
         * Merges every map in the list into the chosen grouping, and a later map wins on a
         * repeated key. For example, [{"k":[a,b]}, {"k":[c]}] stores k → [c]. If every group in
         * every map is empty, nothing is written.
         */
        fun setData(
            duplicateBy: DuplicateBy,
            dataList: ArrayList<HashMap<String, ArrayList<Duplicate>>>
        ) {

            if (!checkIfAllGroupEmpty(dataList)) {
                for (tempData in dataList) {
                    for ((key, value) in tempData) {
                        when (duplicateBy) {
                            DuplicateBy.CONTENT -> {
                                filterByContent[key] = value
                            }
                            DuplicateBy.NANME -> {
                                filterByName[key] = value
                            }
                            DuplicateBy.SIZE -> {
                                filterBySize[key] = value
                            }
                        }
                    }
                }
            }
        }

        /**
         * Same size test as the outer checkIfAllGroupEmpty, but over a list of maps; an empty list
         * counts as all empty.
         */
        private fun checkIfAllGroupEmpty(dataList: ArrayList<HashMap<String, ArrayList<Duplicate>>>): Boolean {
            for (tempData in dataList) {
                for ((key, value) in tempData) {
                    if (tempData[key]!!.size > 0)
                        return false
                }
            }
            return true
        }
    }

    /**
     * A non-null getContent() means content was loaded before, so the refreshing message is shown;
     * otherwise the loading message is shown.
     */
    override fun contentStartScanning() {
        activity?.runOnUiThread {
            if (findDuplicateFiles.getContent() != null) {
                ProgressDialogManager.getInstance()
                    .showProgressDialog(context!!, getString(R.string.refreshing_content), false)
            } else {
                ProgressDialogManager.getInstance()
                    .showProgressDialog(activity!!, getString(R.string.loading_content), false)
            }
        }
    }

    /**
     * Only hides the dialog and reveals scanTypeLayout; the scannedFile argument is not read.
     */
    override fun contentCompleteScanning(scannedFile: HashMap<String, ArrayList<File>>) {
        activity?.runOnUiThread {
            ProgressDialogManager.getInstance().hideProgressDialog()
            scannedFiles?.visibility = View.VISIBLE
        }
    }


}
