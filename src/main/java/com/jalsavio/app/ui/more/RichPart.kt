/*
 * Models rich content as a sequence of plain text or image URL parts.
 */
package com.jalsavio.app.ui.more

internal sealed class RichPart {
    data class Txt(val value: String) : RichPart()
    data class Img(val url: String) : RichPart()
}
