/*
 * Starts the servlet-hosted service when the class is built. Its fields run in order: an actor
 * system named after Info.name, a logger, the Newton configuration (loaded eagerly), an
 * EmissaryConfig built from it, and a single EmissaryServiceActor that receives that config.
 */
package com.lorvoria.emissary

import spray.servlet.WebBoot
import akka.actor.{Props, ActorSystem}
import com.lorvoria.emissary.service.EmissaryServiceActor
import com.lorvoria.emissary.data.EmissaryConfig
import akka.event.Logging
import com.lorvoria.newton.Newton

class EmissaryBoot extends WebBoot {

  // the actor system we will use
  implicit val system = ActorSystem(Info.name)

  val log = Logging.getLogger(system, this.getClass)

  val newton = Newton.loadNewtonOrThrow(log.error).unsafePerformIO()

  /**
   * Any configuration error is logged and then rethrown, so construction stops before the service
   * actor is created.
   */
  val config = Newton.wrapFig(EmissaryConfig.load(newton)).unfig(errorMsg => {
    log.error("Emissary configuration error:")
    log.error(errorMsg)
    throw new Exception(errorMsg)
  })

  log.info("Emissary config loaded successfully: {}", config)

  // create and start our service actor
  val props = Props.create(classOf[EmissaryServiceActor], config)

  val serviceActor = system.actorOf(props)

  system.registerOnTermination(system.log.info("System termination"))

}
