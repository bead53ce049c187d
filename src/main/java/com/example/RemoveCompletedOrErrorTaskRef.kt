/*
 * Acts as a (DownloadTaskEntity) -> Unit callback that hands each task to the view model's
 * removeCompletedOrErrorTask.
 */
package com.example

import com.example.data.DownloadTaskEntity
import com.example.ui.viewmodel.AriaStudioViewModel

class RemoveCompletedOrErrorTaskRef(private val viewModel: AriaStudioViewModel) : (DownloadTaskEntity) -> Unit {
    override operator fun invoke(task: DownloadTaskEntity) = viewModel.removeCompletedOrErrorTask(task)
}
