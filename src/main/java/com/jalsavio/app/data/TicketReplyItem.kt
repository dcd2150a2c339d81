/*
 * One message of a ticket: the question or a reply. The screens read the author as uid and as
 * userId, and the time as createTime and as createdAt: one field under both names each. A type of
 * "3" marks an entry that is not the question.
 */
package com.jalsavio.app.data

import com.google.gson.annotations.SerializedName

data class TicketReplyItem(
    val id: Int = 0,
    @SerializedName("user_id") val userId: Int = 0,
    val content: String? = null,
    val type: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
) {
    val uid: Int get() = userId
    val createTime: String? get() = createdAt
}
