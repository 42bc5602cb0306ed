/*
 * Backs an ExpandableListView of duplicate-file groups. Each key of the map is one group, and its
 * list of Duplicate entries forms that group's children. Group order comes from a snapshot of the
 * keys taken at construction or in updateList. Child rows are drawn per FilterCategory with an
 * icon, name, path, size and a checkbox whose state is stored on the Duplicate itself. A running
 * count of checked entries is rebuilt from the data by findNumOfChecked, then adjusted by each
 * checkbox click and toggleCheckBox, so isAnyChecked can answer without a scan. Checkbox clicks
 * and row clicks go to an optional listener and are told apart by its last boolean argument.
 */
package com.garnovan.duplicateremover.filecleaner.adapter

import android.content.Context
import android.content.Intent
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

@Suppress("DEPRECATION")
class AudioAdapter(ctx: Context, cat: FilterCategory, list: HashMap<String, ArrayList<Duplicate>>) :
    BaseExpandableListAdapter() {

    private var mContext: Context
    private var dataList: HashMap<String, ArrayList<Duplicate>>
    /**
     * Group keys in the order the HashMap yielded them when copied. Group positions index into
     * this list, so a key added to dataList later has no group until updateList rebuilds the list.
     */
    private var mExpandableListTitle: ArrayList<String>
    private var category: FilterCategory = FilterCategory.Audios
    /**
     * Count of checked Duplicate entries across all groups. The checkbox handler clamps it at zero
     * after each change.
     */
    private var numberOfChecked = 0
    private var childClickListener: ExpandListViewItemClickListener? = null

    fun setChildClickListener(listener: ExpandListViewItemClickListener) {
        childClickListener = listener
    }

    init {
        mContext = ctx
        category = cat
        dataList = list
        mExpandableListTitle = ArrayList(dataList.keys)
        findNumOfChecked()
    }

    override fun getChild(lstPosition: Int, expandedListPosition: Int): Any {
        // Throws if the group key has no list or either position is out of range. Positions are
        // expected to come from getGroupCount and getChildrenCount.
        return dataList[mExpandableListTitle[lstPosition]]!![expandedListPosition]
    }

    override fun getChildId(listPosition: Int, expandedListPosition: Int): Long {
        // Unique only within one group. Because hasStableIds returns false, the list view does not
        // rely on these ids staying the same.
        return expandedListPosition.toLong()
    }

    override fun getChildView(listPosition: Int, expandedListPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        val mChild = getChild(listPosition, expandedListPosition) as Duplicate
        var mView = convertView
        if (mView == null) {
            val layoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            mView = layoutInflater.inflate(R.layout.duplicate_app_list_item, null)
        }
        val gpTitle = getGroup(listPosition) as String
        // Every branch sets both the icon and the visibility of fileViewType, because a recycled
        // row may still show the thumbnail and play overlay of a video child.
        when (category) {
            FilterCategory.Audios -> {
                mView!!.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.audio_file_icon)
                mView.findViewById<ImageView>(R.id.fileViewType).visibility = View.GONE
            }
            FilterCategory.Videos -> {
                val thumb = ThumbnailUtils.createVideoThumbnail(mChild.file.absolutePath, MediaStore.Video.Thumbnails.MICRO_KIND)
                mView!!.findViewById<ImageView>(R.id.icon).setImageBitmap(thumb)
                mView.findViewById<ImageView>(R.id.fileViewType).setImageResource(R.drawable.play_icon)
                mView.findViewById<ImageView>(R.id.fileViewType).visibility = View.VISIBLE
            }
            FilterCategory.Images -> {
                val imgFile = Uri.fromFile(mChild.file)
                Glide.with(mContext)
                    .load(imgFile)
                    .centerCrop()
                    .error(R.drawable.home_icon15_app_cache)
                    .crossFade()
                    .into(mView!!.findViewById(R.id.icon))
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
        }
        mView!!.findViewById<TextView>(R.id.titleText).text = mChild.file.name
        mView.findViewById<TextView>(R.id.filePath).text = mChild.file.absolutePath
        // Whole kilobytes by integer division. A 1000-byte file shows 0 KB, and a 1,572,864-byte
        // file gives 1536, which is shown as 1.5 MB.
        val size = (mChild.file.length() / 1024)
        val sizeText = mView.findViewById<TextView>(R.id.totalSize)
        displayValueWithUnit(size, sizeText)
        val checkIcon = mView.findViewById<CheckBox>(R.id.deleteAble)
        checkIcon.isChecked = mChild.isChecked
        // Listeners are set again on every bind so that the positions and gpTitle they capture
        // match the child now shown in this possibly recycled row.
        mView.findViewById<CheckBox>(R.id.deleteAble).setOnClickListener {
            // The checked state lives on the Duplicate in dataList, not on the CheckBox. A
            // recycled row that shows another child therefore can't carry a stale tick, because
            // each bind reapplies the state.
            dataList[gpTitle]!![expandedListPosition].isChecked = !dataList[gpTitle]!![expandedListPosition].isChecked
            if (!dataList[gpTitle]!![expandedListPosition].isChecked) {
                numberOfChecked--
            } else {
                numberOfChecked++
            }
            if (numberOfChecked < 0) {
                numberOfChecked = 0
            }
            // false marks a checkbox click, as opposed to true for a click on the row itself.
            // Nothing is refreshed here because the CheckBox has already toggled its own display.
            childClickListener?.childClickListener(listPosition, expandedListPosition, parent as ExpandableListView, mView, false)
        }
        mView.findViewById<ImageView>(R.id.icon).setOnClickListener {
            val openFileIntent = Intent(Intent.ACTION_VIEW)
            openFileIntent.action = Intent.ACTION_VIEW
            // getUriForFile throws unless a FileProvider is declared with the package name plus
            // .provider as its authority. The read grant flag lets the chosen viewer open the
            // content URI.
            val fileUri = FileProvider.getUriForFile(
                mContext,
                mContext.applicationContext.packageName + ".provider",
                mChild.file
            )
            openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Docs and Others take the type of the file's extension, or any type when it has none.
            when (category) {
                FilterCategory.Audios -> {
                    openFileIntent.setDataAndType(fileUri, "audio/*")
                }
                FilterCategory.Videos -> {
                    openFileIntent.setDataAndType(fileUri, "video/*")
                }
                FilterCategory.Images -> {
                    openFileIntent.setDataAndType(fileUri, "image/*")
                }
                else -> {
                    openFileIntent.setDataAndType(fileUri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(mChild.file.extension) ?: "*/*")
                }
            }
            mContext.startActivity(openFileIntent)
        }
        mView.setOnClickListener {
            childClickListener?.childClickListener(listPosition, expandedListPosition, parent as ExpandableListView, mView, true)
        }
        return mView
    }

    // value is given in kilobytes
    fun displayValueWithUnit(value: Long, textView: TextView) {
        val formatter = DecimalFormat("#.##")
        // Each unit is tried from largest to smallest and must be strictly above one. 1536 KB
        // gives valueInMB 1.5 and prints 1.5 MB, while exactly 1024 KB leaves valueInMB at 1.0 and
        // prints 1024 KB. The #.## pattern keeps at most two decimals and drops trailing zeros.
        val valueInMB = value.toDouble() / 1024
        val valueInGB = value.toDouble() / (1024 * 1024)
        val valueInTB = value.toDouble() / (1024 * 1024 * 1024)
        try {
            when {
                valueInTB > 1.0 -> {
                    textView.text = formatter.format(valueInTB).toString() + " TB"
                }
                valueInGB > 1.0 -> {
                    textView.text = formatter.format(valueInGB).toString() + " GB"
                }
                valueInMB > 1.0 -> {
                    textView.text = formatter.format(valueInMB).toString() + " MB"
                }
                else -> {
                    textView.text = formatter.format(value).toString() + " KB"
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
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

    fun getUpdatedList(): HashMap<String, ArrayList<Duplicate>> {
        // Returns the same map the adapter reads, not a copy. The redraw request is made before
        // the map is returned.
        notifyDataSetChanged()
        return dataList
    }

    fun updateList(list: HashMap<String, ArrayList<Duplicate>>) {
        this.dataList = list
        // The titles are rebuilt and the checked entries recounted before notifying, so the redraw
        // and isAnyChecked both see the new map.
        this.mExpandableListTitle = ArrayList(list.keys)
        findNumOfChecked()
        notifyDataSetChanged()
    }

    override fun getGroupId(listPosition: Int): Long {
        return listPosition.toLong()
    }

    override fun getGroupView(listPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        var mView = convertView
        if (mView == null) {
            val layoutInflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            mView = layoutInflater.inflate(R.layout.duplicate_app_list_title, null)
        }
        val name = mView!!.findViewById<TextView>(R.id.groupTitle)
        // The label comes from the position, not from the map key, so a group's label can change
        // when updateList brings a different key order.
        name?.text = "Group " + (listPosition + 1)
        return mView
    }

    fun isAnyChecked(): Boolean {
        return numberOfChecked > 0
    }

    private fun findNumOfChecked() {
        numberOfChecked = 0
        // Counts every checked entry in every group. An entry that appears in more than one list
        // is counted once per appearance.
        for (listItem in dataList.entries) {
            listItem.value.filter {
                it.isChecked
            }.forEach {
                numberOfChecked++
            }
        }
    }

    /**
     * Performs the same flip and count update as the checkbox handler. It also calls
     * notifyDataSetChanged so visible rows rebind and show the new tick.
     */
    fun toggleCheckBox(groupPosition: Int, childPosition: Int) {
        val gTitle = getGroup(groupPosition) as String
        dataList[gTitle]!![childPosition].isChecked = !dataList[gTitle]!![childPosition].isChecked
        if (!dataList[gTitle]!![childPosition].isChecked) {
            numberOfChecked--
        } else {
            numberOfChecked++
        }
        notifyDataSetChanged()
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isChildSelectable(listPosition: Int, expandedListPosition: Int): Boolean {
        return true
    }
}
