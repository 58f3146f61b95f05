package obsavia.service

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

data class ServiceReply(val status: Int, val body: String)

/** Plain GET requests to the app's own web service (the update check). */
object ServiceHttp {
    /**
     * Fetches [uri] with [headers]. [connectTimeout] is in seconds; the whole exchange may take
     * four times that, so a server that accepts and then stalls cannot hold the caller forever.
     * Redirects are followed, but never from https to http.
     */
    fun request(uri: URI, headers: Map<String, String>, connectTimeout: Long): ServiceReply {
        val client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(connectTimeout))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build()
        val request = HttpRequest.newBuilder(uri).GET().timeout(Duration.ofSeconds(connectTimeout * 4))
        headers.forEach { (name, value) -> request.header(name, value) }
        val response = client.send(request.build(), HttpResponse.BodyHandlers.ofString())
        return ServiceReply(response.statusCode(), response.body())
    }
}
