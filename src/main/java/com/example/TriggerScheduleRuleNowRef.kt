/*
 * Acts as a (ScheduleRuleEntity) -> Unit callback that hands each rule to the view model's
 * triggerScheduleRuleNow.
 */
package com.example

import com.example.data.ScheduleRuleEntity
import com.example.ui.viewmodel.AriaStudioViewModel

class TriggerScheduleRuleNowRef(private val viewModel: AriaStudioViewModel) : (ScheduleRuleEntity) -> Unit {
    override operator fun invoke(rule: ScheduleRuleEntity) = viewModel.triggerScheduleRuleNow(rule)
}
