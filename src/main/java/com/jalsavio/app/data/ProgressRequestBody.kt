/*
 * Streams a file as an OkHttp request body and reports upload progress through a callback as a
 * fraction from 0 to 1.
 */
package com.jalsavio.app.data

import java.io.File
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.source

class ProgressRequestBody(
    private val file: File,
    private val contentType: MediaType?,
    private val onProgress: (Float) -> Unit,
) : RequestBody() {
    override fun contentType(): MediaType? = contentType
    override fun contentLength(): Long = file.length()

    override fun writeTo(sink: BufferedSink) {
        // Floored at 1 so an empty file cannot cause a divide by zero.
        val total = file.length().toFloat().coerceAtLeast(1f)
        var read = 0L
        file.source().use { src ->
            val buf = Buffer()
            do {
                // Reads up to 64 KiB per pass; -1 marks the end of the file.
                val n = src.read(buf, 65536L)
                if (n == -1L) break
                sink.write(buf, n)
                read += n
                onProgress((read / total).coerceIn(0f, 1f))
            } while (true)
        }
        // Reports completion even for an empty file, where the loop sends no progress.
        onProgress(1f)
    }
}
