/*
 * Ignores its argument and always returns null, so all items share one content type.
 */
package com.jalsavio.app.ui.more

/**
 * 单例：懒加载项的默认内容类型，始终为 null。
 */
object TicketDetailDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(obj: Any?): Nothing? = null
}
