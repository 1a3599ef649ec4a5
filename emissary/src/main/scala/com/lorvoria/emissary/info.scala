/*
 * Fixed service identity; name is also used to name the actor system at boot.
 */
package com.lorvoria.emissary

object Info {
  val version = "1.3.2"
  val name = "emissary"
  val apiVersion = "1"

  override def toString() = s"Service: ${name} -- ${version} -- API Version: ${apiVersion}"

}
