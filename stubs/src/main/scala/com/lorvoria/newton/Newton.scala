// Stand-in for com.lorvoria.newton, the configuration library that can't be had: it hands the work to Typesafe Config.
package com.lorvoria.newton

import com.typesafe.config.{Config, ConfigFactory}
import scalaz._, Scalaz._
import scalaz.effect.IO
import scala.language.implicitConversions

/** A configuration object; a missing or mistyped key is a failure that names it. */
class Newton(config: Config) {
  private def read[A](path: String)(get: String => A): Fig[A] =
    \/.fromTryCatchNonFatal(get(path)).leftMap(e => s"$path: ${e.getMessage}").validationNel

  def getInt(path: String): Fig[Int] = read(path)(config.getInt)
  def getBoolean(path: String): Fig[Boolean] = read(path)(config.getBoolean)
  def getString(path: String): Fig[String] = read(path)(config.getString)
  def getObject(path: String): Fig[Newton] = read(path)(p => new Newton(config.getConfig(p)))
  def withPrefix[A](prefix: String, load: Newton => Fig[A]): Fig[A] = getObject(prefix) andThen load
}

object Newton {
  /** Loads the application's configuration when the IO runs, logging and throwing on failure. */
  def loadNewtonOrThrow(logError: String => Unit): IO[Newton] = IO {
    try new Newton(ConfigFactory.load())
    catch { case e: Exception => logError(e.getMessage); throw e }
  }

  implicit def wrapFig[A](fig: Fig[A]): FigOps[A] = new FigOps(fig)

  class FigOps[A](fig: Fig[A]) {
    def unfig(onError: String => A): A = fig.valueOr(errors => onError(errors.list.toList.mkString("; ")))
    def disjunctioned[B](f: NonEmptyList[String] \/ A => NonEmptyList[String] \/ B): Fig[B] = f(fig.disjunction).validation
  }
}
