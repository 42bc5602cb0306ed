package com.garnovan.duplicateremover.filecleaner

import android.view.View

import com.garnovan.duplicateremover.filecleaner.models.Duplicate

/**
 * The Delete button of every tab: each checked file of the tab's current list is deleted from
 * storage and taken out of its group; a file that can't be deleted stays listed. The button then
 * shows only while something is still checked.
 */
class DeleteClickListener private constructor(
    private val list: () -> HashMap<String, ArrayList<Duplicate>>?,
    private val remove: (String, Duplicate) -> Unit,
    private val refresh: (HashMap<String, ArrayList<Duplicate>>) -> Boolean
) : View.OnClickListener {

    /**
     * Each lambda reads f.adapter and f.duplicateResult when the button is clicked, not when the
     * listener is made, so an adapter set later is still the one used.
     */
    constructor(f: FragmentImage) : this({ f.adapter?.getUpdatedList() },
        { key, d -> f.duplicateResult!!.deleteListItem(f.duplicateBy, key, d) },
        { f.adapter!!.updateList(it); f.adapter!!.isAnyChecked() })

    constructor(f: FragmentVideo) : this({ f.adapter?.getUpdatedList() },
        { key, d -> f.duplicateResult!!.deleteListItem(f.duplicateBy, key, d) },
        { f.adapter!!.updateList(it); f.adapter!!.isAnyChecked() })

    constructor(f: FragmentAudio) : this({ f.adapter?.getUpdatedList() },
        { key, d -> f.duplicateResult!!.deleteListItem(f.duplicateBy, key, d) },
        { f.adapter!!.updateList(it); f.adapter!!.isAnyChecked() })

    constructor(f: FragmentDocument) : this({ f.adapter?.getUpdatedList() },
        { key, d -> f.duplicateResult!!.deleteListItem(f.duplicateBy, key, d) },
        { f.adapter!!.updateList(it); f.adapter!!.isAnyChecked() })

    constructor(f: FragmentOtherFile) : this({ f.adapter?.getUpdatedList() },
        { key, d -> f.duplicateResult!!.deleteListItem(f.duplicateBy, key, d) },
        { f.adapter!!.updateList(it); f.adapter!!.isAnyChecked() })

    override fun onClick(v: View) {
        // With no adapter there is no list, so the click does nothing and the button keeps its
        // visibility.
        val dataList = list() ?: return
        // file.delete() runs only for checked entries, since && stops at an unchecked one.
        for ((key, group) in dataList) {
            // The adapter shows the result's own map, so the deleted entries are collected first
            // and then taken out of their group.
            group.filter { it.isChecked && it.file.delete() }.forEach { remove(key, it) }
        }
        // refresh hands the pruned map to the adapter and reports whether any file is still
        // checked.
        v.visibility = if (refresh(dataList)) View.VISIBLE else View.GONE
    }
}
