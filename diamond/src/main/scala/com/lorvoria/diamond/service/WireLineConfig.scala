package com.lorvoria.diamond.service

import com.lorvoria.newton._
import scalaz.syntax.validation._

/** Settings of a wire-line service; none are read yet, so loading always succeeds. */
final case class WireLineConfig()

object WireLineConfig {
  def apply(config: Newton): Fig[WireLineConfig] = WireLineConfig().successNel[String]
}
