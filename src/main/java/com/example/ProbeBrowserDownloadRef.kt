/*
 * Acts as a suspending callback that forwards rawUrl, userAgent, cookies and referer in that order
 * to probeBrowserDownload and returns its HttpProbeResult, so only a coroutine can call it.
 */
package com.example

import com.example.engine.HttpProbeResult
import com.example.ui.viewmodel.AriaStudioViewModel

class ProbeBrowserDownloadRef(private val viewModel: AriaStudioViewModel) : suspend (String, String, String, String) -> HttpProbeResult {
    override suspend operator fun invoke(rawUrl: String, userAgent: String, cookies: String, referer: String) = viewModel.probeBrowserDownload(rawUrl, userAgent, cookies, referer)
}
