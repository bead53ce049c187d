/*
 * Acts as a (String) -> Unit callback that passes each query string to setSearchQuery.
 */
package com.example

import com.example.ui.viewmodel.AriaStudioViewModel

class SetSearchQueryRef(private val viewModel: AriaStudioViewModel) : (String) -> Unit {
    override operator fun invoke(query: String) = viewModel.setSearchQuery(query)
}
