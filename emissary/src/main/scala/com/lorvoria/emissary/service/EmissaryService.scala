/*
 * Runs an image proxy as a spray routing actor. The actor takes its HTTP, proxy, size-limit and
 * wire-line settings from one EmissaryConfig and feeds each message into the route tree the trait
 * builds. That tree serves the version, serves proxyRoute under "image" both bare and under the
 * API-version prefix, and sends everything else to unsupportedVersions.
 */
package com.lorvoria.emissary.service

import akka.actor.ActorRefFactory
import akka.event.Logging
import com.lorvoria.diamond.service.{WireLineConfig, WireLineService, OnPremService}
import com.lorvoria.emissary._
import com.lorvoria.emissary.data.EmissaryConfig
import scala.concurrent.{ExecutionContext, ExecutionContextExecutor}
import spray.routing._
import spray.util.LoggingContext
import com.lorvoria.httpdiddy.{ProxyConfig, HttpConfig}


class EmissaryServiceActor(emissaryConfig: EmissaryConfig) extends EmissaryService with WireLineService {
  implicit val actorSys = context.system
  def wireLineConfig: WireLineConfig = emissaryConfig.wireLineConfig
  
  
  val log = Logging.getLogger(actorSys, this)

  implicit def actorRefFactory: ActorRefFactory = context
  implicit def executionContext: ExecutionContextExecutor = actorSys.dispatcher

  /**
   * The handlers are passed explicitly so that rejections go through
   * VersionNotSupportedRejectionHandler and logging uses this actor's context.
   */
  def receive: Receive =  runRoute(routes)(
    eh = ExceptionHandler.default,
    rh = VersionNotSupportedRejectionHandler,
    ac = context, 
    rs = RoutingSettings.default, 
    log = LoggingContext.fromActorRefFactory
  )
  val httpConfig:HttpConfig                 = emissaryConfig.httpConfig
  val httpProxyConfig:Option[ProxyConfig]   = emissaryConfig.httpProxyConfig
  val imageSizeLimit:Int                    = emissaryConfig.sizeLimit
}

trait EmissaryService extends ImageProxyService with OnPremService {
  def routes(implicit executionContext: ExecutionContext): Route =
    path ("version") {
      get {
        complete(Info.version)
      }
    } ~
    path ("image") {
      getWithCors {
        proxyRoute
      }
    } ~ pathPrefix(Info.apiVersion) {
      path ("image") {
        getWithCors {
          proxyRoute
        }
      }
    } ~ unsupportedVersions(Info.apiVersion) // anything else is answered as an unsupported API version
}
