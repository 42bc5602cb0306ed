/*
 * Callbacks around a duplicate search: one signals the start, the other delivers results as nested
 * string-keyed maps of Duplicate lists.
 */
package com.garnovan.duplicateremover.filecleaner.interfaces

import com.garnovan.duplicateremover.filecleaner.models.Duplicate

import java.util.ArrayList
import java.util.HashMap

interface DuplicateListener {
    fun findDuplicationStart()
    fun completeDuplication(scannedFile: HashMap<String, ArrayList<HashMap<String, ArrayList<Duplicate>>>>)
}
