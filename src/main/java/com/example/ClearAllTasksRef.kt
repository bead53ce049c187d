/*
 * Acts as a no-argument callback that calls the view model's clearAllTasks.
 */
package com.example

import com.example.ui.viewmodel.AriaStudioViewModel

class ClearAllTasksRef(private val viewModel: AriaStudioViewModel) : () -> Unit {
    override operator fun invoke() = viewModel.clearAllTasks()
}
