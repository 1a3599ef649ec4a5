package com.lorvoria.diamond.service

import spray.http.HttpHeaders.`Access-Control-Allow-Origin`
import spray.http.AllOrigins
import spray.http.StatusCodes.NotFound
import spray.routing._

/** The request asked for an API version other than the one served. */
case class VersionNotSupportedRejection(supportedVersion: String) extends Rejection

trait OnPremService extends HttpService {

  /** Passes GET requests and lets any origin read the response. */
  def getWithCors: Directive0 = get & respondWithHeader(`Access-Control-Allow-Origin`(AllOrigins))

  /** Rejects every request that reaches it as asking for an unsupported API version. */
  def unsupportedVersions(supportedVersion: String): Route = reject(VersionNotSupportedRejection(supportedVersion))

  val VersionNotSupportedRejectionHandler: RejectionHandler = RejectionHandler {
    case VersionNotSupportedRejection(version) :: _ =>
      complete(NotFound, s"API version not supported, supported version: $version")
  }
}
