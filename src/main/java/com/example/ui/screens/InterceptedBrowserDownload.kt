/*
 * Bundles a browser download's URL, headers, cookies, MIME type, length and suggested file name.
 */
package com.example.ui.screens

data class InterceptedBrowserDownload(
    val url: String,
    val userAgent: String,
    val contentDisposition: String,
    val mimeType: String,
    val contentLength: Long,
    val cookies: String,
    val referer: String,
    val suggestedFileName: String
)
