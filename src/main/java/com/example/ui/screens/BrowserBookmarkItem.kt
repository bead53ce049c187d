/*
 * Holds a saved browser page as a title and its URL.
 */
package com.example.ui.screens

data class BrowserBookmarkItem(val title: String, val url: String)
