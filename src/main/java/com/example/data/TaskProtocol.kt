/*
 * Lists the task protocols, each pairing a longer display label with a shorter badge string.
 */
package com.example.data

enum class TaskProtocol(val label: String, val badge: String) {
    HTTP_MULTI("HTTP/HTTPS Multi-Split", "HTTP 32x"),
    FTP_SFTP("FTP / SFTP Stream", "FTP"),
    ARIA2_RPC("Aria2 Remote RPC", "JSON-RPC"),
    VPS_TO_PHONE("Pindah ke HP (/dl/)", "PINDAH KE HP")
}
