/*
 * Backs an expandable list of duplicate-file groups. Each map key becomes a group, and its header
 * shows only the group's 1-based position. Each Duplicate in that key's list becomes a child row
 * showing a category-dependent icon, the file name, path and size, and a checkbox. Group order
 * comes from a snapshot of the map's keys, so getChild, getChildrenCount and toggleCheckBox all
 * index through that snapshot. A running count of checked items is rebuilt from the data on
 * construction and in updateList, and adjusted on each checkbox click or toggle, so isAnyChecked
 * needs no scan.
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

class OtherAdapter(
    private var mContext: Context,
    cat: FilterCategory,
    list: HashMap<String, ArrayList<Duplicate>>
) : BaseExpandableListAdapter() {

    private var dataList: HashMap<String, ArrayList<Duplicate>>
    /**
     * Key order follows HashMap iteration, not insertion, so group positions are stable only until
     * the next updateList.
     */
    private var mExpandableListTitle: ArrayList<String>
    private var category: FilterCategory = FilterCategory.Others
    private var childClickListener: ExpandListViewItemClickListener? = null
    /**
     * Kept in step with the isChecked flags by incrementing or decrementing on each flip, rather
     * than by recounting.
     */
    private var numberOfChecked = 0

    init {
        category = cat
        dataList = list
        mExpandableListTitle = ArrayList(dataList.keys)
        // Counts items already checked in the incoming map, so a list with preselected items makes
        // isAnyChecked true straight away.
        findNumOfChecked()
    }

    fun setChildClickListener(listener: ExpandListViewItemClickListener) {
        childClickListener = listener
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        // Throws if the key is absent from dataList or the position is outside its list; positions
        // must come from the current snapshot.
        return dataList[mExpandableListTitle[groupPosition]]!![childPosition]
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        // A recycled row keeps its old icon and overlay, so each category branch below resets
        // both.
        var mView: View? = convertView
        val childItem: Duplicate = getChild(groupPosition, childPosition) as Duplicate
        if (mView == null) {
            val layoutInflater = mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            mView = layoutInflater.inflate(R.layout.duplicate_app_list_item, null)
        }

        when (category) {
            FilterCategory.Images -> {
                val uri: Uri = Uri.fromFile(childItem.file)
                // Glide loads the file asynchronously and shows the fallback drawable if decoding
                // fails.
                Glide.with(mContext)
                    .load(uri)
                    .centerCrop()
                    .error(R.drawable.home_icon15_app_cache)
                    .crossFade()
                    .into(mView!!.findViewById<ImageView>(R.id.icon))
                mView.findViewById<ImageView>(R.id.fileViewType).visibility = View.GONE
            }
            FilterCategory.Videos -> {
                // The thumbnail is built on the calling thread; it can be null, in which case
                // setImageBitmap clears the icon.
                val bitmap: Bitmap? = ThumbnailUtils.createVideoThumbnail(childItem.file.absolutePath, MediaStore.Images.Thumbnails.MICRO_KIND)
                mView!!.findViewById<ImageView>(R.id.icon).setImageBitmap(bitmap)
                mView.findViewById<ImageView>(R.id.fileViewType).setImageResource(R.drawable.play_icon)
                mView.findViewById<ImageView>(R.id.fileViewType).visibility = View.VISIBLE
            }
            FilterCategory.Audios -> {
                mView!!.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.audio_file_icon)
                mView.findViewById<ImageView>(R.id.fileViewType).visibility = View.GONE
            }
            FilterCategory.Docs -> {
                mView!!.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.document_file_icon)
                mView.findViewById<ImageView>(R.id.fileViewType).visibility = View.GONE
            }
            FilterCategory.Others -> {
                mView!!.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.other_file_icon)
                mView.findViewById<ImageView>(R.id.fileViewType).visibility = View.GONE
            }
            else -> {}
        }

        val txtListChild: TextView = mView.findViewById(R.id.titleText)
        txtListChild.text = childItem.file.name

        val filePath: TextView = mView.findViewById(R.id.filePath)
        filePath.text = childItem.file.absolutePath

        // Integer division to whole kilobytes: 1536 bytes gives 1, and anything under 1024 bytes
        // gives 0 KB.
        val size = childItem.file.length() / 1024
        displayValueWithUnit(size, mView.findViewById<TextView>(R.id.totalSize))

        val deleteAble: CheckBox = mView.findViewById(R.id.deleteAble)
        deleteAble.isChecked = childItem.isChecked
        // The group key and childPosition are captured at bind time, so the click flips the item
        // this row was bound to.
        val group = getGroup(groupPosition) as String
        mView.findViewById<CheckBox>(R.id.deleteAble).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The CheckBox has already toggled itself visually on click, so only the model
                // flag and the count need updating here, without notifyDataSetChanged.
                dataList[group]!![childPosition].isChecked = !dataList[group]!![childPosition].isChecked

                if (!dataList[group]!![childPosition].isChecked)
                    numberOfChecked--
                else
                    numberOfChecked++

                if (numberOfChecked < 0)
                    // Keeps the count from going negative on this path.
                    numberOfChecked = 0

                if (childClickListener != null)
                    // The false flag tells the listener this was a checkbox click; a plain row
                    // click passes true.
                    childClickListener!!.childClickListener(groupPosition, childPosition, parent as ExpandableListView, mView!!, false)
            }
        })
        mView.findViewById<View>(R.id.icon).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.action = Intent.ACTION_VIEW
            // The authority is the package name plus ".provider"; getUriForFile throws
            // IllegalArgumentException unless a FileProvider with that authority covers the file's
            // directory.
            val photoURI = FileProvider.getUriForFile(
                mContext, mContext.applicationContext
                    .packageName + ".provider", childItem.file
            )
            // Lets the receiving app read the content URI without holding storage permission
            // itself.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Docs and Others take the type of the file's extension, or any type when it has none.
            when (category) {
                FilterCategory.Images -> intent.setDataAndType(photoURI, "image/*")
                FilterCategory.Videos -> intent.setDataAndType(photoURI, "video/*")
                FilterCategory.Audios -> intent.setDataAndType(photoURI, "audio/*")
                else -> intent.setDataAndType(photoURI, MimeTypeMap.getSingleton().getMimeTypeFromExtension(childItem.file.extension) ?: "*/*")
            }
            // Throws ActivityNotFoundException if no installed app handles the data and type.
            mContext.startActivity(intent)
        }
        mView.setOnClickListener {
            if (childClickListener != null)
                childClickListener!!.childClickListener(groupPosition, childPosition, parent as ExpandableListView, mView, true)
        }

        return mView
    }

    // value is given in kilobytes
    fun displayValueWithUnit(value: Long, textView: TextView) {
        // Picks the largest unit whose value is strictly above 1. For example, 1536 KB gives mb =
        // 1.5 and shows "1.5 MB", but exactly 1024 KB gives mb = 1.0 and shows "1024 KB". "#.##"
        // allows at most two decimals and drops trailing zeros.
        val df = DecimalFormat("#.##")
        val mb = value / 1024.0
        val gb = value / (1024.0 * 1024)
        val tb = value / (1024.0 * 1024 * 1024)
        try {
            if (tb > 1) {
                textView.text = df.format(tb) + " TB"
            } else if (gb > 1) {
                textView.text = df.format(gb) + " GB"
            } else if (mb > 1) {
                textView.text = df.format(mb) + " MB"
            } else {
                textView.text = df.format(value) + " KB"
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Returns the same map the adapter mutates, so the caller sees every checked flag set by
     * clicks and toggles.
     */
    fun getUpdatedList(): HashMap<String, ArrayList<Duplicate>> {
        notifyDataSetChanged()
        return dataList
    }

    fun updateList(list: HashMap<String, ArrayList<Duplicate>>) {
        // Replaces the data wholesale, then rebuilds the key snapshot and the checked count before
        // redrawing, so positions and count match the new map.
        dataList = list
        mExpandableListTitle = ArrayList(dataList.keys)
        findNumOfChecked()
        notifyDataSetChanged()
    }

    fun isAnyChecked(): Boolean {
        return numberOfChecked > 0
    }

    private fun findNumOfChecked() {
        numberOfChecked = 0
        // map is used only for its side effect of counting every checked duplicate across all
        // groups.
        dataList.map { it.value.map { duplicate: Duplicate -> if (duplicate.isChecked) numberOfChecked++ } }
    }

    /**
     * Used when a click arrives from outside the checkbox. Nothing on screen has toggled yet, so
     * notifyDataSetChanged is called to redraw the checkbox.
     */
    fun toggleCheckBox(groupPosition: Int, childPosition: Int) {
        val group = getGroup(groupPosition) as String
        dataList[group]!![childPosition].isChecked = !dataList[group]!![childPosition].isChecked
        if (!dataList[group]!![childPosition].isChecked)
            numberOfChecked--
        else
            numberOfChecked++
        notifyDataSetChanged()
    }

    override fun getChildrenCount(listPosition: Int): Int {
        return dataList[mExpandableListTitle[listPosition]]!!.size
    }

    override fun getGroup(listPosition: Int): Any {
        return mExpandableListTitle[listPosition]
    }

    override fun getGroupCount(): Int {
        return mExpandableListTitle.size
    }

    override fun getGroupId(listPosition: Int): Long {
        return listPosition.toLong()
    }

    override fun getGroupView(
        listPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        var mView: View? = convertView
        if (mView == null) {
            val layoutInflater = mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            mView = layoutInflater.inflate(R.layout.duplicate_app_list_title, null)
        }
        val listTitle = mView!!.findViewById<TextView>(R.id.groupTitle)
        if (listTitle != null) {
            // The header shows only the position, never the key text, and numbering follows the
            // key snapshot's order.
            listTitle.text = "Group ${listPosition + 1}"
        }
        return mView
    }

    override fun hasStableIds(): Boolean {
        // Ids are plain positions, which shift when updateList reorders keys, so they are not
        // declared stable.
        return false
    }

    override fun isChildSelectable(listPosition: Int, expandedListPosition: Int): Boolean {
        return true
    }
}
