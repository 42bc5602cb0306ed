/*
 * Single callback for ExpandableListView item clicks, passing group and child positions, the
 * clicked view and a parent-click flag.
 */
package com.garnovan.duplicateremover.filecleaner.interfaces

import android.view.View
import android.widget.ExpandableListView

interface ExpandListViewItemClickListener {
    fun childClickListener(groupPosition: Int, childPosition: Int,
                         parent: ExpandableListView,
                         v: View, isParentClick: Boolean)
}
