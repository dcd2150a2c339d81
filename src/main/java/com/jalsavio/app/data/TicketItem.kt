/*
 * One support ticket as my/tickets lists it. The screens read the creation time as createTime
 * and as createdAt: one field under both names.
 */
package com.jalsavio.app.data

import com.google.gson.annotations.SerializedName

data class TicketItem(
    val id: Int = 0,
    @SerializedName("issue_no") val issueNo: String? = null,
    val title: String? = null,
    val level: Int = 0,
    @SerializedName("level_label") val levelLabel: String? = null,
    val status: Int = 0,
    @SerializedName("status_label") val statusLabel: String? = null,
    @SerializedName("new_reply") val newReply: Boolean? = null,
    @SerializedName("is_closed") val isClosed: Boolean = false,
    @SerializedName("created_at") val createdAt: String? = null,
) {
    val createTime: String? get() = createdAt
}
