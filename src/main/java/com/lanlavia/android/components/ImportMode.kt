/*
 * Lists three import choices: create new, merge or overwrite.
 */
package com.lanlavia.android.components

enum class ImportMode {
    CREATE_NEW, MERGE, OVERWRITE
}
