/*
 * Acts as a (String) -> Unit callback that passes each message string to showMessage.
 */
package com.example

import com.example.ui.viewmodel.AriaStudioViewModel

class ShowMessageRef(private val viewModel: AriaStudioViewModel) : (String) -> Unit {
    override operator fun invoke(message: String) = viewModel.showMessage(message)
}
