/*
 * Acts as a callback that takes a nullable task and forwards it as is, null included, to
 * openVpsFileBrowser.
 */
package com.example

import com.example.data.DownloadTaskEntity
import com.example.ui.viewmodel.AriaStudioViewModel

class OpenVpsFileBrowserRef(private val viewModel: AriaStudioViewModel) : (DownloadTaskEntity?) -> Unit {
    override operator fun invoke(task: DownloadTaskEntity?) = viewModel.openVpsFileBrowser(task)
}
