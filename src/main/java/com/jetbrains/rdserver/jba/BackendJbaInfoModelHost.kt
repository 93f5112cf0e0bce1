/*
 * Forwards account requests from the backend over one client session's protocol model. Each
 * suspend method converts its arguments to model types, awaits the remote call with
 * startSuspending and turns the reply back into a JBAccountInfoService type with fromModel. Two
 * derived property views follow the model's shared auth data to expose the signed-in user and its
 * ID token. Instances are session services, so each session uses its own protocol.
 */
package com.jetbrains.rdserver.jba

import com.intellij.ide.gdpr.Version
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.ui.JBAccountInfoService
import com.jetbrains.rd.ide.model.GetLicensesParams
import com.jetbrains.rd.ide.model.IssueTrialLicenseParams
import com.jetbrains.rd.ide.model.JbaInfoModel
import com.jetbrains.rd.ide.model.RecordAgreementAcceptanceParams
import com.jetbrains.rd.ide.model.jbaInfoModel
import com.jetbrains.rd.platform.codeWithMe.jba.fromModel
import com.jetbrains.rd.platform.codeWithMe.jba.toModel
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.map
import com.jetbrains.rdserver.core.getProtocol

class BackendJbaInfoModelHost(private val session: ClientAppSession) {
  private fun getJbaInfoModel(): JbaInfoModel {
    val protocol = session.getProtocol()
    return protocol.jbaInfoModel
  }

  companion object {
    /**
     * Resolved through the session's service container, so callers in one session share the same
     * host.
     */
    fun getInstance(session: ClientAppSession): BackendJbaInfoModelHost = session.service()
  }

  /**
   * Built once at construction, so the session's protocol must already be reachable then; null
   * auth data maps to a null user.
   */
  val userData: IPropertyView<JBAccountInfoService.JBAData?> = getJbaInfoModel().jbaAuthData.map {
    it?.jbaUser?.fromModel()
  }

  /**
   * Follows the same auth data as userData and gives null when no auth data is present.
   */
  val idToken: IPropertyView<String?> = getJbaInfoModel().jbaAuthData.map {
    it?.idToken
  }

  suspend fun getServiceConfiguration(): JBAccountInfoService.JbaServiceConfiguration {
    return getJbaInfoModel().getServiceConfiguration.startSuspending(Unit).fromModel()
  }

  suspend fun performLogin(loginMode: JBAccountInfoService.LoginMode): JBAccountInfoService.LoginResult {
    return getJbaInfoModel().performLogin.startSuspending(loginMode.toModel()).fromModel()
  }

  suspend fun getAvailableLicenses(productCode: String): JBAccountInfoService.LicenseListResult {
    return getJbaInfoModel().getAvailableLicenses.startSuspending(GetLicensesParams(productCode)).fromModel()
  }

  suspend fun issueTrialLicense(productCode: String, consentOptions: List<String>): JBAccountInfoService.LicenseListResult {
    return getJbaInfoModel().issueTrialLicense.startSuspending(IssueTrialLicenseParams(consentOptions, productCode)).fromModel()
  }

  suspend fun recordAgreementAcceptance(
    productCode: String,
    documentName: String,
    acceptedVersion: Version
  ): JBAccountInfoService.AgreementAcceptanceResult {
    // The accepted version is sent as its toString text, not as a structured value.
    return getJbaInfoModel().recordAgreementAcceptance.startSuspending(RecordAgreementAcceptanceParams(
      productCode, documentName, acceptedVersion.toString(),
    )).fromModel()
  }
}
