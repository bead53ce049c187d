package com.example.ui.viewmodel

/** What the user sees: the shell's tabs in their order, then the open new-download dialog; the shell hands it to setActiveTab. */
enum class AriaNavTab { DASHBOARD, SCHEDULER, BROWSER, RPC_ENGINE, NEW_DOWNLOAD }
