package com.example

import com.example.engine.HttpProbeResult
import com.example.ui.viewmodel.AriaStudioViewModel

/**
 * Suspending wrapper: call it from a coroutine. The four strings pass through in their given
 * order.
 */
class ProbeBrowserDownloadRef(private val viewModel: AriaStudioViewModel) : suspend (String, String, String, String) -> HttpProbeResult {
    override suspend operator fun invoke(p1: String, p2: String, p3: String, p4: String) = viewModel.probeBrowserDownload(p1, p2, p3, p4)
}
