package com.norvovia.controller

import com.norvovia.bean.MineCustomerServiceCardUiModel
import com.norvovia.bean.PrivateDomainTrafficSettingBean

/**
 * The popup to display; NoneState means no popup, and each other case carries its content.
 */
sealed class PopupState2 {
  object NoneState : PopupState2()
  data class ShowAgentCardState(val card: MineCustomerServiceCardUiModel) : PopupState2()
  data class ShowOfficialAccountState(val title: String, val img: String) : PopupState2()
  data class ShowPrivateDomainTrafficState(val setting: PrivateDomainTrafficSettingBean) : PopupState2()
}
