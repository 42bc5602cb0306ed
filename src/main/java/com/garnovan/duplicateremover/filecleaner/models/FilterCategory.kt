/*
 * Five filter categories: Images, Videos, Audios, Docs and Others.
 */
package com.garnovan.duplicateremover.filecleaner.models

enum class FilterCategory {
    Images,Videos,Audios,Docs,Others
}
