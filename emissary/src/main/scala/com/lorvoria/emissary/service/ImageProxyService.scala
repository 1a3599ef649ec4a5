/*
 * Serves a route that fetches an image from the URL in the url query parameter and relays it to
 * the caller. completer checks the parameter, proxy issues a size-limited GET through one shared
 * client, and handleUpstreamResult turns the upstream reply or failure into a spray response. A
 * failed fetch still becomes a successful spray response carrying an error entity, so callers see
 * a 400 or 502 status rather than a failed future. The scalaz future is bridged to a Scala future
 * only at the route.
 */
package com.lorvoria.emissary.service

import com.lorvoria.emissary.data.ProxyRequest
import com.lorvoria.emissary.error._
import com.lorvoria.httpdiddy.Request._
import com.lorvoria.httpdiddy.{Http, BodyTooLargeException, HttpConfig, ProxyConfig, HttpClient, Request}
import com.lorvoria.httpdiddy.HttpClient.onCertError
import org.apache.http.HttpStatus
import org.apache.http.entity.ContentType
import org.apache.http.util.EntityUtils
import spray.http.HttpHeaders.RawHeader
import spray.http.{ContentType => SprayContentType}
import spray.http.MediaType.custom
import spray.http.{HttpResponse => SprayHttpResponse}
import spray.http.{HttpEntity, StatusCode}
import spray.http.StatusCodes._
import spray.routing.{HttpService, Route}
import scalaz.concurrent.Task

import scala.concurrent.Future
import scalaz.{\/, -\/, \/-}
import scala.concurrent.ExecutionContext
import akka.event.LoggingAdapter
import scalaz.syntax.id._

trait ImageProxyService extends HttpService {
  
  def log: LoggingAdapter
  def httpConfig: HttpConfig
  def httpProxyConfig: Option[ProxyConfig]
  def imageSizeLimit: Int

  /**
   * Lazy so the abstract configuration members are read after the implementing class has set them;
   * a strict val here could see them uninitialised. Built once and shared by every request.
   */
  lazy val httpClient: HttpClient = HttpClient(httpConfig, httpProxyConfig, onCertError(() => log.warning("*** error validating SSL certificate, consider enabling lorvoria.http.trust-all-cert config option ***")))

  def proxyRoute(implicit executionContext: ExecutionContext) =
    parameter('url ?) { uri =>
      completer(uri)(executionContext)
    }

  /**
   * No parameter gives 400 MissingQueryParameter, and a value ProxyRequest.parse rejects gives 400
   * InvalidUrlError; only a parsed request reaches proxy.
   */
  def completer(maybeUriString: Option[String])(implicit executionContext: ExecutionContext): Route = maybeUriString.fold(missingUrl()) {
    uriString =>
      ProxyRequest.parse(uriString).fold {
        log.warning(s"Invalid URL: $uriString")
        complete(BadRequest -> InvalidUrlError(uriString).render)
      } { pr =>
        complete {
          toScalaFuture(proxy(pr))
        }
      }
  }

  /**
   * Runs the scalaz future to completion inside a Scala Future, so one thread of ec blocks for the
   * whole upstream fetch; a left value is thrown by unsafePerformSync and fails the returned
   * future.
   */
  private def toScalaFuture[V](scalazFuture: scalaz.concurrent.Future[Throwable \/ V])(implicit ec: ExecutionContext): Future[V] = Future {
    new Task(scalazFuture).unsafePerformSync
  }

  def proxy(proxyRequest: ProxyRequest): scalaz.concurrent.Future[Throwable \/ SprayHttpResponse] = {
    val uri = proxyRequest.uri
    Http(httpClient)(Request.get(uri) |> limitResponse(imageSizeLimit, false)).map(handleUpstreamResult(_, uri.toString))
  }

  /**
   * If the result is a 404, we indicate to the client that the request was bad.
   * If the body is too large, we respond with a 400 Bad Request.
   * If there is any other kind of exception, we assume it's bad client input e.g. unroutable host, and treat it as a dead link.
   * A 200 is proxied as an image; any other status is reported as a bad gateway.
   */
  private[emissary] def handleUpstreamResult(result: Throwable \/ org.apache.http.HttpResponse, url: String): Throwable \/ SprayHttpResponse =
    result.map({
      case response if response.getStatusLine.getStatusCode == HttpStatus.SC_OK =>
        okResponse(response, url)

      case response if response.getStatusLine.getStatusCode == HttpStatus.SC_NOT_FOUND =>
        upstream404(url)

       // Any status other than 200 or 404 ends here, e.g. an upstream 503 becomes 502 Bad Gateway
       // with UpstreamError.
       case response => {
        val statusCode = response.getStatusLine.getStatusCode
        upstreamMisc(url, statusCode)
      }
    }) match {
      // The size case must come before the catch-all, or oversized images would be reported as
      // dead links; after this match the result is always a right.
      case -\/(_: BodyTooLargeException) => \/-(imageTooLargeResponse(url))
      case -\/(_) => \/-(upstream404(url))
      case other => other
    }

  private[emissary] def okResponse(resp: org.apache.http.HttpResponse, url: String) =
    // A null entity skips the mapping and falls through to emptyEntityResponse.
    Option(resp.getEntity).map({ entity =>
      val mimeType = ContentType.getLenientOrDefault(entity).getMimeType
      if (mimeType.startsWith("image/")) {
        log.info(s"Proxying image $url")
        // Reads the whole body into memory; only the size cap set in proxy bounds it.
        val content: Array[Byte] = EntityUtils.toByteArray(entity)
        val responseEntity = HttpEntity(SprayContentType(custom(mimeType)), content)
        // Upstream headers pass through CorsRemoval.removeCors before being copied as raw headers
        // onto the reply.
        val headers = CorsRemoval.removeCors(resp.getAllHeaders.toList).map(header => RawHeader(header.getName, header.getValue))

        SprayHttpResponse(
          status = OK,
          entity = responseEntity,
          headers = headers
        )
      } else nonImageResponse(url, mimeType)
    }).fold(emptyEntityResponse(url))(identity)

  private[emissary] def nonImageResponse(url: String, mediaType: String): SprayHttpResponse = {
    log.warning(s"Url $url did not resolve to an image")
    SprayHttpResponse(
      status = BadRequest,
      entity = NonImageError(mediaType, url).render
    )
  }

  private[emissary] def imageTooLargeResponse(url: String): SprayHttpResponse = {
    log.warning(s"Url $url returned an image exceeding the imageSizeLimit of $imageSizeLimit")
    SprayHttpResponse(
      status = BadRequest,
      entity = ImageTooLargeError(url).render
    )
  }

  private[emissary] def emptyEntityResponse(url: String): SprayHttpResponse = {
    log.warning(s"Empty entity for URL: $url")
    SprayHttpResponse(BadRequest, EmptyEntityError(url).render)
  }

  private[emissary] def upstream404(url: String): SprayHttpResponse = {
    log.warning(s"Upstream 404: $url")
    SprayHttpResponse(BadRequest, DeadLinkError(url).render)
  }

  /**
   * statusCode arrives as the raw Int from the upstream status line and is accepted here as a
   * spray StatusCode.
   */
  private[emissary] def upstreamMisc(url: String, statusCode: StatusCode): SprayHttpResponse = {
    log.warning(s"Bad gateway. $url returned status $statusCode")
    SprayHttpResponse(BadGateway, UpstreamError(statusCode, url).render)
  }

  private[emissary] def missingUrl() = {
    log.warning("Missing URL")
    complete(BadRequest -> MissingQueryParameter("url").render)
  }
}
