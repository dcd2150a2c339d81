/*
 * Holds a captcha's id and question text, both defaulting to empty strings.
 */
package com.jalsavio.app.data

data class CaptchaData(val id: String = "", val question: String = "")
