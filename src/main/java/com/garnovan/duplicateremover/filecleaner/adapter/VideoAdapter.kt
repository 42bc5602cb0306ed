/*
 * Feeds an ExpandableListView with groups of duplicate files, where each map key is one group and
 * its list holds that group's files. Groups are titled by position, and each child row shows a
 * category-dependent icon, the file name, path, size and a checkbox. A running count of checked
 * files is rebuilt from the whole map by findNumOfChecked when the adapter is built or its data is
 * replaced. Checkbox clicks and toggleCheckBox adjust that count, and isAnyChecked reads it. Row
 * and checkbox clicks go to the registered listener, and an icon click opens the file in another
 * app.
 */
package com.garnovan.duplicateremover.filecleaner.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.BaseExpandableListAdapter
import android.widget.CheckBox
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.garnovan.duplicateremover.filecleaner.R
import com.garnovan.duplicateremover.filecleaner.interfaces.ExpandListViewItemClickListener
import com.garnovan.duplicateremover.filecleaner.models.Duplicate
import com.garnovan.duplicateremover.filecleaner.models.FilterCategory

import java.io.IOException
import java.text.DecimalFormat

class VideoAdapter(
    ctx: Context,
    cat: FilterCategory,
    list: HashMap<String, ArrayList<Duplicate>>
) :
    BaseExpandableListAdapter() {
    private var mContext: Context = ctx
    private var category: FilterCategory = cat
    private var dataList: HashMap<String, ArrayList<Duplicate>> = list


    /**
     * Group positions index into this snapshot of the map's keys, in HashMap iteration order, so
     * it must be rebuilt whenever the map is swapped, as updateList does.
     */
    private var mExpandableListTitle: ArrayList<String> = ArrayList(dataList.keys)
    /**
     * Holds only the most recently generated video thumbnail and is overwritten on every Videos
     * row bind.
     */
    private var bitmap: Bitmap? = null

    private var childClickListener: ExpandListViewItemClickListener? = null
    /**
     * Count of checked files across all groups, which isAnyChecked uses to decide whether anything
     * is selected.
     */
    private var numberOfChecked = 0

    /**
     * Counts items that arrive already checked, so isAnyChecked is correct before any click.
     */
    init {
        findNumOfChecked()
    }

    fun setChildClickListener(listener: ExpandListViewItemClickListener) {
        childClickListener = listener
    }

    override fun getGroup(groupPosition: Int): Any {
        return mExpandableListTitle[groupPosition]
    }

    override fun getGroupCount(): Int {
        return mExpandableListTitle.size
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // Looks up the group's file list through the key at that position in the title snapshot.
        return dataList[mExpandableListTitle[groupPosition]]!!.size
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {


        return try {
            dataList[mExpandableListTitle[groupPosition]]!![childPosition]
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Ids are plain positions, and hasStableIds returns false, so the list does not rely on them
     * across data changes.
     */
    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View? {
        var mView = convertView
        // A recycled row is reused, and a new one is inflated only when none is offered.
        if (mView == null) {
            val layoutInflater =
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            mView = layoutInflater.inflate(R.layout.duplicate_app_list_title, null)
        }
        mView?.let {
            val title: TextView? = it.findViewById(R.id.groupTitle)
            // Titles are 1-based, so group position 0 shows "Group 1".
            title?.let { mTitle ->
                mTitle.text = "Group ${groupPosition + 1}"
            }
        }
        return mView
    }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        val mChild = getChild(groupPosition, childPosition) as Duplicate
        var view = convertView
        if (view == null) {
            val layoutInflater =
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = layoutInflater.inflate(R.layout.duplicate_app_list_item, null)
        }
        // The category is fixed for the whole adapter and decides how the icon is filled.
        when (category) {
            FilterCategory.Images -> {
                val uri = Uri.fromFile(mChild.file)
                Glide.with(mContext)
                    .load(uri)
                    .centerCrop()
                    .error(R.drawable.home_icon15_app_cache)
                    .crossFade()
                    .into(view.findViewById<ImageView>(R.id.icon))
                // The play overlay is hidden on every non-video bind because a recycled row may
                // still show it from a video row.
                view.findViewById<ImageView>(R.id.fileViewType).visibility = View.GONE
            }
            FilterCategory.Videos -> {
                val thumbnailPath = mChild.file.absolutePath
                // A micro thumbnail is decoded from the video file on each bind, and a null result
                // leaves the icon empty.
                bitmap = ThumbnailUtils.createVideoThumbnail(
                    thumbnailPath,
                    MediaStore.Images.Thumbnails.MICRO_KIND
                )


                view.findViewById<ImageView>(R.id.icon).setImageBitmap(bitmap)
                view.findViewById<ImageView>(R.id.fileViewType)
                    .setImageResource(R.drawable.play_icon)

                view.findViewById<ImageView>(R.id.fileViewType).visibility = View.VISIBLE
            }
            FilterCategory.Audios -> {
                view.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.audio_file_icon)
                view.findViewById<ImageView>(R.id.fileViewType).visibility = View.GONE
            }
            FilterCategory.Docs -> {
                view.findViewById<ImageView>(R.id.icon)
                    .setImageResource(R.drawable.document_file_icon)
                view.findViewById<ImageView>(R.id.fileViewType).visibility = View.GONE
            }

            FilterCategory.Others -> {
                view.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.other_file_icon)
                view.findViewById<ImageView>(R.id.fileViewType).visibility = View.GONE
            }
        }

        val fileName: TextView = view.findViewById(R.id.titleText)
        fileName.text = mChild.file.name

        val filePath: TextView = view.findViewById(R.id.filePath)
        filePath.text = mChild.file.absolutePath

        // Bytes are divided by 1024 with integer division, so 1,536,000 bytes becomes 1500 KB and
        // is shown as "1.46 MB".
        mChild.file.length().let { totalFileSize ->
            val fileSizeTextView: TextView = view.findViewById(R.id.totalSize)
            displayValueWithUnit(totalFileSize / 1024, fileSizeTextView)
        }

        try {
            val checkbox = view.findViewById<CheckBox>(R.id.deleteAble)
            // The checkbox state is set from the model on every bind because a recycled row still
            // carries the previous file's state.
            checkbox.isChecked = mChild.isChecked

        } catch (e: Exception) {
            e.printStackTrace()
        }


        // The group key is captured here so the click handler below can reach this row's model
        // entry.
        val groupName = getGroup(groupPosition)

        // Flips the model flag to match the box the user just toggled, moves the count up or down,
        // and reports the click with a false flag to tell it apart from a whole-row click.
        view.findViewById<CheckBox>(R.id.deleteAble).setOnClickListener {
            dataList[groupName]!![childPosition].isChecked = !dataList[groupName]!![childPosition].isChecked
            if (!dataList[groupName]!![childPosition].isChecked) {
                numberOfChecked--
            } else {
                numberOfChecked++
            }

            // Keeps the count from going below zero.
            if (numberOfChecked < 0) {
                numberOfChecked = 0
            }


            if (childClickListener != null) {

                childClickListener!!.childClickListener(
                    groupPosition, childPosition,
                    parent as ExpandableListView, view,
                    false
                )
            }
        }

        // Opens the file through a FileProvider content URI whose authority is the package name
        // plus ".provider", and grants the receiving app read access.
        view.findViewById<ImageView>(R.id.icon).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.action = Intent.ACTION_VIEW

            val fileUri = FileProvider.getUriForFile(
                mContext,
                mContext.applicationContext?.packageName + ".provider",
                mChild.file
            )
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            when (category) {
                FilterCategory.Images -> intent.setDataAndType(fileUri, "image/*")
                FilterCategory.Videos -> intent.setDataAndType(fileUri, "video/*")
                FilterCategory.Audios -> intent.setDataAndType(fileUri, "audio/*")
                // Docs and Others take the type of the file's extension, or any type when it has none.
                FilterCategory.Docs -> {
                    intent.setDataAndType(fileUri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(mChild.file.extension) ?: "*/*")
                }
                FilterCategory.Others -> {
                    intent.setDataAndType(fileUri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(mChild.file.extension) ?: "*/*")
                }
            }
            mContext.startActivity(intent)
        }


        // A click on the row itself is reported with a true flag.
        view.setOnClickListener {
            if (childClickListener != null) {
                childClickListener!!.childClickListener(
                    groupPosition, childPosition,
                    parent as ExpandableListView, view,
                    true
                )
            }
        }

        return view

    }

    /**
     * Picks the largest unit whose value is strictly above 1. For example, exactly 1024 KB gives
     * 1.0 MB, which fails that test, so it is shown as "1024 KB". The "#.##" format keeps at most
     * two decimals and drops trailing zeros.
     */
    fun displayValueWithUnit(sizeInKb: Long, textView: TextView) {
        val df = DecimalFormat("#.##")
        val kiloByte: Double = sizeInKb.toDouble()
        val megaByte: Double = kiloByte / 1024.0
        val gigaByte: Double = megaByte / 1024.0
        val teraBytes: Double = gigaByte / 1024.0

        try {
            when {
                teraBytes > 1 -> {
                    textView.text = "${df.format(teraBytes)} TB"
                }
                gigaByte > 1 -> {
                    textView.text = "${df.format(gigaByte)} GB"
                }
                megaByte > 1 -> {
                    textView.text = "${df.format(megaByte)} MB"
                }

                else -> {
                    // Below the MB threshold the whole-number KB count is printed without scaling.
                    textView.text = "${df.format(sizeInKb)} KB"
                }
            }
        }catch (e: IOException){
            e.printStackTrace()
        }




    }

    /**
     * Redraws the list and then returns the same map the adapter edits, so it reflects every
     * checkbox change.
     */
    fun getUpdatedList(): HashMap<String, ArrayList<Duplicate>> {
        notifyDataSetChanged()
        return dataList
    }

    /**
     * Replaces the data, then rebuilds the group snapshot and the checked count before redrawing,
     * so positions and isAnyChecked match the new map.
     */
    fun updateList(list: HashMap<String, ArrayList<Duplicate>>) {
        dataList = list
        mExpandableListTitle = ArrayList(dataList.keys)
        findNumOfChecked()
        notifyDataSetChanged()
    }

    fun isAnyChecked(): Boolean {
        return numberOfChecked > 0
    }

    /**
     * Resets the count and then counts every checked file in every group.
     */
    private fun findNumOfChecked() {
        numberOfChecked = 0
        dataList.map { map ->
            map.value.map {
                if (it.isChecked) {
                    numberOfChecked++
                }
            }
        }
    }

    /**
     * Does the same flip and count update as a checkbox click, without clamping at zero or
     * notifying the listener, and redraws so the checkbox shows the new state.
     */
    fun toggleCheckBox(groupPosition: Int, childPosition: Int) {
        val groupName = getGroup(groupPosition)
        dataList[groupName]!![childPosition].isChecked = !dataList[groupName]!![childPosition].isChecked
        if (!dataList[groupName]!![childPosition].isChecked) {
            numberOfChecked--
        } else {
            numberOfChecked++
        }
        notifyDataSetChanged()
    }

    /**
     * Children must be selectable so that row clicks reach the list.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }
}
