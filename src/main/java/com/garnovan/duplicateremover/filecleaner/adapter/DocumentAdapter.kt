/*
 * Shows groups of duplicate files in an expandable list, one group per key of a map from key to
 * Duplicate entries, with each row showing name, path, size, an icon chosen by the filter category
 * and a delete checkbox. Group positions reach keys through a title list rebuilt from the map's
 * keys, so group order follows the map's key iteration. A running count of checked entries is kept
 * beside the isChecked flags: it is recounted on construction and on replacement, and adjusted on
 * each toggle. Taps go out through an optional listener, and tapping the icon opens the file in
 * another app.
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

import java.io.File
import java.io.IOException
import java.text.DecimalFormat

/**
 * The map is held by reference, so flag changes made here show up in the caller's map.
 */
class DocumentAdapter(ctx: Context, cat: FilterCategory, list: HashMap<String, ArrayList<Duplicate>>): BaseExpandableListAdapter() {

    private var mContext: Context = ctx
    private var childClickListener: ExpandListViewItemClickListener? = null
    private var dataList: HashMap<String, ArrayList<Duplicate>> = list
    /**
     * Position-to-key index: getGroup, getChildrenCount and getChild all look up dataList through
     * it, so it must be rebuilt whenever dataList is replaced, as updateList does.
     */
    private var mExpandableListTitle: ArrayList<String> = dataList.keys.toCollection(ArrayList())
    /**
     * isAnyChecked reads only this count, not the flags, so every flag flip must also adjust it.
     */
    private var numberOfChecked = 0
    /**
     * The Docs default is always overwritten by the constructor argument in init.
     */
    private var category: FilterCategory = FilterCategory.Docs

    init {
        category = cat
        // Seeds the count from entries that arrive already checked.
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
        // The double-bang requires every title to still be a key of dataList.
        return dataList[mExpandableListTitle[groupPosition]]!!.size
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return dataList[mExpandableListTitle[groupPosition]]!![childPosition]
    }

    override fun getGroupId(groupPosition: Int): Long {
        // IDs are plain positions and hasStableIds returns false, so the list view does not use
        // them to track rows across data changes.
        return groupPosition.toLong()
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?,
                              parent: ViewGroup?): View {
        var mView = convertView
        if(mView == null) {
            val inflater =
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            mView = inflater.inflate(R.layout.duplicate_app_list_title, null)
        }
        val listTitleTextView = mView!!
            .findViewById<TextView>(R.id.groupTitle)
        // Titles are numbered from one by position, so position 0 shows "Group 1", instead of
        // showing the map key.
        listTitleTextView.text = "Group " + (groupPosition + 1).toString()
        return mView
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?,
                              parent: ViewGroup?): View {

        // Recycled rows keep their previous icon, badge and listeners, so each category branch
        // below sets both image views and every listener is reassigned on each bind.
        val mChild = getChild(groupPosition, childPosition) as Duplicate
        var mView = convertView
        if(mView == null) {
            val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            mView = inflater.inflate(R.layout.duplicate_app_list_item, null)
        }

        // Set icon
        if(category == FilterCategory.Images) {
            val imgFile: File = mChild.file
            val imgUri = Uri.fromFile(imgFile)
            // Glide loads the file from disk centre-cropped and shows the cache icon if loading
            // fails.
            Glide.with(mContext)
                .load(imgUri)
                .centerCrop()
                .error(R.drawable.home_icon15_app_cache)
                .crossFade()
                .into(mView!!.findViewById<ImageView>(R.id.icon))
            mView!!.findViewById<ImageView>(R.id.fileViewType).visibility = View.GONE
        }
        else if(category == FilterCategory.Videos) {
            // The thumbnail is built on the calling thread from the file path at micro size, and
            // the play badge is shown over it.
            val thumb = ThumbnailUtils.createVideoThumbnail(
                mChild.file.absolutePath,
                MediaStore.Images.Thumbnails.MICRO_KIND);
            mView!!.findViewById<ImageView>(R.id.icon).setImageBitmap(thumb)
            mView!!.findViewById<ImageView>(R.id.fileViewType).setImageResource(R.drawable.play_icon)
            mView!!.findViewById<ImageView>(R.id.fileViewType).visibility = View.VISIBLE
        }
        else if(category == FilterCategory.Audios) {
            mView!!.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.audio_file_icon)
            mView!!.findViewById<ImageView>(R.id.fileViewType).visibility = View.GONE
        }
        else if(category == FilterCategory.Docs) {
            mView!!.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.document_file_icon)
            mView!!.findViewById<ImageView>(R.id.fileViewType).visibility = View.GONE
        }
        else if(category == FilterCategory.Others) {
            mView!!.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.other_file_icon)
            mView!!.findViewById<ImageView>(R.id.fileViewType).visibility = View.GONE
        }

        mView.findViewById<TextView>(R.id.titleText).text = mChild.file.name
        mView.findViewById<TextView>(R.id.filePath).text =  mChild.file.absolutePath

        // Integer division gives whole kilobytes, so 1,500 bytes becomes 1, and
        // displayValueWithUnit expects kilobytes.
        val sizeKb = mChild.file.length() / 1024
        displayValueWithUnit(sizeKb, mView.findViewById(R.id.totalSize))
        mView.findViewById<CheckBox>(R.id.deleteAble).isChecked = mChild.isChecked

        // The key and childPosition are captured at bind time, so a tap flips the entry this row
        // was last bound to.
        val group = getGroup(groupPosition)
        mView.findViewById<CheckBox>(R.id.deleteAble).setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                // The flag is flipped and the count moved by one in the same direction, then
                // floored at zero; false as the last argument marks the tap as coming from the
                // checkbox.
                dataList[group]!![childPosition].isChecked = !dataList[group]!![childPosition].isChecked
                if(!dataList[group]!![childPosition].isChecked) {
                    numberOfChecked--
                }
                else {
                    numberOfChecked++
                }

                if(numberOfChecked < 0)
                    numberOfChecked = 0
                childClickListener?.childClickListener(groupPosition, childPosition, parent as ExpandableListView, mView, false)
            }
        })

        mView.findViewById<ImageView>(R.id.icon).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.action = Intent.ACTION_VIEW
            // The authority is the package name plus ".provider", which must match a FileProvider
            // declared by the app, and the read grant lets the receiving app open the content URI.
            val uri = FileProvider.getUriForFile(
                mContext,
                mContext.applicationContext.packageName + ".provider",
                mChild.file
            )
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            when (category) {
                FilterCategory.Images -> {
                    intent.setDataAndType(uri, "image/*")
                }

                FilterCategory.Videos -> {
                    intent.setDataAndType(uri, "video/*")
                }

                FilterCategory.Audios -> {
                    intent.setDataAndType(uri, "audio/*")
                }

                else -> {
                    intent.setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(mChild.file.extension) ?: "*/*")
                }
            }

            mContext.startActivity(intent)
        }

        mView!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                // A whole-row tap passes true as the last argument, which separates it from the
                // checkbox tap.
                childClickListener?.childClickListener(groupPosition, childPosition, parent as ExpandableListView, mView, true)
            }
        })
        return mView
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    /**
     * Takes kilobytes and picks the largest unit whose value is above one. For example, 2048 gives
     * 2048/1024 = 2.0, shown as "2 MB". Exactly 1024 gives 1.0, which is not above one, so it
     * shows "1024 KB". The pattern keeps at most two decimals.
     */
    fun displayValueWithUnit(size: Long, textView: TextView) {
        val df: DecimalFormat = DecimalFormat("#.##")
        val sizeInGb = size.toDouble() / (1024 * 1024)
        val sizeInMb = size.toDouble() / 1024
        // 1073741824 is 1024 cubed, which turns kilobytes into terabytes.
        val sizeTB: Double = size.toDouble() / (1073741824)
        try {
            when {
                sizeTB > 1 -> textView.text = "${df.format(sizeTB)} TB"
                sizeInGb > 1 -> textView.text = "${df.format(sizeInGb)} GB"
                sizeInMb > 1 -> textView.text = "${df.format(sizeInMb)} MB"
                else -> textView.text = "${df.format(size)} KB"
            }
        }
        catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Notifies the view, then returns the adapter's own map, so the caller sees the current check
     * flags.
     */
    fun getUpdatedList(): HashMap<String, ArrayList<Duplicate>> {
        notifyDataSetChanged()
        return dataList
    }

    /**
     * Replaces the data, rebuilds the position index and recounts checks from the new entries
     * before the redraw.
     */
    fun updateList(list: HashMap<String, ArrayList<Duplicate>>) {
        dataList = list
        mExpandableListTitle = dataList.keys.toCollection(ArrayList())
        findNumOfChecked()
        notifyDataSetChanged()
    }

    fun isAnyChecked(): Boolean {
        return numberOfChecked > 0
    }

    private fun findNumOfChecked() {
        // A full recount over every entry of every group, starting from zero.
        numberOfChecked = 0
        dataList.forEach { entry ->
            entry.value.forEach { item ->
                if(item.isChecked)
                    numberOfChecked++

            }
        }
    }

    /**
     * Does the same flip and count step as the checkbox tap but without the floor at zero, then
     * notifies the view so the checkbox redraws from the flag.
     */
    fun toggleCheckBox(groupPosition: Int, childPosition: Int) {
        val group = getGroup(groupPosition)
        dataList[group]!![childPosition].isChecked = !dataList[group]!![childPosition].isChecked
        if(!dataList[group]!![childPosition].isChecked) {
            numberOfChecked--
        }
        else {
            numberOfChecked++
        }
        notifyDataSetChanged()
    }

}
