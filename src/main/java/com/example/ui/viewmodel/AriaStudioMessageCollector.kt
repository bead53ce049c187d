/*
 * Sends each non-blank string collected from a flow to the view model to show.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class AriaStudioMessageCollector(
    private val viewModel: AriaStudioViewModel,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // Null, empty and whitespace-only values are dropped without a message.
        if (!value.isNullOrBlank()) viewModel.showMessage(value)
    }
}
