/*
 * Loads emissary settings from inline config text, with trust-all-cert always appended, and checks
 * where the proxy settings are taken from and that a missing image size limit fails with its key
 * named.
 */
package com.lorvoria.emissary

import com.lorvoria.emissary.data.EmissaryConfig
import com.lorvoria.httpdiddy.ProxyConfig
import com.lorvoria.newton.Newton
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

class EmissaryConfigTest {
  val sizeLimit = "lorvoria.image-proxy.size-limit = 10\n"

  def load(settings: String) =
    EmissaryConfig.load(new Newton(ConfigFactory.parseString(settings + "\nlorvoria.http.trust-all-cert = false")))

  /**
   * Prepends the size limit so the load can succeed; toOption.get throws if it still fails.
   */
  def proxyOf(settings: String) = load(sizeLimit + settings).toOption.get.httpProxyConfig

  @Test def proxyFromLorvoriaElseTopLevelElseNone(): Unit = {
    // Both proxy blocks are present here, and the one under lorvoria.proxy wins over the top-level
    // host and port.
    assertEquals(Some(ProxyConfig("p", 1)), proxyOf("lorvoria.proxy { host = p, port = 1 }\nhost = t\nport = 2"))
    assertEquals(Some(ProxyConfig("t", 2)), proxyOf("host = t\nport = 2"))
    assertEquals(None, proxyOf(""))
  }

  @Test def missingSizeLimitFailsNamingIt(): Unit =
    assertTrue(load("").swap.toOption.get.head.contains("lorvoria.image-proxy.size-limit"))
}
