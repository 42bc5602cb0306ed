/*
 * Shows duplicate image files: the fragment asks the shared FindDuplicateFiles instance to scan
 * for a fixed set of image extensions. The scanner reports back through the DuplicateListener and
 * ScanListener callbacks, which show and hide a progress dialog on the UI thread. When a scan
 * finishes, completeDuplication stores the content, name and size groupings in a DuplicateResult
 * and shows the content grouping in an expandable list. The sort icons then switch duplicateBy and
 * call filterResult to show another grouping from that same result. The adapter's checked state
 * decides whether the delete button shows, and a scan that finishes while the fragment is paused
 * is stored but not displayed.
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
import com.garnovan.duplicateremover.filecleaner.adapter.DuplicateFileAdapter
import com.garnovan.duplicateremover.filecleaner.backgroundtask.FindDuplicateFiles
import com.garnovan.duplicateremover.filecleaner.interfaces.DuplicateListener
import com.garnovan.duplicateremover.filecleaner.interfaces.ExpandListViewItemClickListener
import com.garnovan.duplicateremover.filecleaner.interfaces.ScanListener
import com.garnovan.duplicateremover.filecleaner.models.Duplicate
import com.garnovan.duplicateremover.filecleaner.models.DuplicateBy
import com.garnovan.duplicateremover.filecleaner.models.FilterCategory
import java.io.File

/**
 * Acts as its own scan listener, list child-click listener and click listener for image_view; the
 * scan listeners are registered in onViewCreated, not in onCreateView.
 */
class FragmentImage : Fragment(), DuplicateListener, ExpandListViewItemClickListener, ScanListener, View.OnClickListener {

    private var image_view: ImageView? = null
    private var clickable: Boolean? = true
    var adapter: DuplicateFileAdapter?= null
    private var scannedFiles: LinearLayout? = null
    /**
     * Stays null until the first scan completes, and filterResult returns early while it is null.
     */
    var duplicateResult: DuplicateResult?= null
    /**
     * Assigned in onCreateView, so onViewCreated and every scan callback depend on onCreateView
     * having run first.
     */
    internal lateinit var findDuplicateFiles: FindDuplicateFiles
    var duplicateBy = DuplicateBy.CONTENT
    private var filterType = FilterCategory.Images
    /**
     * Refilled from scratch by collectFilterTypeExtensions before each scan request, so extensions
     * never pile up across view recreations.
     */
    internal var extensionList = ArrayList<String>()
    private var mView: View? = null
    /**
     * Set in onPause and cleared in onResume and onViewCreated; while it is true, results are kept
     * in memory but the views are left untouched.
     */
    private var isPause = false
    lateinit var adView: AdView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_image,container,false)
        // The !! throws if the fragment has no context, which cannot happen during onCreateView of
        // an attached fragment.
        findDuplicateFiles = FindDuplicateFiles.createIntance(context?.applicationContext!!)
        scannedFiles = mView?.findViewById(R.id.scanTypeLayout)
        image_view = mView?.findViewById(R.id.image_view)
        filterType = FilterCategory.Images
        image_view?.setOnClickListener(this)
        // Runs onClick once, which is the only place the sort-by-name icon gets its listener;
        // without this call, name sorting would have no handler.
        image_view?.performClick();
        adView = mView?.findViewById(R.id.adView)!!
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
        adView.setAdListener(OnCreateViewAdListener())
        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        findDuplicateFiles.setDuplicateListener(this)
        findDuplicateFiles.setScanListener(this)
        isPause = false
        // When the view is recreated and an adapter already exists, the list the adapter now holds
        // is written back under the current grouping. The !! relies on the adapter only ever being
        // built from an existing DuplicateResult.
        if(adapter != null) duplicateResult!!.updateFilterData(duplicateBy,adapter?.getUpdatedList()!!)

        // Each sort listener resets all three icons so that only the chosen one shows the selected
        // image.
        requireView().findViewById<ImageView>(R.id.sort_by_size).setOnClickListener{
            duplicateBy = DuplicateBy.SIZE
            requireView().findViewById<ImageView>(R.id.sort_by_size).setImageResource(R.drawable.sort_by_size_selected)
            requireView().findViewById<ImageView>(R.id.sort_by_content).setImageResource(R.drawable.sort_by_content)
            requireView().findViewById<ImageView>(R.id.sort_by_name).setImageResource(R.drawable.sort_by_name)
            filterResult()
        }
        requireView().findViewById<ImageView>(R.id.sort_by_content).setOnClickListener{
            duplicateBy = DuplicateBy.CONTENT
            requireView().findViewById<ImageView>(R.id.sort_by_content).setImageResource(R.drawable.sort_by_content_selected)
            requireView().findViewById<ImageView>(R.id.sort_by_name).setImageResource(R.drawable.sort_by_name)
            requireView().findViewById<ImageView>(R.id.sort_by_size).setImageResource(R.drawable.sort_by_size)
            filterResult()
        }
        collectFilterTypeExtensions()
        // Starts the scan; its progress and results come back through findDuplicationStart and
        // completeDuplication.
        findDuplicateFiles.findDuplicationBy(extensionList)
        registerClickListener()
    }

    /**
     * Only the Images category adds entries; any other category leaves the list empty.
     */
    private fun collectFilterTypeExtensions(){

        extensionList.clear()
        when(filterType){

            FilterCategory.Images -> {
                extensionList.add(getString(R.string.jpg))
                extensionList.add(getString(R.string.jpeg))
                extensionList.add(getString(R.string.png))
                extensionList.add(getString(R.string.bmp))
                extensionList.add(getString(R.string.gif))
            }
            else -> {}
        }
    }

    private fun filterResult(){
        // Returns without changing anything when no scan has completed yet.
        val dataList= duplicateResult?.getData(duplicateBy) ?: return

        // While paused the new duplicateBy stays set, but the list is not redrawn.
        if(isPause) return

        if(!checkIfAllGroupEmpty(dataList)){
            // The first non-empty filter builds the adapter; later filters reuse it, swap its data
            // and give it to this view's list, so the child click listener stays attached.
            if(adapter == null){
                adapter = DuplicateFileAdapter(mView!!.context, filterType, dataList)
                requireView().findViewById<ExpandableListView>(R.id.duplicateList_image).setAdapter(adapter)
                adapter!!.setChildClickListener(this)
            }else{
                adapter!!.updateList(dataList)
                requireView().findViewById<ExpandableListView>(R.id.duplicateList_image).setAdapter(adapter)
            }

            requireView().findViewById<ExpandableListView>(R.id.duplicateList_image).setVisibility(View.VISIBLE)
            requireView().findViewById<TextView>(R.id.notFound).setVisibility(View.GONE)
            // The delete button follows the adapter's checked state, so switching groupings keeps
            // it hidden when nothing is checked.
            if(adapter!!.isAnyChecked()){
                requireView().findViewById<Button>(R.id.deleteDuplicateBtn).setVisibility(View.VISIBLE)
            }else{
                requireView().findViewById<Button>(R.id.deleteDuplicateBtn).setVisibility(View.GONE)
            }

            // Each group is expanded inside its own try, so a failure on one group does not stop
            // the groups after it.
            for (i in 0 until adapter!!.getGroupCount()) {

                try {
                    requireView().findViewById<ExpandableListView>(R.id.duplicateList_image).expandGroup(i)
                }catch(e: Exception){ e.stackTrace }

            }
        }else{
            requireView().findViewById<ExpandableListView>(R.id.duplicateList_image).setVisibility(View.GONE)
            requireView().findViewById<TextView>(R.id.notFound).setVisibility(View.VISIBLE)
            requireView().findViewById<Button>(R.id.deleteDuplicateBtn).setVisibility(View.GONE)
        }

    }

    /**
     * Also returns true for a map with no keys. For example, {"a": [], "b": [x]} returns false on
     * "b", while {"a": []} returns true.
     */
    private fun checkIfAllGroupEmpty(dataList: HashMap<String, ArrayList<Duplicate>>): Boolean {
        for ((key, _) in dataList){
            if (dataList[key]!!.size > 0) return false
        }
        return true
    }

    private fun registerClickListener(){
        requireView().findViewById<Button>(R.id.deleteDuplicateBtn).setOnClickListener(DeleteClickListener(this))
    }

    private val DuplicationStartRunnable = Runnable {
        // context!! throws if the fragment has been detached by the time this runs on the UI
        // thread.
        ProgressDialogManager.getInstance().showProgressDialog(context!!, getString(R.string.scanning_content), false)
    }

    override fun findDuplicationStart() {
        // The scanner may call from another thread, so the dialog is shown on the UI thread; if
        // the fragment has no activity, nothing is shown.
        activity?.runOnUiThread(DuplicationStartRunnable)
    }

    override fun completeDuplication(scannedFile: java.util.HashMap<String, java.util.ArrayList<java.util.HashMap<String, java.util.ArrayList<Duplicate>>>>) {
        activity?.runOnUiThread(Runnable {
            ProgressDialogManager.getInstance().hideProgressDialog()
            duplicateResult = DuplicateResult()
            // The "Exact", "Name" and "Size" keys must all be present, since each !! throws on a
            // missing key; "Exact" fills the content grouping.
            duplicateResult!!.setData(
                DuplicateBy.CONTENT,
                scannedFile["Exact"]!!
            )
            duplicateResult!!.setData(
                DuplicateBy.NANME,
                scannedFile["Name"]!!
            )
            duplicateResult!!.setData(
                DuplicateBy.SIZE,
                scannedFile["Size"]!!
            )

            // A fresh scan always starts on the content view, the one the new view's icons show, so
            // duplicateBy is set back to it.
            duplicateBy = DuplicateBy.CONTENT
            val dataList= duplicateResult!!.getFilterByContent()

            // The data above is already stored, so a paused fragment keeps the result, but the
            // adapter and views stay as they were.
            if(isPause) return@Runnable

            if(!checkIfAllGroupEmpty(dataList)) {
                requireView().findViewById<ExpandableListView>(R.id.duplicateList_image).visibility = View.VISIBLE
                // Replaces any earlier adapter, so the list starts again from the freshly scanned
                // data.
                adapter = DuplicateFileAdapter(context!!, filterType, dataList)
                requireView().findViewById<ExpandableListView>(R.id.duplicateList_image).setAdapter(adapter)
                adapter!!.setChildClickListener(this)
                for (i in 0 until adapter!!.getGroupCount()) {
                    requireView().findViewById<ExpandableListView>(R.id.duplicateList_image).expandGroup(i)
                }
                // Here the button is shown whenever any group has items, without asking the
                // adapter whether anything is checked.
                requireView().findViewById<Button>(R.id.deleteDuplicateBtn).visibility = View.VISIBLE

            }else{
                requireView().findViewById<ExpandableListView>(R.id.duplicateList_image).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.notFound).visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.deleteDuplicateBtn).visibility = View.GONE
            }

        })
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
     * Toggles the checkbox only when isParentClick is true; in both cases the delete button is
     * then refreshed from the adapter's checked state.
     */
    override fun childClickListener(
        groupPosition: Int,
        childPosition: Int,
        parent: ExpandableListView,
        v: View,
        isParentClick: Boolean
       ) {

        if(isParentClick)
            adapter!!.toggleCheckBox(groupPosition,childPosition)

        if(adapter!!.isAnyChecked()){
            requireView().findViewById<Button>(R.id.deleteDuplicateBtn).setVisibility(View.VISIBLE)
        }else{
            requireView().findViewById<Button>(R.id.deleteDuplicateBtn).setVisibility(View.GONE)
        }
    }

    override fun contentStartScanning() {
        activity?.runOnUiThread {
            // A non-null getContent result picks the refreshing message, otherwise the loading
            // message; the second branch passes the activity as the dialog's context.
            if(findDuplicateFiles.getContent() != null){
                ProgressDialogManager.getInstance().showProgressDialog(context!!, getString(R.string.refreshing_content),false)
            }else {
                ProgressDialogManager.getInstance().showProgressDialog(activity!!, getString(R.string.loading_content),false)
            }
        }
    }

    override fun contentCompleteScanning(scannedFile: HashMap<String, ArrayList<File>>) {
        activity?.runOnUiThread {
            ProgressDialogManager.getInstance().hideProgressDialog()
            // Reveals the scanTypeLayout once the content scan has finished.
            scannedFiles?.setVisibility(View.VISIBLE)
        }
    }



    /**
     * Holds the three groupings from one scan, each mapping a group key to its list of duplicates.
     */
    class DuplicateResult{

        private var filterBySize = HashMap<String, ArrayList<Duplicate>>()
        private var filterByName = HashMap<String, ArrayList<Duplicate>>()
        private var filterByContent = HashMap<String, ArrayList<Duplicate>>()

        /**
         * Replaces the stored map with the caller's object, so later changes to that map show
         * through getData as well.
         */
        fun updateFilterData(duplicateBy: DuplicateBy,dataList: HashMap<String, ArrayList<Duplicate>>){

            when(duplicateBy){
                DuplicateBy.CONTENT -> filterByContent = dataList
                DuplicateBy.NANME -> filterByName = dataList
                DuplicateBy.SIZE -> filterBySize = dataList
            }

        }

        /**
         * The else branch is what serves SIZE.
         */
        fun getData(duplicateBy: DuplicateBy): HashMap<String,ArrayList<Duplicate>> {
            return when(duplicateBy){
                DuplicateBy.CONTENT -> getFilterByContent()
                DuplicateBy.NANME -> getFilterByName()
                else -> getFilterBySize()
            }
        }

        fun getFilterByName():HashMap<String,ArrayList<Duplicate>>{
            return filterByName
        }

        fun getFilterBySize():HashMap<String,ArrayList<Duplicate>>{
            return filterBySize
        }

        fun getFilterByContent():HashMap<String,ArrayList<Duplicate>>{
            return filterByContent
        }

        /**
         * The !! throws if the key is absent; remove drops only the first element equal to value.
         */
        fun deleteListItem(duplicateBy: DuplicateBy,key: String,value: Duplicate ){

            when(duplicateBy){
                DuplicateBy.CONTENT -> filterByContent[key]!!.remove(value)
                DuplicateBy.NANME -> filterByName[key]!!.remove(value)
                DuplicateBy.SIZE -> filterBySize[key]!!.remove(value)
            }

        }

        /**
         * Merges all the maps into one grouping, and a later map overwrites an earlier one on the
         * same key. For example, [{"a":[x]},{"a":[y]}] leaves "a" mapped to [y].
         * [{"a":[]},{"b":[x]}] stores both keys, but a list whose entries are all empty adds
         * nothing.
         */
        fun setData(duplicateBy: DuplicateBy,dataList: ArrayList<HashMap<String, ArrayList<Duplicate>>>){
            if(!checkIfAllGroupEmpty(dataList)) {
                for( map in dataList){
                    for((key,value) in map) {
                        when(duplicateBy){
                            DuplicateBy.CONTENT -> filterByContent.put(key, value)
                            DuplicateBy.NANME -> filterByName.put(key, value)
                            DuplicateBy.SIZE -> filterBySize.put(key, value)
                        }
                    }
                }
            }
        }

        /**
         * Returns true for an empty list as well as for lists whose maps hold only empty lists.
         */
        private fun checkIfAllGroupEmpty(dataList: ArrayList<HashMap<String,ArrayList<Duplicate>>>): Boolean {
            for( map in dataList){
                for((key,_) in map) {
                    if (map[key]!!.size > 0) {
                        return false
                    }
                }
            }
            return true
        }

    }

    /**
     * Overrides nothing, so it keeps AdListener's default callbacks.
     */
    class OnCreateViewAdListener : AdListener()

    /**
     * Ignores v. Each click on image_view installs the same sort-by-name listener again, replacing
     * the previous one.
     */
    override fun onClick(v: View?) {
        mView?.findViewById<ImageView>(R.id.sort_by_name)?.setOnClickListener{
            duplicateBy = DuplicateBy.NANME
            requireView().findViewById<ImageView>(R.id.sort_by_name).setImageResource(R.drawable.sort_by_name_selector)
            requireView().findViewById<ImageView>(R.id.sort_by_size).setImageResource(R.drawable.sort_by_size)
            requireView().findViewById<ImageView>(R.id.sort_by_content).setImageResource(R.drawable.sort_by_content)
            filterResult()
        }
    }
}
