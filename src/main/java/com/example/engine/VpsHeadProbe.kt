/*
 * Bundles a probed resource's effective URL, byte size, range support and content type.
 */
package com.example.engine

internal data class VpsHeadProbe(val effectiveUrl: String, val totalBytes: Long, val acceptsRanges: Boolean, val contentType: String)
