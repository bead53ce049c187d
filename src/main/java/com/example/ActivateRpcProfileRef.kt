/*
 * Acts as an (Int) -> Unit callback that passes each profile id to the view model's
 * activateRpcProfile.
 */
package com.example

import com.example.ui.viewmodel.AriaStudioViewModel

class ActivateRpcProfileRef(private val viewModel: AriaStudioViewModel) : (Int) -> Unit {
    override operator fun invoke(profileId: Int) = viewModel.activateRpcProfile(profileId)
}
