// Part of the stand-in for com.lorvoria.newton (see Newton.scala).
package com.lorvoria

package object newton {
  type Fig[A] = scalaz.ValidationNel[String, A]
}
