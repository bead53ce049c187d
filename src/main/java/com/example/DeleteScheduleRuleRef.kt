/*
 * Acts as an (Int) -> Unit callback that passes each rule id to deleteScheduleRule.
 */
package com.example

import com.example.ui.viewmodel.AriaStudioViewModel

class DeleteScheduleRuleRef(private val viewModel: AriaStudioViewModel) : (Int) -> Unit {
    override operator fun invoke(ruleId: Int) = viewModel.deleteScheduleRule(ruleId)
}
