/*
 * Holds the service name, version and API version, combined by toString into one line.
 */
package com.lorvoria.diamond

object Info {
  val version = "10.2.0"
  val name = "diamond"
  val apiVersion = "10"

  /**
   * Yields "Service: diamond -- 10.2.0 -- API Version: 10".
   */
  override def toString() = "Service: " + name + " -- " + version + " -- API Version: " + apiVersion
}
