/*
 * Acts as an (Int) -> Unit callback that passes each profile id to deleteRpcProfile.
 */
package com.example

import com.example.ui.viewmodel.AriaStudioViewModel

class DeleteRpcProfileRef(private val viewModel: AriaStudioViewModel) : (Int) -> Unit {
    override operator fun invoke(profileId: Int) = viewModel.deleteRpcProfile(profileId)
}
