package com.lorvoria.emissary.data

import java.net.URI

import org.apache.commons.validator.routines.UrlValidator

final case class ProxyRequest private[emissary] (uri: URI)

object ProxyRequest {

  // Only http and https URLs may be proxied
  private val schemes = Array("http","https")
  // Allow local addresses as well
  val validator = new UrlValidator(schemes, UrlValidator.ALLOW_LOCAL_URLS)

  def parse(uriString: String): Option[ProxyRequest] = if (validator.isValid(uriString)) {
    scala.util.Try(ProxyRequest(new URI(uriString))).toOption
  } else None

}
