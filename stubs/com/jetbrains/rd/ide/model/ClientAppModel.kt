// Stand-in for the generated protocol models of a client's application session (the real models are not available
// here): the root model, its account model and log requests, and project ids.
package com.jetbrains.rd.ide.model

import com.jetbrains.codeWithMe.model.FingerprintsData
import com.jetbrains.codeWithMe.model.LogFileData
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Property
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class ClientAppModel {
  private val extensions = ConcurrentHashMap<Class<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getOrCreateExtension(type: Class<T>, create: () -> T): T = extensions.computeIfAbsent(type) { create() } as T
}

data class RdProjectId(val value: String)

data class FileTransmissionRequest(val name: String, val uuid: UUID)

data class UserModel(val id: String, val loginName: String?, val email: String?)

data class AuthData(val jbaUser: UserModel?, val idToken: String?)

data class ServiceConfigurationModel(val accountUrl: String?)

enum class LoginModeModel { Auto, Browser, Token }

data class LoginResultModel(val user: UserModel?, val errorMessage: String?)

data class LicenseListResultModel(val licenses: List<String>?, val errorMessage: String?)

data class AgreementAcceptanceResultModel(val errorMessage: String?)

data class GetLicensesParams(val productCode: String)

data class IssueTrialLicenseParams(val consentOptions: List<String>, val productCode: String)

data class RecordAgreementAcceptanceParams(val productCode: String, val documentName: String, val acceptedVersion: String)

class JbaInfoModel {
  val jbaAuthData = Property<AuthData?>(null)
  val getServiceConfiguration = RdCall<Unit, ServiceConfigurationModel>()
  val performLogin = RdCall<LoginModeModel, LoginResultModel>()
  val getAvailableLicenses = RdCall<GetLicensesParams, LicenseListResultModel>()
  val issueTrialLicense = RdCall<IssueTrialLicenseParams, LicenseListResultModel>()
  val recordAgreementAcceptance = RdCall<RecordAgreementAcceptanceParams, AgreementAcceptanceResultModel>()
}

val ClientAppModel.jbaInfoModel: JbaInfoModel get() = getOrCreateExtension(JbaInfoModel::class.java) { JbaInfoModel() }

/** Diagnostics between backend and client: each side's logs on the other's request, and the host's fingerprints. */
class DiagnosticsModel {
  /** Answered by the client: it packs its own logs into a zip and names the file. */
  val collectLogs = RdCall<Unit, String>()
  val requestBackendLogs = RdCall<RdProjectId?, LogFileData?>()
  val getFingerprints = RdCall<Unit, FingerprintsData>()
}

val ClientAppModel.diagnosticsModel: DiagnosticsModel get() = getOrCreateExtension(DiagnosticsModel::class.java) { DiagnosticsModel() }
