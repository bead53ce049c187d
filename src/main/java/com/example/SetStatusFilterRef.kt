/*
 * Acts as a (String) -> Unit callback that passes each status string to setStatusFilter.
 */
package com.example

import com.example.ui.viewmodel.AriaStudioViewModel

class SetStatusFilterRef(private val viewModel: AriaStudioViewModel) : (String) -> Unit {
    override operator fun invoke(status: String) = viewModel.setStatusFilter(status)
}
