package com.jalsavio.app.ui.more

/** 检查更新状态。 */
enum class CheckState { Idle, Checking, UpToDate, HasUpdate, Failed }
