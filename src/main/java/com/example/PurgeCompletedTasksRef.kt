/*
 * Acts as a no-argument callback that calls the view model's purgeCompletedTasks.
 */
package com.example

import com.example.ui.viewmodel.AriaStudioViewModel

class PurgeCompletedTasksRef(private val viewModel: AriaStudioViewModel) : () -> Unit {
    override operator fun invoke() = viewModel.purgeCompletedTasks()
}
