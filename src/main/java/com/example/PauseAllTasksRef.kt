/*
 * Acts as a no-argument callback that calls the view model's pauseAllTasks.
 */
package com.example

import com.example.ui.viewmodel.AriaStudioViewModel

class PauseAllTasksRef(private val viewModel: AriaStudioViewModel) : () -> Unit {
    override operator fun invoke() = viewModel.pauseAllTasks()
}
