/*
 * Backs an ExpandableListView of duplicate-file groups: each key of the map becomes a group
 * labelled "Group N", and each Duplicate in that key's list becomes a child row showing a preview
 * or icon picked by the category, the file's name, path and size, and a checkbox. The adapter
 * keeps a running count of checked items so isAnyChecked needs no scan. That count is rebuilt from
 * the data at construction and in updateList, and adjusted on every checkbox tap or toggleCheckBox
 * call. Row and checkbox taps are forwarded to the optional listener, and icon taps open the file
 * in another app.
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

class DuplicateFileAdapter(
    ctx: Context,
    cat: FilterCategory,
    list: HashMap<String, ArrayList<Duplicate>>
) : BaseExpandableListAdapter() {

    /**
     * Group keys in position order. getGroup, getChild and getChildrenCount all index into this
     * list, so it must be rebuilt whenever dataList is replaced.
     */
    private var mExpandableListTitle: ArrayList<String>
    private var dataList: HashMap<String, ArrayList<Duplicate>>
    private var mContext: Context = ctx
    private var category: FilterCategory = cat
    /**
     * Counter of Duplicates whose isChecked is true. It is adjusted by hand, so isChecked changes
     * made outside this adapter leave it stale until updateList recounts.
     */
    private var numberOfChecked = 0
    /**
     * Stays null until setChildClickListener is called; taps then only flip model state.
     */
    private var childClickListener: ExpandListViewItemClickListener? = null
    fun setChildClickListener(listener: ExpandListViewItemClickListener) {
        childClickListener = listener
    }

    init {
        dataList = list
        // Snapshot of the HashMap key set, whose iteration order is unspecified, so group
        // numbering follows that order rather than insertion order.
        mExpandableListTitle = ArrayList(dataList.keys);
        findNumOfChecked()
    }

    override fun getChild(listPosition: Int, expandedListPosition: Int): Any {
        // The key comes from the snapshot, so the lookup finds a list as long as the map's keys
        // have not changed since the last snapshot.
        return dataList.get(mExpandableListTitle.get(listPosition))!!.get(expandedListPosition)
    }

    override fun getChildId(listPosition: Int, expandedListPosition: Int): Long {
        // Ids are positions within one group, so the same id repeats across groups.
        return expandedListPosition.toLong()
    }

    override fun getChildView(
        listPosition: Int, expandedListPosition: Int,
        isLastChild: Boolean, convertView: View?, parent: ViewGroup?
    ): View? {
        // Reuses a recycled row when one is given; otherwise it inflates a new row without
        // attaching it to a parent.
        var convertView = convertView
        val childItem = getChild(listPosition, expandedListPosition) as Duplicate
        if (convertView == null) {
            val layoutInflater = mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = layoutInflater.inflate(R.layout.duplicate_app_list_item, null)
        }
        // Every branch sets both the icon and the fileViewType visibility, so a row's look depends
        // only on the adapter's category.
        when (category) {
            FilterCategory.Images -> {
                // Glide loads the file asynchronously into the icon and shows the fallback
                // drawable if loading fails.
                val uri = Uri.fromFile(childItem.file)
                Glide.with(mContext)
                    .load(uri)
                    .centerCrop()
                    .error(R.drawable.home_icon15_app_cache)
                    .crossFade()
                    .into(convertView!!.findViewById<ImageView>(R.id.icon))
                val typeImage =
                    convertView.findViewById<ImageView>(R.id.fileViewType)
                typeImage.visibility = View.GONE
            }
            FilterCategory.Videos -> {
                // Decodes a micro thumbnail on every bind. A null result leaves the icon without a
                // bitmap.
                val thumbnail = ThumbnailUtils.createVideoThumbnail(
                    childItem.file.absolutePath, MediaStore.Video.Thumbnails.MICRO_KIND
                )
                convertView!!.findViewById<ImageView>(R.id.icon).setImageBitmap(thumbnail)
                convertView.findViewById<ImageView>(R.id.fileViewType).setImageResource(
                    R.drawable.play_icon
                )
                val typeImage =
                    convertView.findViewById<ImageView>(R.id.fileViewType)
                typeImage.visibility = View.VISIBLE
            }
            FilterCategory.Audios -> {
                convertView!!.findViewById<ImageView>(R.id.icon).setImageResource(
                    R.drawable.audio_file_icon
                )
                val typeImage =
                    convertView.findViewById<ImageView>(R.id.fileViewType)
                typeImage.visibility = View.GONE
            }
            FilterCategory.Docs -> {
                convertView!!.findViewById<ImageView>(R.id.icon).setImageResource(
                    R.drawable.document_file_icon
                )
                val typeImage =
                    convertView.findViewById<ImageView>(R.id.fileViewType)
                typeImage.visibility = View.GONE
            }
            FilterCategory.Others -> {
                convertView!!.findViewById<ImageView>(R.id.icon).setImageResource(
                    R.drawable.other_file_icon
                )
                val typeImage =
                    convertView.findViewById<ImageView>(R.id.fileViewType)
                typeImage.visibility = View.GONE
            }
        }
        convertView!!.findViewById<TextView>(R.id.titleText).text = childItem.file.name
        convertView.findViewById<TextView>(R.id.filePath).text =
            childItem.file.absolutePath
        // Converts bytes to whole kilobytes by truncation. For example, 1,572,864 bytes gives 1536
        // KB, which displays as "1.5 MB".
        val fileSize = childItem.file.length() / 1024
        val textView = convertView.findViewById<TextView>(R.id.totalSize)
        displayValueWithUnit(fileSize, textView)
        val checkBox =
            convertView.findViewById<CheckBox>(R.id.deleteAble)
        // Restores the box from the model, because a recycled row may still show another item's
        // state.
        checkBox.isChecked = childItem.isChecked

        val title = getGroup(listPosition)

        // Flips the model flag and moves the counter to match. The CheckBox toggles its own
        // display on click, so no dataset refresh is needed. The listener gets false here to mark
        // a checkbox tap.
        convertView.findViewById<View>(R.id.deleteAble).setOnClickListener {
            dataList.get(title)!!
                .get(expandedListPosition).isChecked =
                !dataList.get(title)!!.get(expandedListPosition)
                    .isChecked
            if (!dataList.get(title)!!.get(expandedListPosition)
                    .isChecked
            ) {
                numberOfChecked--
            } else {
                numberOfChecked++
            }
            // Keeps the counter from going below zero.
            if (numberOfChecked < 0) numberOfChecked = 0
            if (childClickListener != null)
                childClickListener!!.childClickListener(
                    listPosition,
                    expandedListPosition,
                    parent as ExpandableListView,
                    convertView,
                    false
                )
        }
        // Builds a content URI through the FileProvider whose authority is the package name plus
        // ".provider". getUriForFile throws if no such provider covers the file's path.
        convertView.findViewById<View>(R.id.icon).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.action = Intent.ACTION_VIEW
            val imageUri = FileProvider.getUriForFile(
                mContext,
                mContext.applicationContext.packageName + ".provider",
                childItem.file
            )
            // Lets the receiving app read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            when (category) {
                FilterCategory.Images -> {
                    intent.setDataAndType(imageUri, "image/*")
                }
                FilterCategory.Videos -> {
                    intent.setDataAndType(imageUri, "video/*");
                }
                FilterCategory.Audios -> {
                    intent.setDataAndType(imageUri, "audio/*");
                }
                else -> intent.setDataAndType(imageUri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(childItem.file.extension) ?: "*/*")
            }
            mContext.startActivity(intent)
        }
        // A tap on the row reports true, which tells it apart from a checkbox tap.
        convertView.setOnClickListener {
            if (childClickListener != null)
                childClickListener!!.childClickListener(
                    listPosition,
                    expandedListPosition,
                    parent as ExpandableListView,
                    convertView,
                    true
                )
        }
        return convertView
    }

    override fun getChildrenCount(listPosition: Int): Int {
        return dataList.get(mExpandableListTitle.get(listPosition))!!.size
    }

    override fun getGroup(listPosition: Int): Any {
        return mExpandableListTitle[listPosition]
    }

    override fun getGroupId(listPosition: Int): Long {
        return listPosition.toLong()
    }

    override fun getGroupView(
        listPosition: Int, isExpanded: Boolean, convertView: View?,
        parent: ViewGroup?
    ): View? {
        var convertView = convertView
        if (convertView == null) {
            val layoutInflater =
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = layoutInflater.inflate(R.layout.duplicate_app_list_title, null)
        }
        val title = convertView!!.findViewById<TextView>(R.id.groupTitle)
        // The label shows the 1-based position, not the map key.
        title.text = "Group " + (listPosition+1)
        return convertView
    }

    override fun getGroupCount(): Int {
        return mExpandableListTitle.size
    }

    override fun hasStableIds(): Boolean {
        // Ids are positions, so they do not stay tied to items when the data changes.
        return false
    }

    override fun isChildSelectable(listPosition: Int, expandedListPosition: Int): Boolean {
        return true
    }

    /**
     * Takes a size in kilobytes and shows it in the largest unit whose value is strictly above 1,
     * with up to two decimals. Exactly 1024 KB gives mb = 1.0, which is not above 1, so it shows
     * "1024 KB"; 1536 KB shows "1.5 MB".
     */
    fun displayValueWithUnit(value: Long, textView: TextView) {
        val decimalFormat = DecimalFormat("#.##")
        val mb: Double = value.toDouble() / 1024
        val gb: Double = mb / 1024
        val tb: Double = gb / 1024
        try {
            if (tb > 1) {
                textView.text = decimalFormat.format(tb).toString() + " TB"
            } else if (gb > 1) {
                textView.text = decimalFormat.format(gb).toString() + " GB"
            } else if (mb > 1) {
                textView.text = decimalFormat.format(mb).toString() + " MB"
            } else {
                textView.text = decimalFormat.format(value).toString() + " KB"
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
        }
    }

    /**
     * Refreshes the views and returns the same map instance the adapter holds, so any changes the
     * caller makes to it affect the adapter directly.
     */
    fun getUpdatedList(): HashMap<String, ArrayList<Duplicate>> {
        notifyDataSetChanged()
        return dataList
    }

    /**
     * Replaces the data, then re-snapshots the keys and recounts the checked items before
     * refreshing, so positions and the counter match the new map.
     */
    fun updateList(list: HashMap<String, ArrayList<Duplicate>>) {
        dataList = list
        mExpandableListTitle = ArrayList(dataList.keys);
        findNumOfChecked()
        notifyDataSetChanged()
    }

    fun isAnyChecked(): Boolean {
        return numberOfChecked > 0
    }

    /**
     * Resets the counter and counts every checked Duplicate across all groups. The map call is
     * used only to iterate.
     */
    private fun findNumOfChecked() {
        numberOfChecked = 0
        dataList.map { (_, value) ->
            value.forEach {
                if (it.isChecked) {
                    numberOfChecked++
                }
            }
        }
    }

    /**
     * Performs the same flip as the checkbox handler, but without the zero clamp and without
     * calling the listener.
     */
    fun toggleCheckBox(listPosition: Int, expandedListPosition: Int) {
        val title = getGroup(listPosition)
        dataList.get(title)!!.get(expandedListPosition).isChecked =
            !dataList.get(title)!!.get(expandedListPosition).isChecked
        if (!dataList.get(title)!!.get(expandedListPosition).isChecked) {
            numberOfChecked--
        } else {
            numberOfChecked++
        }
        // Needed here because no CheckBox click changed the view, so the rows must be rebound to
        // show the new state.
        notifyDataSetChanged()
    }
}
