/*
 * Builds an EmissaryConfig from a Newton configuration. Each of its four settings is read
 * separately as a Fig. They are then combined with the applicative |@| operator, so the case class
 * is built only if every part loads.
 */
package com.lorvoria.emissary
package data

import com.lorvoria.diamond.service.WireLineConfig
import com.lorvoria.httpdiddy.{ProxyConfig, HttpConfig}

import com.lorvoria.newton._, Newton._
import scalaz._, Scalaz._

case class EmissaryConfig(
                             wireLineConfig: WireLineConfig
                             , httpConfig: HttpConfig
                             , httpProxyConfig: Option[ProxyConfig]
                             , sizeLimit: Int
                             )

object EmissaryConfig {

  /**
   * Loads an EmissaryConfig from a com.lorvoria.newton.Newton configuration.
   */
  def load(config: Newton): Fig[EmissaryConfig] = {
    val wireLineConfig = WireLineConfig(config)
    val httpConfig: Fig[HttpConfig] = config.withPrefix("lorvoria.http", HttpConfig.load)
    val imageSizeLimit: Fig[Int] = config.getInt("lorvoria.image-proxy.size-limit")
    /* If lorvoria.proxy is configured, use that, otherwise fall back to the top-level proxy settings, if any */
    val httpProxyConfig: Fig[Option[ProxyConfig]] = config getObject "lorvoria.proxy" disjunctioned {
      // An explicit lorvoria.proxy section that fails to load makes the whole config fail.
      case \/-(c)  => ProxyConfig.load(c).disjunction.map(Some(_))
      // With no explicit section, the top-level proxy settings are tried instead, and a load
      // failure there becomes None rather than an error.
      case -\/(_) => \/-(ProxyConfig.load(config).disjunction.toOption)
    }

    (wireLineConfig |@| httpConfig |@| httpProxyConfig |@| imageSizeLimit)(EmissaryConfig.apply _)
  }
}
