/*
 * Finds and lists duplicate files whose extensions come from a fixed set of string resources, and
 * lets the user view them grouped by content, name or size. onCreateView inflates the layout, gets
 * the shared FindDuplicateFiles instance and loads a banner ad. onViewCreated registers this
 * fragment as its duplicate and scan listener, wires the three sort buttons and starts the search.
 * The search reports back through findDuplicationStart/completeDuplication and
 * contentStartScanning/contentCompleteScanning. completeDuplication stores the groups for each
 * DuplicateBy mode in a DuplicateResult and shows them through an OtherAdapter in an expandable
 * list. The sort buttons switch duplicateBy and redraw through filterResult, while isPause holds
 * back UI updates while the fragment is paused.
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
import com.garnovan.duplicateremover.filecleaner.adapter.OtherAdapter
import com.garnovan.duplicateremover.filecleaner.backgroundtask.FindDuplicateFiles
import com.garnovan.duplicateremover.filecleaner.interfaces.DuplicateListener
import com.garnovan.duplicateremover.filecleaner.interfaces.ExpandListViewItemClickListener
import com.garnovan.duplicateremover.filecleaner.interfaces.ScanListener
import com.garnovan.duplicateremover.filecleaner.models.Duplicate
import com.garnovan.duplicateremover.filecleaner.models.DuplicateBy
import com.garnovan.duplicateremover.filecleaner.models.FilterCategory

import java.io.File

class FragmentOtherFile : Fragment(), DuplicateListener, ExpandListViewItemClickListener, ScanListener {
   lateinit var adView : AdView

    private lateinit var findDuplicateFiles: FindDuplicateFiles
    /**
     * Stays null until the first completeDuplication, and filterResult does nothing while it is
     * null.
     */
    internal var duplicateResult: DuplicateResult? = null
    /**
     * Created only after duplicateResult exists, so a non-null adapter implies a non-null
     * duplicateResult, which onViewCreated relies on.
     */
    internal var adapter: OtherAdapter? = null
    /**
     * Set in onPause and cleared in onResume and onViewCreated; while true, result callbacks store
     * data but leave the views alone.
     */
    private var isPause = false
    private var mView: View? = null
    /**
     * Hidden or shown by the layout at first, then made visible in contentCompleteScanning.
     */
    private var scannedFiles: LinearLayout? = null
    /**
     * Never changed from Others, so collectFilterTypeExtensions always takes its Others branch.
     */
    private var filterType = FilterCategory.Others
    /**
     * The mode whose groups are on screen; completeDuplication resets it to CONTENT.
     */
    internal var duplicateBy = DuplicateBy.CONTENT
    private var extensionList: ArrayList<String> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragment_other_file, container, false)
        // The trailing !! throws a NullPointerException if the fragment has no context at this
        // point.
        findDuplicateFiles = context?.applicationContext?.let { FindDuplicateFiles.createIntance(it) }!!
        scannedFiles = mView?.findViewById(R.id.scanTypeLayout)
        filterType = FilterCategory.Others

        adView = mView?.findViewById(R.id.adView)!!
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
        adView.adListener = object : AdListener(){

        }


        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both listeners are set before findDuplicationBy runs below, so the scan callbacks reach
        // this fragment.
        findDuplicateFiles.setDuplicateListener(this)
        findDuplicateFiles.setScanListener(this)
        isPause = false
        // When the view is rebuilt and an adapter already exists, the adapter's current list is
        // written back into duplicateResult for the active mode.
        if (adapter != null) {
            duplicateResult!!.updateFilterData(duplicateBy, adapter!!.getUpdatedList())
        }
        // Each sort button sets its mode, shows its own icon as selected and resets the other two,
        // then redraws through filterResult.
        requireView().findViewById<ImageView>(R.id.sort_by_name).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                duplicateBy = DuplicateBy.NANME
                requireView().findViewById<ImageView>(R.id.sort_by_name).setImageResource(R.drawable.sort_by_name_selector)
                requireView().findViewById<ImageView>(R.id.sort_by_size).setImageResource(R.drawable.sort_by_size)
                requireView().findViewById<ImageView>(R.id.sort_by_content).setImageResource(R.drawable.sort_by_content)
                filterResult()
            }
        })

        requireView().findViewById<ImageView>(R.id.sort_by_size).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                duplicateBy = DuplicateBy.SIZE
                requireView().findViewById<ImageView>(R.id.sort_by_size).setImageResource(R.drawable.sort_by_size_selected)
                requireView().findViewById<ImageView>(R.id.sort_by_content).setImageResource(R.drawable.sort_by_content)
                requireView().findViewById<ImageView>(R.id.sort_by_name).setImageResource(R.drawable.sort_by_name)
                filterResult()
            }
        })

        requireView().findViewById<ImageView>(R.id.sort_by_content).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                duplicateBy = DuplicateBy.CONTENT
                requireView().findViewById<ImageView>(R.id.sort_by_content).setImageResource(R.drawable.sort_by_content_selected)
                requireView().findViewById<ImageView>(R.id.sort_by_name).setImageResource(R.drawable.sort_by_name)
                requireView().findViewById<ImageView>(R.id.sort_by_size).setImageResource(R.drawable.sort_by_size)
                filterResult()
            }
        })

        // The list is cleared inside collectFilterTypeExtensions, so a repeated onViewCreated does
        // not pass the same extensions twice.
        collectFilterTypeExtensions()
        findDuplicateFiles.findDuplicationBy(extensionList)

        registerClickListener()
    }

    /**
     * Only the Others category adds entries (nine extension strings); any other category leaves
     * the list empty.
     */
    private fun collectFilterTypeExtensions() {
        extensionList.clear()
        when (filterType) {
            FilterCategory.Others -> {
                extensionList.add(getString(R.string.txt))
                extensionList.add(getString(R.string.xml))
                extensionList.add(getString(R.string.xlsx))
                extensionList.add(getString(R.string.js))
                extensionList.add(getString(R.string.css))
                extensionList.add(getString(R.string.dat))
                extensionList.add(getString(R.string.cache))
                extensionList.add(getString(R.string.nomedia))
                extensionList.add(getString(R.string.emptyshow))
            }
            else -> {
            }
        }
    }

    /**
     * Takes the stored groups for the current mode. For example, tapping size with {"a": [], "b":
     * [x, y]} finds one non-empty group, so the list is shown. The pause check comes after the
     * lookup, so a paused fragment leaves the screen as it was.
     */
    private fun filterResult() {
        if (duplicateResult != null) {
            val filteredData = duplicateResult!!.getData(duplicateBy)
            if (isPause) return
            if (!checkIfAllGroupEmpty(filteredData)) {
                if (adapter == null) {
                    // The first non-empty result creates the adapter; later calls reuse it with
                    // updateList and set it again on the list view.
                    adapter = OtherAdapter(mView!!.context, filterType, filteredData)
                    requireView().findViewById<ExpandableListView>(R.id.duplicateList_other).setAdapter(adapter)
                    adapter!!.setChildClickListener(this)
                } else {
                    adapter!!.updateList(filteredData)
                    requireView().findViewById<ExpandableListView>(R.id.duplicateList_other).setAdapter(adapter)
                }
                requireView().findViewById<ExpandableListView>(R.id.duplicateList_other).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.notFound).visibility = View.GONE
                // The delete button follows the adapter's checked state, so switching modes keeps
                // it consistent with the selection.
                if (adapter!!.isAnyChecked()) {
                    requireView().findViewById<Button>(R.id.deleteDuplicateBtn).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<Button>(R.id.deleteDuplicateBtn).visibility = View.GONE
                }
                // Expands every group so all files are visible. An exception on one group is
                // caught and the loop moves on to the next.
                for (i in 0 until adapter!!.groupCount) {
                    try {
                        requireView().findViewById<ExpandableListView>(R.id.duplicateList_other).expandGroup(i)
                    } catch (e: Exception) {
                        e.stackTrace
                    }

                }
            } else {
                requireView().findViewById<ExpandableListView>(R.id.duplicateList_other).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.notFound).visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.deleteDuplicateBtn).visibility = View.GONE
            }
        }
    }

    /**
     * Returns true for an empty map or when every group's list is empty; for example {"k": []}
     * gives true.
     */
    private fun checkIfAllGroupEmpty(dataList: HashMap<String, ArrayList<Duplicate>>): Boolean {
        return !dataList.any { (_, value) -> value.size > 0 }

    }

    private fun registerClickListener() {
        // Delete handling lives in DeleteClickListener, which is given this fragment.
        requireView().findViewById<Button>(R.id.deleteDuplicateBtn).setOnClickListener(DeleteClickListener(this))
    }

    /**
     * Callbacks may arrive off the main thread, so dialog work is posted to the UI thread;
     * activity?. skips it when the fragment is detached.
     */
    override fun findDuplicationStart() {
        activity?.runOnUiThread {
            ProgressDialogManager.getInstance().showProgressDialog(context!!,getString(R.string.scanning_content),false)
        }
    }

    /**
     * Expects the keys "Exact", "Name" and "Size" in scannedFile; a missing key throws at its !!.
     * A fresh DuplicateResult replaces any earlier one, and the content groups are shown first.
     */
    override fun completeDuplication(scannedFile: HashMap<String, ArrayList<HashMap<String, ArrayList<Duplicate>>>>) {
        activity?.runOnUiThread {
            // hide progress dialog
            ProgressDialogManager.getInstance().hideProgressDialog()
            // prepare data for all
            duplicateResult = DuplicateResult()
            duplicateResult!!.setData(DuplicateBy.CONTENT, scannedFile["Exact"]!!)
            duplicateResult!!.setData(DuplicateBy.NANME, scannedFile["Name"]!!)
            duplicateResult!!.setData(DuplicateBy.SIZE, scannedFile["Size"]!!)
            duplicateBy = DuplicateBy.CONTENT
            val filterList = duplicateResult!!.filterByContent
            // When paused, the results are kept in duplicateResult but the views are not touched.
            if (isPause) return@runOnUiThread
            if (!checkIfAllGroupEmpty(filterList)) {

                requireView().findViewById<ExpandableListView>(R.id.duplicateList_other).visibility = View.VISIBLE
                // Always builds a new adapter here, replacing any earlier one; the delete button
                // is then shown whenever any group is non-empty.
                adapter = OtherAdapter(context!!, filterType, filterList)
                requireView().findViewById<ExpandableListView>(R.id.duplicateList_other).setAdapter(adapter)
                adapter!!.setChildClickListener(this)
                for (i in 0 until adapter!!.groupCount) {
                    requireView().findViewById<ExpandableListView>(R.id.duplicateList_other).expandGroup(i)
                }
                requireView().findViewById<Button>(R.id.deleteDuplicateBtn).visibility = View.VISIBLE
            } else {
                requireView().findViewById<ExpandableListView>(R.id.duplicateList_other).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.notFound).visibility = View.VISIBLE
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
     * Only a parent click toggles the checkbox here; in every case the delete button is then shown
     * or hidden to match the adapter's checked state.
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
     * Shows a "refreshing" message when FindDuplicateFiles already holds content and a "loading"
     * message otherwise.
     */
    override fun contentStartScanning() {
        activity?.runOnUiThread {
            if (findDuplicateFiles.getContent() != null)
                ProgressDialogManager.getInstance().showProgressDialog(context!!,getString(R.string.refreshing_content),false)
            else
                ProgressDialogManager.getInstance().showProgressDialog(activity!!,getString(R.string.loading_content),false)
        }
    }

    /**
     * Returns at once when detached; otherwise hides the dialog and reveals the scanned-files
     * layout.
     */
    override fun contentCompleteScanning(scannedFile: HashMap<String, ArrayList<File>>) {
        if (activity == null) return
        activity!!.runOnUiThread {
            ProgressDialogManager.getInstance().hideProgressDialog()
            scannedFiles?.visibility = View.VISIBLE
        }
    }


    // Keeps the duplicate groups found for each DuplicateBy mode
    class DuplicateResult {
        /**
         * Each map goes from a group key to the Duplicate entries in that group; the setters are
         * private, so changes go through the methods below.
         */
        var filterBySize: HashMap<String, ArrayList<Duplicate>> = HashMap()
            private set
        var filterByName: HashMap<String, ArrayList<Duplicate>> = HashMap()
            private set
        var filterByContent: HashMap<String, ArrayList<Duplicate>> = HashMap()
            private set

        /**
         * Swaps in the given map by reference for one mode, discarding the previous map for that
         * mode.
         */
        fun updateFilterData(duplicateBy: DuplicateBy, dataList: HashMap<String, ArrayList<Duplicate>>) {
            when (duplicateBy) {
                DuplicateBy.SIZE -> filterBySize = dataList
                DuplicateBy.NANME -> filterByName = dataList
                DuplicateBy.CONTENT -> filterByContent = dataList
            }
        }

        /**
         * The else branch covers SIZE.
         */
        fun getData(duplicateBy: DuplicateBy): HashMap<String, ArrayList<Duplicate>> {
            return when (duplicateBy) {
                DuplicateBy.NANME -> filterByName
                DuplicateBy.CONTENT -> filterByContent
                else -> filterBySize
            }
        }

        /**
         * Removes one entry from a group in place. An absent key throws at !!, and a group left
         * empty stays in the map.
         */
        fun deleteListItem(duplicateBy: DuplicateBy, key: String, value: Duplicate) {
            when (duplicateBy) {
                DuplicateBy.NANME -> filterByName[key]!!.remove(value)
                DuplicateBy.CONTENT -> filterByContent[key]!!.remove(value)
                DuplicateBy.SIZE -> filterBySize[key]!!.remove(value)
            }
        }

        /**
         * Merges every map of the list into the mode's map, and later maps overwrite earlier keys.
         * For example, [{"a": [d1, d2]}, {"a": [d3]}] leaves "a" -> [d3]. If all groups are empty,
         * nothing is written.
         */
        fun setData(duplicateBy: DuplicateBy, dataList: ArrayList<HashMap<String, ArrayList<Duplicate>>>) {
            if (!checkIfAllGroupEmpty(dataList)) {
                for (map in dataList) {
                    for ((key,value) in map){
                        when (duplicateBy) {
                            DuplicateBy.SIZE -> filterBySize[key] = value
                            DuplicateBy.NANME -> filterByName[key] = value
                            DuplicateBy.CONTENT -> filterByContent[key] = value
                        }
                    }
                }
            }
        }

        /**
         * True for an empty list or when every map holds only empty lists.
         */
        private fun checkIfAllGroupEmpty(dataList: ArrayList<HashMap<String, ArrayList<Duplicate>>>): Boolean {
           return !dataList.any { map ->
                map.any {
                   it.value.size > 0
                }
            }
        }

    }

}
