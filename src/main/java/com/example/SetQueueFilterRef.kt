/*
 * Acts as a (String) -> Unit callback that passes each queue string to setQueueFilter.
 */
package com.example

import com.example.ui.viewmodel.AriaStudioViewModel

class SetQueueFilterRef(private val viewModel: AriaStudioViewModel) : (String) -> Unit {
    override operator fun invoke(queue: String) = viewModel.setQueueFilter(queue)
}
