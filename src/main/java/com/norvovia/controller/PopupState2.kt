/*
 * Closed set of popup states: none, or one of three popups, each carrying what it displays.
 */
package com.norvovia.controller

import com.norvovia.bean.MineCustomerServiceCardUiModel
import com.norvovia.bean.PrivateDomainTrafficSettingBean

sealed class PopupState2 {
  object None : PopupState2()
  data class ShowAgentCard(val card: MineCustomerServiceCardUiModel) : PopupState2()
  /**
   * From buildQrCodeResult, img is the QR code value and title may be empty.
   */
  data class ShowOfficialAccount(val title: String, val img: String) : PopupState2()
  data class ShowPrivateDomainTraffic(val setting: PrivateDomainTrafficSettingBean) : PopupState2()
}
