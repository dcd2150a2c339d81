/*
 * Renders one square gallery thumbnail that loads its image asynchronously with Coil and, in
 * manage mode, draws a selection marker and a tint over it. The selected flag drives the border
 * width and color, an animated icon scale and the overlay together. The caller owns the selection
 * state and receives taps through onClick.
 */
package com.jalsavio.app.ui.gallery

import android.net.Uri
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.jalsavio.app.data.ImageItem
import com.jalsavio.app.ui.theme.AppShapes
import com.jalsavio.app.ui.theme.Dimens

// One square image tile; in manage mode it shows a selection marker and a tint when selected.
@Composable
private fun GalleryCell(
    item: ImageItem,
    uri: Uri?,
    manageMode: Boolean,
    selected: Boolean,
    onClick: () -> Unit
) {
    val shape = AppShapes.cardSmall
    // Animates toward 1.15f when selected and back to 1f when not, over 150 ms, so the check icon
    // grows slightly when chosen. Only the marker icon reads this value.
    val scale by animateFloatAsState(
        targetValue = if (selected) 1.15f else 1f,
        animationSpec = tween(150),
        label = "check-scale"
    )
    // One surface-variant painter serves as both the placeholder and the error image, so a tile
    // that is loading or has failed blends into the column background.
    val placeholder = ColorPainter(MaterialTheme.colorScheme.surfaceVariant)
    val borderWidth = if (selected) 2.dp else Dimens.border
    val borderColor = if (selected) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)
    }

    // Clipping comes first so the background and the click ripple follow the card shape. The
    // border is then drawn with the same shape on top of the background.
    Column(
        modifier = Modifier
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .border(borderWidth, borderColor, shape)
            .clickable(onClick = onClick)
    ) {
        // fillMaxWidth together with aspectRatio(1f) makes the height equal the width the grid
        // gives the cell. For example, a 120dp-wide cell becomes 120x120.
        Box(modifier = Modifier.fillMaxWidth().aspectRatio(1f)) {
            // A non-null uri is loaded instead of item.displayUrl. Crop fills the square and cuts
            // off any overflow. The description falls back from originName to name to a fixed
            // label.
            AsyncImage(
                model = uri ?: item.displayUrl,
                contentDescription = item.originName ?: item.name ?: "图片缩略图",
                modifier = Modifier.fillMaxSize(),
                placeholder = placeholder,
                error = placeholder,
                contentScale = ContentScale.Crop
            )
            // Outside manage mode a selected item still gets the thicker primary border, but no
            // marker or tint.
            if (manageMode) {
                // 右上角 CheckBox
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(Dimens.space1)
                        .size(Dimens.iconLg)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.32f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                        contentDescription = if (selected) "已选中" else "未选中",
                        modifier = Modifier
                            .size(Dimens.iconMd)
                            .scale(scale),
                        tint = if (selected) MaterialTheme.colorScheme.primary else Color.White
                    )
                }
                // 选中蒙层
                if (selected) {
                    // As the last child of the Box, this translucent layer is drawn above both the
                    // image and the marker.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.18f))
                    )
                }
            }
        }
    }
}
