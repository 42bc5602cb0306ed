/*
 * Serializable holder pairing a file with a selection flag.
 */
package com.garnovan.duplicateremover.filecleaner.models

import java.io.File
import java.io.Serializable

class Duplicate : Serializable {
    /**
     * Reading this before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var file: File
    var isChecked: Boolean = false
}
