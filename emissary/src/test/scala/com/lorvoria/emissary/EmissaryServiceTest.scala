/*
 * Tests the emissary image routes against two local upstream servers that the companion starts
 * once: a plain HTTP one and an HTTPS one with a freshly generated self-signed key. Each test
 * builds a service with an image size limit of 1000 bytes and runs a request through the sealed
 * routes and the version rejection handler. It then checks the status, the body, the CORS headers
 * or the JSON error fields. The upstream path selects the case: a small image, a 2000-byte image,
 * a text body, a server error or an unknown path.
 */
package com.lorvoria.emissary

import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.{KeyManagerFactory, SSLContext}

import argonaut._, Argonaut._
import com.lorvoria.emissary.service.EmissaryService
import com.lorvoria.httpdiddy.{HttpConfig, ProxyConfig}
import com.sun.net.httpserver._
import org.junit.Assert._
import org.junit.{After, Test}
import scala.concurrent.duration._
import scala.sys.process._
import spray.http.{HttpEntity, HttpRequest, HttpResponse, StatusCode}
import spray.http.StatusCodes._
import spray.routing.ExceptionHandler
import spray.testkit.{RouteTest, TestFrameworkInterface}

/** Upstream content for the tests, served on 127.0.0.1 over HTTP and, with a self-signed certificate, HTTPS. */
object EmissaryServiceTest {
  val png = Array[Byte](-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13)

  /**
   * Registers one handler for every path and starts the server. Every upstream reply carries a
   * CORS header for one fixed origin, so proxiesImage can see that the proxied reply carries only
   * a wildcard.
   */
  def serve[S <: HttpServer](server: S): S = {
    server.createContext("/", new HttpHandler {
      def handle(exchange: HttpExchange): Unit = {
        val (status, contentType, body) = exchange.getRequestURI.getPath match {
          case "/red.png" => (200, "image/png", png)
          case "/big.png" => (200, "image/png", new Array[Byte](2000))
          case "/note.txt" => (200, "text/plain", png)
          case "/boom.png" => (500, "image/png", png)
          case _ => (404, "text/plain", png)
        }
        exchange.getResponseHeaders.add("Content-Type", contentType)
        exchange.getResponseHeaders.add("Access-Control-Allow-Origin", "http://example.org")
        // Sending the exact body length fixes Content-Length. The 2000-byte body is therefore
        // twice the limit that the tests set.
        exchange.sendResponseHeaders(status, body.length)
        exchange.getResponseBody.write(body)
        exchange.close()
      }
    })
    server.start()
    server
  }

  /**
   * Port 0 lets the OS choose a free port, which upstream and the proxy test read back through
   * getAddress.
   */
  val plain = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0))

  val secure = {
    // Runs the JDK's keytool to create an RSA key pair in a temporary PKCS12 keystore; !! throws
    // if keytool fails. The certificate is self-signed, so a client that checks certificates
    // rejects it.
    val keyStore = Files.createTempDirectory("emissary").resolve("keys.p12").toString
    Seq(sys.props("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-dname", "CN=localhost",
      "-keystore", keyStore, "-storetype", "PKCS12", "-storepass", "secret").!!
    val keys = KeyManagerFactory.getInstance("SunX509")
    keys.init(KeyStore.getInstance(new File(keyStore), "secret".toCharArray), "secret".toCharArray)
    val ssl = SSLContext.getInstance("TLS")
    // Null trust managers and a null random source take the JVM defaults; only the key managers
    // are needed to serve.
    ssl.init(keys.getKeyManagers, null, null)
    val server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.setHttpsConfigurator(new HttpsConfigurator(ssl))
    serve(server)
  }

  val upstream = s"http://127.0.0.1:${plain.getAddress.getPort}"
}

class EmissaryServiceTest extends RouteTest with TestFrameworkInterface {
  import EmissaryServiceTest._

  def failTest(msg: String) = throw new AssertionError(msg)
  implicit val timeout = RouteTestTimeout(10.seconds)
  @After def shutDown(): Unit = cleanUp()

  /**
   * By default certificates are checked and no proxy is used.
   */
  def service(trustAllCert: Boolean = false, proxyConfig: Option[ProxyConfig] = None) = new EmissaryService {
    def actorRefFactory = system
    val log = system.log
    val httpConfig = HttpConfig(trustAllCert)
    val httpProxyConfig = proxyConfig
    val imageSizeLimit = 1000
  }

  /** Runs the request as EmissaryServiceActor's runRoute does. */
  def run(request: HttpRequest, s: EmissaryService = service()): HttpResponse =
    // sealRoute turns rejections into responses, so a wrong version becomes a 404 reply and not an
    // unhandled rejection.
    request ~> s.sealRoute(s.routes)(ExceptionHandler.default, s.VersionNotSupportedRejectionHandler) ~> check(response)

  /**
   * None when the body isn't JSON or has no error object holding that field.
   */
  def errorField(r: HttpResponse, name: String): Option[Json] =
    Parse.parseOption(r.entity.asString).flatMap(_.field("error")).flatMap(_.field(name))

  @Test def proxiesImage(): Unit = for (path <- Seq("/image", "/1/image")) {
    val r = run(Get(s"$path?url=$upstream/red.png"))
    assertEquals(OK, r.status)
    val HttpEntity.NonEmpty(contentType, data) = r.entity
    assertEquals("image/png", contentType.value)
    assertArrayEquals(png, data.toByteArray)
    assertEquals(List("*"), r.headers.filter(_.lowercaseName.startsWith("access-control-")).map(_.value))
  }

  @Test def imageErrors(): Unit = {
    def assertError(query: String, status: StatusCode, fields: (String, Json)*): Unit = {
      val r = run(Get("/image" + query))
      assertEquals(query, status, r.status)
      for ((name, value) <- fields) assertEquals(query, Some(value), errorField(r, name))
    }
    assertError("", BadRequest, "type" := "missing_parameter")
    assertError("?url=ftp://example.com/red.png", BadRequest, "type" := "malformed_url")
    assertError(s"?url=$upstream/gone.png", BadRequest, "type" := "not_found")
    // Nothing is expected to listen on port 1, and a failed connection is reported with the same
    // not_found type as a missing path.
    assertError("?url=http://127.0.0.1:1/red.png", BadRequest, "type" := "not_found")
    assertError(s"?url=$upstream/note.txt", BadRequest, "type" := "response_not_image", "content_type" := "text/plain")
    assertError(s"?url=$upstream/big.png", BadRequest, "type" := "image_too_large")
    assertError(s"?url=$upstream/boom.png", BadGateway, "type" := "upstream_error", "status_code" := 500)
  }

  @Test def fetchesThroughProxy(): Unit = {
    // The plain upstream server also acts as the proxy: it gets the absolute URL and serves its
    // path /red.png, whatever the host name.
    val viaProxy = service(proxyConfig = Some(ProxyConfig("127.0.0.1", plain.getAddress.getPort)))
    assertEquals(OK, run(Get("/image?url=http://image.localdomain/red.png"), viaProxy).status)
  }

  @Test def selfSignedCertificateNeedsTrustAll(): Unit = {
    val url = s"/image?url=https://127.0.0.1:${secure.getAddress.getPort}/red.png"
    // Without trustAllCert the handshake fails and the error comes back typed not_found.
    assertEquals(Some(jString("not_found")), errorField(run(Get(url)), "type"))
    assertEquals(OK, run(Get(url), service(trustAllCert = true)).status)
  }

  @Test def unsupportedVersion(): Unit = {
    val r = run(Get("/2/image"))
    assertEquals(NotFound, r.status)
    assertTrue(r.entity.asString.endsWith("supported version: 1"))
    // POST is rejected for its method before any version check, which gives 405.
    assertEquals(MethodNotAllowed, run(Post("/image")).status)
  }
}
