package com.jalsavio.app.ui.upload

/** 上传队列项的状态 */
enum class UploadStatus { QUEUED, UPLOADING, SUCCESS, FAILED }
