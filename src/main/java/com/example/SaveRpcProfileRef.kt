/*
 * Acts as a (RpcProfileEntity) -> Unit callback that hands each profile to the view model's
 * saveRpcProfile.
 */
package com.example

import com.example.data.RpcProfileEntity
import com.example.ui.viewmodel.AriaStudioViewModel

class SaveRpcProfileRef(private val viewModel: AriaStudioViewModel) : (RpcProfileEntity) -> Unit {
    override operator fun invoke(profile: RpcProfileEntity) = viewModel.saveRpcProfile(profile)
}
