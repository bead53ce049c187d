/*
 * Acts as a no-argument callback that calls the view model's resumeAllTasks.
 */
package com.example

import com.example.ui.viewmodel.AriaStudioViewModel

class ResumeAllTasksRef(private val viewModel: AriaStudioViewModel) : () -> Unit {
    override operator fun invoke() = viewModel.resumeAllTasks()
}
