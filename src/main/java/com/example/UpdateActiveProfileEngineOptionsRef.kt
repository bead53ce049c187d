package com.example

import com.example.ui.viewmodel.AriaStudioViewModel

/**
 * Forwards all four Ints in their given order, with no range check here.
 */
class UpdateActiveProfileEngineOptionsRef(private val viewModel: AriaStudioViewModel) : (Int, Int, Int, Int) -> Unit {
    override operator fun invoke(p1: Int, p2: Int, p3: Int, p4: Int) = viewModel.updateActiveProfileEngineOptions(p1, p2, p3, p4)
}
