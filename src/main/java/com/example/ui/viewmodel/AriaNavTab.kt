package com.example.ui.viewmodel

/** The screen the user is on, as the view model reads it from AriaStudioUiState.activeTab. */
enum class AriaNavTab { DASHBOARD, NEW_DOWNLOAD }
