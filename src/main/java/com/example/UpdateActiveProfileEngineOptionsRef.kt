/*
 * Acts as a four-Int callback that passes maxConcurrent, maxConnPerServer, splitCount and
 * globalDownLimitKb in that order to updateActiveProfileEngineOptions, so callers must supply the
 * values in this order.
 */
package com.example

import com.example.ui.viewmodel.AriaStudioViewModel

class UpdateActiveProfileEngineOptionsRef(private val viewModel: AriaStudioViewModel) : (Int, Int, Int, Int) -> Unit {
    override operator fun invoke(maxConcurrent: Int, maxConnPerServer: Int, splitCount: Int, globalDownLimitKb: Int) = viewModel.updateActiveProfileEngineOptions(maxConcurrent, maxConnPerServer, splitCount, globalDownLimitKb)
}
