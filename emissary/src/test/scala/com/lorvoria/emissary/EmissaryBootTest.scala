/*
 * Starts the whole application, sends GET /version straight to its service actor by ask, checks
 * the reply body and shuts the actor system down even when the check fails.
 */
package com.lorvoria.emissary

import akka.pattern.ask
import org.junit.Assert._
import org.junit.Test
import scala.concurrent.Await
import scala.concurrent.duration._
import spray.http.HttpResponse
import spray.httpx.RequestBuilding._

class EmissaryBootTest {
  @Test def startsAndAnswersVersion(): Unit = {
    val boot = new EmissaryBoot
    try {
      val answer = Await.result(ask(boot.serviceActor, Get("/version"))(10.seconds), 10.seconds)
      assertEquals("1.3.2", answer.asInstanceOf[HttpResponse].entity.asString)
    } finally boot.system.shutdown()
  }
}
