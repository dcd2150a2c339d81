package com.jalsavio.app.ui.more

/** 页面内提示条样式。 */
internal enum class BannerTone { Success, Brand, Error }
