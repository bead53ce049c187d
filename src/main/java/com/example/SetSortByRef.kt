/*
 * Acts as a (String) -> Unit callback that passes each sortBy string to setSortBy.
 */
package com.example

import com.example.ui.viewmodel.AriaStudioViewModel

class SetSortByRef(private val viewModel: AriaStudioViewModel) : (String) -> Unit {
    override operator fun invoke(sortBy: String) = viewModel.setSortBy(sortBy)
}
