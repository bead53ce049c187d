/*
 * Records a visited browser page as a title, a URL and a Long timestamp.
 */
package com.example.ui.screens

data class BrowserHistoryItem(val title: String, val url: String, val timestamp: Long)
