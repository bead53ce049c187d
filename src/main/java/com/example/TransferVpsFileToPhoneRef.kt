package com.example

import com.example.data.DownloadTaskEntity
import com.example.ui.viewmodel.AriaStudioViewModel

/**
 * Wraps viewModel.transferVpsFileToPhone so it can be passed as a (DownloadTaskEntity) -> Unit.
 */
class TransferVpsFileToPhoneRef(private val viewModel: AriaStudioViewModel) : Function1<DownloadTaskEntity, Unit> {
    override fun invoke(task: DownloadTaskEntity) {
        viewModel.transferVpsFileToPhone(task)
    }
}
