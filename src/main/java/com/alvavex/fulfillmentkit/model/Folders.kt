package com.alvavex.fulfillmentkit.model

/**
 * The library's folder tree as "folders" serves it. Each folder lists its issue ids and its sub
 * folders, which have the same shape.
 */
class Folders {
    val folders: List<Folder>? = null

    class Folder {
        val id: Long = 0
        val name: String? = null
        val issue_ids: List<Long>? = null
        val sub_folders: List<Folder>? = null
    }
}
