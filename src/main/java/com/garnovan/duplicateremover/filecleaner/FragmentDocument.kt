/*
 * Shows duplicate document files found by a background search and lets the user pick groups of
 * them for deletion. When the view is created, the fragment registers itself as duplicate and scan
 * listener on FindDuplicateFiles, builds the extension list for its category and starts the
 * search. The scanner's callbacks show and hide progress dialogs on the UI thread.
 * completeDuplication stores three groupings (content, name, size) in a DuplicateResult and shows
 * the content grouping through a DocumentAdapter in an ExpandableListView. The sort buttons switch
 * duplicateBy and redraw through filterResult, and the isPause flag stops any of this from being
 * drawn while the fragment is paused.
 */
package com.garnovan.duplicateremover.filecleaner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.garnovan.duplicateremover.filecleaner.adapter.DocumentAdapter
import com.garnovan.duplicateremover.filecleaner.backgroundtask.FindDuplicateFiles
import com.garnovan.duplicateremover.filecleaner.interfaces.DuplicateListener
import com.garnovan.duplicateremover.filecleaner.interfaces.ExpandListViewItemClickListener
import com.garnovan.duplicateremover.filecleaner.interfaces.ScanListener
import com.garnovan.duplicateremover.filecleaner.models.Duplicate
import com.garnovan.duplicateremover.filecleaner.models.DuplicateBy
import com.garnovan.duplicateremover.filecleaner.models.FilterCategory

import kotlinx.android.synthetic.main.fragment_document.*

import java.io.File

class FragmentDocument : Fragment(), DuplicateListener, ExpandListViewItemClickListener, ScanListener {

    /**
     * Assigned in onCreateView, which also starts loading an ad with a default request.
     */
    lateinit var adView: AdView
    /**
     * Hidden until contentCompleteScanning makes it visible.
     */
    private var scannedFiles: LinearLayout? = null
    /**
     * Assigned in onCreateView, which runs before onViewCreated registers the listeners on it.
     */
    private lateinit var findDuplicateFiles : FindDuplicateFiles
    private var mView: View? = null
    /**
     * collectFilterTypeExtensions only fills extensions for Docs; any other category would leave
     * the list empty.
     */
    private var filterType : FilterCategory = FilterCategory.Docs
    var extensionList = ArrayList<String>()
    /**
     * Set in onPause and cleared in onViewCreated and onResume, so results that arrive while
     * paused are not drawn.
     */
    private var isPause: Boolean = false
    /**
     * Null until the first non-empty result is drawn; after that it is reused by filterResult and
     * read by onViewCreated.
     */
    var adapter : DocumentAdapter? = null
    /**
     * Null until completeDuplication runs, and filterResult draws nothing while it is null.
     */
    var duplicateResult: DuplicateResult? = null
    /**
     * Selects which grouping is shown; it is reset to CONTENT each time a search completes.
     */
    var duplicateBy = DuplicateBy.CONTENT

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragment_document, container, false)
        // Both calls return the same process-wide instance; the activity passed to the second is
        // ignored.
        findDuplicateFiles = FindDuplicateFiles.createIntance(context!!.applicationContext)
        scannedFiles = mView?.findViewById(R.id.scanTypeLayout)
        filterType = FilterCategory.Docs
        findDuplicateFiles = FindDuplicateFiles.createIntance(activity!!)
        // The !! throws if the inflated layout has no view with this id.
        adView = mView?.findViewById<AdView>(R.id.adView)!!
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest);
        // AdViewListener declares no overrides, so ad events keep AdListener's default behaviour.
        adView.adListener = AdViewListener()
        return mView
    }

    override fun onPause() {
        super.onPause()
        isPause = true
    }

    override fun onResume() {
        super.onResume()
        isPause = false
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        findDuplicateFiles.setDuplicateListener(this)
        findDuplicateFiles.setScanListener(this)
        isPause = false;
        // An adapter only exists after duplicateResult was set, so the !! holds; the adapter's
        // current list is written back into the active grouping so edits survive a recreated view.
        if (adapter!=null){
            duplicateResult!!.updateFilterData(duplicateBy, adapter!!.getUpdatedList())
        }
        // Each of the three sort buttons sets duplicateBy, shows its own icon as selected, resets
        // the other two icons, and redraws through filterResult.
        sort_by_name.setOnClickListener {
            duplicateBy = DuplicateBy.NANME
            sort_by_name.setImageResource(R.drawable.sort_by_name_selector)
            sort_by_size.setImageResource(R.drawable.sort_by_size)
            sort_by_content.setImageResource(R.drawable.sort_by_content)
            filterResult()
        }
        sort_by_size.setOnClickListener {
            duplicateBy = DuplicateBy.SIZE
            sort_by_size.setImageResource(R.drawable.sort_by_size_selected)
            sort_by_content.setImageResource(R.drawable.sort_by_content)
            sort_by_name.setImageResource(R.drawable.sort_by_name)
            filterResult()
        }
        sort_by_content.setOnClickListener {
            duplicateBy = DuplicateBy.CONTENT
            sort_by_content.setImageResource(R.drawable.sort_by_content_selected)
            sort_by_name.setImageResource(R.drawable.sort_by_name)
            sort_by_size.setImageResource(R.drawable.sort_by_size)
            filterResult()
        }
        // Must run before findDuplicationBy, which receives this list.
        collectFilterTypeExtensions()
        // Results come back through findDuplicationStart and completeDuplication, since this
        // fragment was registered as listener above.
        findDuplicateFiles.findDuplicationBy(extensionList)
        registerClickListener()
    }

    /**
     * Uses runOnUiThread so the dialog is touched on the main thread whatever thread calls this,
     * and shows it only while getContent() returns null.
     */
    override fun contentStartScanning() {
        if (activity!=null)
        activity!!.runOnUiThread {
            if (findDuplicateFiles.getContent()==null){
                ProgressDialogManager.getInstance().showProgressDialog(activity!!, getString(R.string.loading_content), false)
            }
        }
    }

    /**
     * The scannedFile map is not read here; the callback only hides the dialog and reveals the
     * scan-type layout, and does nothing once the fragment is detached.
     */
    override fun contentCompleteScanning(scannedFile: HashMap<String, ArrayList<File>>) {

        if (activity == null) return

        activity!!.runOnUiThread {
            ProgressDialogManager.getInstance().hideProgressDialog()
            if (scannedFiles != null) scannedFiles!!.visibility = View.VISIBLE
        }
    }

    /**
     * Clears the list first so repeated calls do not add the same extensions twice.
     */
    private fun collectFilterTypeExtensions() {
        extensionList.clear()
        when(filterType){
            FilterCategory.Docs->{
                extensionList.add(getString(R.string.pdf))
                extensionList.add(getString(R.string.doc))
                extensionList.add(getString(R.string.docx))
                extensionList.add(getString(R.string.html))
            }
            else -> {}
        }
    }


    /**
     * Draws the grouping chosen by duplicateBy. For example, with SIZE data {"k": []}, every group
     * is empty, so the list is hidden and notFound is shown. While paused it returns before
     * touching any view.
     */
    private fun filterResult(){
        if (duplicateResult == null)return
        val dataList = duplicateResult!!.getData(duplicateBy)
        if (isPause)return
        val allGroupIsEmpty = checkIfAllGroupEmpty(dataList)
        if (allGroupIsEmpty){
            mView!!.findViewById<ExpandableListView>(R.id.duplicateList_doc).visibility = View.GONE
            mView!!.findViewById<TextView>(R.id.notFound).visibility = View.VISIBLE
            return
        }
        // The first draw creates the adapter and registers the click listener; later draws push
        // new data with updateList and set the adapter again.
        if (adapter == null){
            adapter = DocumentAdapter(mView!!.context, filterType, dataList)
            mView!!.findViewById<ExpandableListView>(R.id.duplicateList_doc).setAdapter(adapter)
            adapter!!.setChildClickListener(this)
        } else {
            adapter!!.updateList(dataList)
            mView!!.findViewById<ExpandableListView>(R.id.duplicateList_doc).setAdapter(adapter)
        }
        mView!!.findViewById<ExpandableListView>(R.id.duplicateList_doc).visibility = View.VISIBLE
        mView!!.findViewById<TextView>(R.id.notFound).visibility = View.GONE


        // The delete button is visible only while the adapter reports at least one checked item.
        if (adapter!!.isAnyChecked())mView!!.findViewById<Button>(R.id.deleteDuplicateBtn).visibility = View.VISIBLE
        else mView!!.findViewById<Button>(R.id.deleteDuplicateBtn).visibility = View.GONE
        // Each group is expanded in its own try, so an exception in one group does not stop the
        // rest from expanding.
        for (pos in 0 until adapter!!.groupCount){
            try {
                mView!!.findViewById<ExpandableListView>(R.id.duplicateList_doc).expandGroup(pos)
            } catch (e : Exception){
                e.getStackTrace()
            }
        }
    }


    /**
     * Also returns true for an empty map; for {"a": [], "b": [x]} it returns false at "b".
     */
    private fun checkIfAllGroupEmpty(dataList : HashMap<String, ArrayList<Duplicate>>):Boolean{
        for ((_,v) in dataList){
            if (v.size > 0) return false
        }
        return true
    }

    /**
     * DeleteClickListener receives this fragment.
     */
    private fun registerClickListener() {
        mView!!.findViewById<Button>(R.id.deleteDuplicateBtn).setOnClickListener(DeleteClickListener(this))
    }

    /**
     * activity?. skips the dialog when the fragment is detached, but context!! throws if the
     * context is gone by the time the block runs.
     */
    override fun findDuplicationStart() {

        activity?.runOnUiThread {
            ProgressDialogManager.getInstance().showProgressDialog(context!!, getString(R.string.scanning_content), false)
        }
    }

    /**
     * Each completion replaces duplicateResult with a new one, resets the grouping to CONTENT and
     * builds a new adapter instead of reusing the old one.
     */
    override fun completeDuplication(scannedFile: HashMap<String, ArrayList<HashMap<String, ArrayList<Duplicate>>>>) {
        activity?.runOnUiThread {
            ProgressDialogManager.getInstance().hideProgressDialog()
            duplicateResult = DuplicateResult()
            // Keys are "Exact", "Name" and "Size". A missing key yields null, and the !! throws,
            // so the scanner must always fill all three.
            duplicateResult!!.setData(DuplicateBy.CONTENT, scannedFile["Exact"]!!)
            duplicateResult!!.setData(DuplicateBy.NANME, scannedFile["Name"]!!)
            duplicateResult!!.setData(DuplicateBy.SIZE, scannedFile["Size"]!!)
            duplicateBy = DuplicateBy.CONTENT
            val contentFilterMap =  duplicateResult!!.filterByContent

            // The results are stored even while paused, so a later sort tap can draw them through
            // filterResult; only the drawing is skipped here.
            if (isPause)return@runOnUiThread
            val allGroupIsEmpty = checkIfAllGroupEmpty(contentFilterMap)
            if (allGroupIsEmpty){
                mView!!.findViewById<ExpandableListView>(R.id.duplicateList_doc).visibility = View.GONE
                mView!!.findViewById<TextView>(R.id.notFound).visibility = View.VISIBLE
                return@runOnUiThread
            }


            mView!!.findViewById<ExpandableListView>(R.id.duplicateList_doc).visibility = View.VISIBLE
            adapter = DocumentAdapter(context!!, filterType, contentFilterMap)
            mView!!.findViewById<ExpandableListView>(R.id.duplicateList_doc).setAdapter(adapter)
            adapter!!.setChildClickListener(this)
            for (pos in 0 until adapter!!.groupCount){
                try {
                    mView!!.findViewById<ExpandableListView>(R.id.duplicateList_doc).expandGroup(pos)
                } catch (e : Exception){
                    e.getStackTrace()
                }
            }
            // Shown after any non-empty result; later check-box changes adjust it through
            // childClickListener.
            mView!!.findViewById<Button>(R.id.deleteDuplicateBtn).visibility = View.VISIBLE
        }
    }




    /**
     * Only a click with isParentClick set toggles a check box, but every call recomputes the
     * delete button from isAnyChecked.
     */
    override fun childClickListener(groupPosition: Int, childPosition: Int, parent: ExpandableListView, v: View, isParentClick: Boolean) {
        if (isParentClick)adapter!!.toggleCheckBox(groupPosition, childPosition)
        if (adapter!!.isAnyChecked()) mView!!.findViewById<Button>(R.id.deleteDuplicateBtn).visibility = View.VISIBLE
        else mView!!.findViewById<Button>(R.id.deleteDuplicateBtn).visibility = View.GONE
    }




    class AdViewListener : AdListener()

    // Duplicate groups found by content, name and size
    class DuplicateResult{
        /**
         * Each map goes from a group key to its duplicates; updateFilterData replaces a map, while
         * setData adds entries to it.
         */
        var filterByContent = HashMap<String, ArrayList<Duplicate>>()
            private set
        var filterBySize = HashMap<String, ArrayList<Duplicate>>()
            private set
        var filterByName = HashMap<String, ArrayList<Duplicate>>()
            private set

        /**
         * Stores the given map itself, so afterwards this result and the caller share the same
         * map.
         */
        fun updateFilterData(duplicateBy: DuplicateBy, dataList: HashMap<String, ArrayList<Duplicate>>){
            when(duplicateBy){
                DuplicateBy.CONTENT->{
                    filterByContent = dataList
                }
                DuplicateBy.NANME->{
                    filterByName = dataList
                }
                DuplicateBy.SIZE->{
                    filterBySize = dataList
                }
            }
        }

        /**
         * Returns the stored map itself, so changes made by the caller show up here; any value
         * other than CONTENT and NANME falls to the size map.
         */
        fun getData(duplicateBy: DuplicateBy): HashMap<String, ArrayList<Duplicate>> {
            return when(duplicateBy){
                DuplicateBy.CONTENT->{
                    filterByContent
                }
                DuplicateBy.NANME->{
                    filterByName
                }
                else ->{
                    filterBySize
                }
            }
        }

        /**
         * The !! throws if the key is absent; removing the last item leaves an empty list under
         * the key, which the empty-group checks treat as empty.
         */
        fun deleteListItem(duplicateBy: DuplicateBy, key : String, value: Duplicate) {
            when(duplicateBy){
                DuplicateBy.CONTENT->{
                    filterByContent[key]!!.remove(value)
                }
                DuplicateBy.NANME->{
                    filterByName[key]!!.remove(value)
                }
                DuplicateBy.SIZE->{
                    filterBySize[key]!!.remove(value)
                }
            }
        }

        /**
         * Merges every map of the list into the chosen field, and a later map overwrites an
         * earlier one on the same key. For example, [{"a": [d1]}, {"a": [d2], "b": []}] gives "a"
         * mapped to [d2] and "b" mapped to []. If every list is empty, the field is left
         * unchanged.
         */
        fun setData(duplicateBy: DuplicateBy, dataList: ArrayList<HashMap<String, ArrayList<Duplicate>>>){
            if (checkIfAllGroupEmpty(dataList))return
            for (map in dataList){
                for ((k,v) in map){
                    when(duplicateBy){
                        DuplicateBy.CONTENT->{
                            filterByContent[k] = v
                        }
                        DuplicateBy.NANME->{
                            filterByName[k] = v
                        }
                        DuplicateBy.SIZE->{
                            filterBySize[k] = v
                        }
                    }
                }
            }
        }


        /**
         * Returns true for an empty list and for maps that hold only empty lists.
         */
        private fun checkIfAllGroupEmpty(dataList : ArrayList<HashMap<String, ArrayList<Duplicate>>>):Boolean{
            for (map in dataList){
                for ((k,_) in map){
                    if (map[k]!!.size>0) return false
                }
            }
            return true
        }

    }

}
