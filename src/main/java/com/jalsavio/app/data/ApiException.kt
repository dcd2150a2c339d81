package com.jalsavio.app.data

/** 业务异常 */
class ApiException(message: String) : Exception(message)
