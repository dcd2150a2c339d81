/*
 * Draws a ticket detail screen: a header with the ticket's title, issue number, an urge action and
 * a close button, then a scrolling message list, then either a reply bar or a closed notice. The
 * caller owns the list scroll position and the reply text, so both survive recomposition and the
 * caller can read or reset them. The callbacks only report what the user did and the caller
 * carries out the action. While acting is true, urging and sending are disabled.
 */
package com.jalsavio.app.ui.more

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.jalsavio.app.data.TicketDetailData
import com.jalsavio.app.ui.theme.AppShapes
import com.jalsavio.app.ui.theme.AppType
import com.jalsavio.app.ui.theme.Dimens

@Composable
internal fun TicketDetailContent(
  data: TicketDetailData,
  myId: Int,
  acting: Boolean,
  listState: LazyListState,
  replyState: MutableState<String>,
  onDismiss: () -> Unit,
  onReply: (String) -> Unit,
  onUrge: () -> Unit,
) {
  Column(Modifier.fillMaxSize()) {
    Row(
      verticalAlignment = Alignment.CenterVertically,
      modifier = Modifier.fillMaxWidth()
        .padding(start = Dimens.space4, top = Dimens.space3, end = Dimens.space2),
    ) {
      // Weight 1 lets this column take the width left after the urge and close buttons, so a long
      // title is cut with an ellipsis rather than pushing the buttons out.
      Column(Modifier.weight(1f)) {
        Text(
          text = data.ticket?.title ?: "工单详情",
          style = AppType.title,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
          color = MaterialTheme.colorScheme.onSurface,
        )
        Spacer(Modifier.height(2.dp))
        Text(
          text = "工单号 ${data.ticket?.issueNo ?: "-"}",
          style = AppType.micro,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }
      // Comparing with false shows the urge action only for a ticket that is known and open; a
      // null ticket gives null here, which is not false.
      if (data.ticket?.isClosed == false) {
        TextButton(onClick = onUrge, enabled = !acting) {
          Icon(
            imageVector = Icons.Filled.Notifications,
            contentDescription = null,
            modifier = Modifier.size(Dimens.iconSm),
          )
          Spacer(Modifier.width(Dimens.space1))
          Text("催促")
        }
      }
      IconButton(onClick = onDismiss) {
        Icon(
          Icons.Filled.Close,
          contentDescription = "关闭",
          tint = MaterialTheme.colorScheme.onSurface,
          modifier = Modifier.size(Dimens.iconMd),
        )
      }
    }
    HorizontalDivider(
      thickness = Dimens.border,
      color = MaterialTheme.colorScheme.outline.copy(alpha = 0.6f),
    )
    // Weight 1 gives the list all the height between the header and the footer, so the reply bar
    // stays at the bottom.
    LazyColumn(
      state = listState,
      verticalArrangement = Arrangement.spacedBy(Dimens.space2),
      contentPadding = PaddingValues(vertical = Dimens.space3),
      modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = Dimens.space3),
    ) {
      // The message items come from ticketDetailMessages, which receives the full data and myId;
      // the scroll state passed in above is hoisted to the caller.
      ticketDetailMessages(data, myId)
    }
    // Any result other than false takes the else branch, so a null ticket shows the closed notice
    // and no reply bar.
    if (data.ticket?.isClosed == false) {
      HorizontalDivider(
        thickness = Dimens.border,
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.6f),
      )
      // Bottom alignment keeps the send button level with the bottom of the field as the field
      // grows to four lines.
      Row(
        verticalAlignment = Alignment.Bottom,
        modifier = Modifier.fillMaxWidth().padding(Dimens.space2),
      ) {
        OutlinedTextField(
          value = replyState.value,
          onValueChange = { replyState.value = it },
          placeholder = { Text("输入回复") },
          shape = AppShapes.field,
          maxLines = 4,
          modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(Dimens.space2))
        Button(
          onClick = { onReply(replyState.value) },
          enabled = !acting && replyState.value.isNotBlank(),
          shape = AppShapes.button,
          modifier = Modifier.height(48.dp),
        ) {
          Icon(Icons.Filled.Send, contentDescription = null, modifier = Modifier.size(Dimens.iconSm))
          Spacer(Modifier.width(Dimens.space1))
          Text("发送")
        }
      }
    } else {
      Text(
        "工单已关闭",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = AppType.caption,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(Dimens.space4),
      )
    }
  }
}
