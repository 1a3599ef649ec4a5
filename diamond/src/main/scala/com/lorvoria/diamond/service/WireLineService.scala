package com.lorvoria.diamond.service

import akka.actor.Actor

/** The actor side of a service that answers on the wire. */
trait WireLineService extends Actor {
  def wireLineConfig: WireLineConfig
}
