/*
 * Lists the sub-pages of the More section, each with the title text shown for it.
 */
package com.jalsavio.app.ui.more

enum class SubPage(val title: String) {
    VIOLATIONS("违规记录"),
    ALBUMS("我的相册"),
    SHARES("我的分享"),
    TOKENS("API Token"),
    SUBSCRIBES("我的套餐"),
    ORDERS("订单记录"),
    PLANS("购买服务"),
    REDEEM("兑换码"),
    TICKETS("我的工单"),
    SETTINGS("账号设置"),
    UPDATES("版本更新"),
}
