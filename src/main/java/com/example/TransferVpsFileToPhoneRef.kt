package com.example

import com.example.data.DownloadTaskEntity
import com.example.ui.viewmodel.AriaStudioViewModel

/**
 * Wraps receiver.transferVpsFileToPhone so it can be passed as a (DownloadTaskEntity) -> Unit.
 */
class TransferVpsFileToPhoneRef(private val receiver: AriaStudioViewModel) : Function1<DownloadTaskEntity, Unit> {
    override fun invoke(p1: DownloadTaskEntity) {
        receiver.transferVpsFileToPhone(p1)
    }
}
