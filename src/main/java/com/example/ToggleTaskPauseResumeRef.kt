/*
 * Acts as a (DownloadTaskEntity) -> Unit callback that hands each task to the view model's
 * toggleTaskPauseResume.
 */
package com.example

import com.example.data.DownloadTaskEntity
import com.example.ui.viewmodel.AriaStudioViewModel

class ToggleTaskPauseResumeRef(private val viewModel: AriaStudioViewModel) : (DownloadTaskEntity) -> Unit {
    override operator fun invoke(task: DownloadTaskEntity) = viewModel.toggleTaskPauseResume(task)
}
