// Stand-in for the thin client's sign-in service (a sign-in service is not rebuilt here): nobody is signed in,
// and every licence or agreement request is refused.
package com.jetbrains.rd.platform.codeWithMe.jba

import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.AgreementAcceptanceResultModel
import com.jetbrains.rd.ide.model.JbaInfoModel
import com.jetbrains.rd.ide.model.LicenseListResultModel
import com.jetbrains.rd.ide.model.LoginResultModel
import com.jetbrains.rd.ide.model.ServiceConfigurationModel

object ClientAccountService {
  private const val NOT_SIGNED_IN = "not signed in"
  private const val REFUSED = "refused: no licence service"

  private fun <T> answer(value: T) = RdTask<T>().apply { set(value) }

  /** Answers the account requests of [model] as the client's side. */
  fun serve(model: JbaInfoModel) {
    model.jbaAuthData.value = null
    model.getServiceConfiguration.set { _, _ -> answer(ServiceConfigurationModel(null)) }
    model.performLogin.set { _, _ -> answer(LoginResultModel(null, NOT_SIGNED_IN)) }
    model.getAvailableLicenses.set { _, _ -> answer(LicenseListResultModel(null, REFUSED)) }
    model.issueTrialLicense.set { _, _ -> answer(LicenseListResultModel(null, REFUSED)) }
    model.recordAgreementAcceptance.set { _, _ -> answer(AgreementAcceptanceResultModel(REFUSED)) }
  }
}
