/*
 * Lists the task states, each carrying a single display label string.
 */
package com.example.data

enum class TaskStatus(val label: String) {
    ACTIVE("Mengunduh"),
    WAITING("Antrean"),
    PAUSED("Dijeda"),
    COMPLETE("Selesai"),
    ERROR("Galat")
}
