// Stand-in for com.lorvoria.httpdiddy, the HTTP client library that can't be had: it hands the work to Apache HttpClient 4.5.
package com.lorvoria.httpdiddy

import java.io.ByteArrayOutputStream
import java.net.URI
import javax.net.ssl.{SSLHandshakeException, SSLPeerUnverifiedException}

import com.lorvoria.newton._
import org.apache.http.{HttpHost, HttpResponse}
import org.apache.http.client.methods.HttpGet
import org.apache.http.conn.ssl.{NoopHostnameVerifier, SSLConnectionSocketFactory, TrustAllStrategy}
import org.apache.http.entity.ByteArrayEntity
import org.apache.http.impl.client.{CloseableHttpClient, HttpClients}
import org.apache.http.ssl.SSLContextBuilder
import scalaz._, Scalaz._
import scalaz.concurrent.Future

case class HttpConfig(trustAllCert: Boolean)

object HttpConfig {
  def load(config: Newton): Fig[HttpConfig] = config.getBoolean("trust-all-cert").map(HttpConfig(_))
}

case class ProxyConfig(host: String, port: Int)

object ProxyConfig {
  def load(config: Newton): Fig[ProxyConfig] = (config.getString("host") |@| config.getInt("port"))(ProxyConfig(_, _))
}

class BodyTooLargeException(maxBytes: Int) extends Exception(s"Response body is larger than $maxBytes bytes")

/** A GET request; a body longer than maxBytes fails it, or is cut there when truncate is set. */
case class Request(uri: URI, maxBytes: Int = Int.MaxValue, truncate: Boolean = false)

object Request {
  def get(uri: URI): Request = Request(uri)

  def limitResponse(maxBytes: Int, truncate: Boolean): Request => Request =
    _.copy(maxBytes = maxBytes, truncate = truncate)
}

class HttpClient(client: CloseableHttpClient, certError: HttpClient.CertErrorCallback) {

  /** Performs the request and hands back the response with its body, read within the limit, in memory. */
  def execute(request: Request): HttpResponse = {
    val response = try client.execute(new HttpGet(request.uri)) catch {
      case e @ (_: SSLHandshakeException | _: SSLPeerUnverifiedException) => certError.callback(); throw e
    }
    try {
      val entity = Option(response.getEntity).map { upstream =>
        val body = read(upstream.getContent, request)
        val entity = new ByteArrayEntity(body)
        entity.setContentType(upstream.getContentType)
        entity
      }
      response.setEntity(entity.filter(_.getContentLength > 0).orNull)
      response
    } finally response.close()
  }

  private def read(in: java.io.InputStream, request: Request): Array[Byte] = {
    val out = new ByteArrayOutputStream
    val buffer = new Array[Byte](8192)
    var n = 0
    while (n >= 0 && out.size <= request.maxBytes) {
      n = in.read(buffer)
      if (n > 0) out.write(buffer, 0, n)
    }
    if (out.size <= request.maxBytes) out.toByteArray
    else if (request.truncate) java.util.Arrays.copyOf(out.toByteArray, request.maxBytes)
    else throw new BodyTooLargeException(request.maxBytes)
  }
}

object HttpClient {
  case class CertErrorCallback(callback: () => Unit)

  /** The callback run when a server certificate fails validation. */
  def onCertError(callback: () => Unit): CertErrorCallback = CertErrorCallback(callback)

  def apply(config: HttpConfig, proxy: Option[ProxyConfig], certError: CertErrorCallback): HttpClient = {
    val builder = HttpClients.custom()
    proxy.foreach(p => builder.setProxy(new HttpHost(p.host, p.port)))
    if (config.trustAllCert) {
      val ssl = SSLContextBuilder.create().loadTrustMaterial(TrustAllStrategy.INSTANCE).build()
      builder.setSSLSocketFactory(new SSLConnectionSocketFactory(ssl, NoopHostnameVerifier.INSTANCE))
    }
    new HttpClient(builder.build(), certError)
  }
}

object Http {
  /** A lazy Future that performs the request on the thread that runs it; every exception comes back on the left. */
  def apply(client: HttpClient)(request: Request): Future[Throwable \/ HttpResponse] =
    Future.delay(\/.fromTryCatchNonFatal(client.execute(request)))
}
