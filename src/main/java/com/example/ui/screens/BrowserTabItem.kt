package com.example.ui.screens

// Models for Browser state
data class BrowserTabItem(
    val id: Int,
    val title: String,
    val url: String,
    val isIncognito: Boolean = false,
    val isDesktopMode: Boolean = false
)
