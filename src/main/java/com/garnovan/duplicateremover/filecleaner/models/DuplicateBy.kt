/*
 * Three constants naming how duplicates are matched: NANME, SIZE and CONTENT.
 */
package com.garnovan.duplicateremover.filecleaner.models

enum class DuplicateBy
{
    NANME,SIZE,CONTENT;
}
