/*
 * Strips CORS headers from a header list by lowercasing each name and checking it against a fixed
 * set, keeping the remaining headers in order.
 */
package com.lorvoria.emissary.service

import org.apache.http.Header

object CorsRemoval {

  def removeCors(headers: List[Header]): List[Header] = headers.filterNot(isCors)

  // Header names are compared case-insensitively
  private def isCors(header: Header): Boolean = {
    val lowercaseName = header.getName().toLowerCase()
    lowercaseCorsHeaderNames(lowercaseName)
  }

  /**
   * Only these four names are dropped; other access-control headers, such as
   * access-control-allow-headers, pass through.
   */
  private lazy val lowercaseCorsHeaderNames: scala.collection.Set[String] = {
    scala.collection.Set(
      "access-control-allow-origin",
      "access-control-allow-credentials",
      "access-control-allow-methods",
      "access-control-max-age"
    )
  }

}
