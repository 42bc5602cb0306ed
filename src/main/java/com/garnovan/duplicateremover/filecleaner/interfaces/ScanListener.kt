/*
 * Start and completion callbacks for a scan; completion delivers files grouped in string-keyed
 * lists.
 */
package com.garnovan.duplicateremover.filecleaner.interfaces

import java.io.File
import java.util.ArrayList
import java.util.HashMap

interface ScanListener {
    fun contentStartScanning()
    fun contentCompleteScanning(scannedFile: HashMap<String, ArrayList<File>>)
}
