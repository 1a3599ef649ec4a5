package com.lorvoria.emissary.error

import argonaut._, Argonaut._
import spray.http.{ContentTypes, HttpEntity, StatusCode}

/** Represent errors accessing the image. */
sealed trait EmissaryError {
  /** The requested URL, if there is one */
  val url: Option[String]

  /** Type of error */
  def errorType: ErrorType

  /** If there's any more relevant info to go with the error then override me */
  def extraInfo: Json = jEmptyObject

  /** Convert to [[spray.http.HttpEntity]] */
  def render: HttpEntity =
    // asJson finds EmissaryErrorEncodeJson in the companion's implicit scope, so no import is
    // needed here.
    HttpEntity(ContentTypes.`application/json`, this.asJson.nospaces)
}
object EmissaryError {

  /** Render errors to JSON */
  implicit val EmissaryErrorEncodeJson: EncodeJson[EmissaryError] = EncodeJson {
    (de: EmissaryError) =>
      ("error" := (("type" := de.errorType) ->: ("url" := de.url) ->: de.extraInfo)) ->: jEmptyObject
  }
}

//
// 4xx errors
//

/** The url provided does not exist */
final case class DeadLinkError(requestedUrl: String) extends EmissaryError {
  /**
   * This string becomes error.type in the response body.
   */
  def errorType = "not_found"
  val url = Some(requestedUrl)
}

/** The requested URL did not return any data */
final case class EmptyEntityError(requestedUrl: String) extends EmissaryError {
  def errorType = "empty_entity"
  val url = Some(requestedUrl)
}

/** We have not been given a valid URL */
final case class InvalidUrlError(requestedUrl: String) extends EmissaryError {
  def errorType = "malformed_url"
  val url = Some(requestedUrl)
}

/** The requested URL exists but looks like it contains something other than an image */
final case class NonImageError(contentType: String, requestedUrl: String) extends EmissaryError {
  def errorType = "response_not_image"
  val url = Some(requestedUrl)
  override def extraInfo: Json =
    ("type" := "response_not_image") ->: ("content_type" := contentType) ->: jEmptyObject
}

/** The requested URL exists but the image resource is too large for us to process */
final case class ImageTooLargeError(requestedUrl: String) extends EmissaryError {
  def errorType = "image_too_large"
  val url = Some(requestedUrl)
}

//
// 5xx errors
//

/** Something went wrong upstream when requesting the image. */
final case class UpstreamError(upstreamResponse: StatusCode, requestedUrl: String) extends EmissaryError {
  def errorType = "upstream_error"
  val url = Some(requestedUrl)
  override def extraInfo: Json =
    ("status_code" := upstreamResponse.intValue) ->: jEmptyObject
}

//
// Misc errors
//

/**
 * The query didn't specify a given required parameter
 * therefore there's no way we can give the user the image they want
 */
final case class MissingQueryParameter(paramName: String) extends EmissaryError {
  def errorType = "missing_parameter"
  /**
   * None encodes as "url": null, so the field is still present.
   */
  val url = None
  override def extraInfo: Json =
    ("missing_parameter" := paramName) ->: jEmptyObject
}
