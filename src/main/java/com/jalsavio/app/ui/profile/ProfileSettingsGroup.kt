/*
 * Lists three profile settings rows, each handing a different SubPage to the caller's navigation
 * callback, with a divider between rows.
 */
package com.jalsavio.app.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoAlbum
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Shield
import androidx.compose.runtime.Composable
import com.jalsavio.app.ui.RowDivider
import com.jalsavio.app.ui.SettingsRow
import com.jalsavio.app.ui.more.SubPage
import com.jalsavio.app.ui.theme.AppColors

@Composable
internal fun ProfileSettingsGroup(onOpenSub: (SubPage) -> Unit, columnScope: ColumnScope) {
    SettingsRow(Icons.Default.PhotoAlbum, "我的相册") { onOpenSub(SubPage.ALBUMS) }
    RowDivider()
    SettingsRow(Icons.Default.Share, "我的分享") { onOpenSub(SubPage.SHARES) }
    RowDivider()
    // Only this row in the group overrides the tint, using AppColors.warning to set violation
    // records apart from the other rows.
    SettingsRow(Icons.Default.Shield, "违规记录", tint = AppColors.warning) { onOpenSub(SubPage.VIOLATIONS) }
}
