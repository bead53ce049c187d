/*
 * Bundles an IP address, an SNI host name and a request path as one value.
 */
package com.example.engine

internal data class DohEndpointConfig(
    val ip: String,
    val sniHost: String,
    val path: String,
)
