/*
 * Stands in for every outside server the app calls, inside the test JVM (the tests and the README's
 * start launcher): one HTTP server on port 80 and one HTTPS server on port 443 of a loopback
 * address, under the certificate the build makes (build/StandInCert.java), hand each request to the
 * stand-in of its Host header; a host without a stand-in gets 404. The JVM resolves every outside
 * host name (stubs/servers/data/hosts) to that address through the file that jdk.net.hosts.file
 * names, which start() writes: 127.0.0.1, or the next free 127.0.0.N while another JVM on this
 * machine holds the ports there.
 */
package com.example.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StandInServers {
    /** The stand-ins' data files: -Dneli.standins (set by the build) or stubs/servers from the base dir. */
    val dataDir = File(System.getProperty("neli.standins", "stubs/servers"), "data")

    /** Each host name's stand-in. */
    private val byHost: Map<String, HttpHandler> by lazy {
        val hongniu = listOf("www.hongniuzy2.com", "www.hongniuzy3.com", "hongniuzy2.com", "hongniuzy3.com", "cj.hongniuzy1.com", "hongniuzy1.com")
        hongniu.associateWith { HongniuStandIn } + mapOf(
            "api.themoviedb.org" to TmdbStandIn,
            "image.tmdb.org" to TmdbImagesStandIn,
            "app-backend.example" to WebBackendStandIn,
            "media.example" to WebBackendStandIn,
            "www.media.example" to WebBackendStandIn,
            "backup-api.example" to WebBackendStandIn,
            "api.streamzone.fun" to StreamZoneStandIn,
            "cdn-edge.example" to StreamHostStandIn,
            "supabase.example" to SupabaseStandIn,
            "harakapay.example" to HarakaPayStandIn,
            "identitytoolkit.googleapis.com" to IdentityToolkitStandIn,
            "sample-project-rtdb.example" to RealtimeDatabaseStandIn,
            "firestore.googleapis.com" to FirestoreStandIn,
            "translate.googleapis.com" to TranslationStandIn,
            "api.mymemory.translated.net" to TranslationStandIn,
            "ai-center.example" to AiCenterStandIn,
            "wttr.in" to WeatherStandIn,
            "cast-receiver.example" to CastReceiverStandIn,
            "tv-backend.example" to YouTubeProxyStandIn,
        )
    }

    private var address: InetAddress? = null

    /** Starts the servers once per JVM and points the host names at them; returns their address. */
    @JvmStatic
    @Synchronized
    fun start(): String {
        address?.let { return it.hostAddress }
        val dispatcher = HttpHandler { exchange -> dispatch(exchange) }
        val pool = Executors.newCachedThreadPool { task -> Thread(task, "stand-in").apply { isDaemon = true } }
        for (last in 1..60) {
            val candidate = InetAddress.getByAddress(byteArrayOf(127, 0, 0, last.toByte()))
            val http = try { HttpServer.create(InetSocketAddress(candidate, 80), 64) } catch (e: BindException) { continue }
            val https = try { HttpsServer.create(InetSocketAddress(candidate, 443), 64) } catch (e: BindException) { http.stop(0); continue }
            https.httpsConfigurator = HttpsConfigurator(serverTls())
            for (server in listOf(http, https)) {
                server.createContext("/", dispatcher)
                server.executor = pool
                server.start()
            }
            writeHostsFile(candidate)
            address = candidate
            return candidate.hostAddress
        }
        throw BindException("no free loopback address for the stand-ins on ports 80 and 443")
    }

    private fun dispatch(exchange: HttpExchange) {
        try {
            val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
            val standIn = byHost[host]
            if (standIn == null) exchange.respond(404, "no stand-in for $host") else standIn.handle(exchange)
        } catch (t: Throwable) {
            runCatching { exchange.respond(500, t.toString()) }
        } finally {
            exchange.close()
        }
    }

    /** The key pair made by the build, next to the trust store the JVM was given. */
    private fun serverTls(): SSLContext {
        val password = "standins".toCharArray()
        val dir = File(System.getProperty("javax.net.ssl.trustStore", "target/stand-ins/truststore.p12")).absoluteFile.parentFile
        val keys = KeyStore.getInstance("PKCS12")
        File(dir, "keystore.p12").inputStream().use { keys.load(it, password) }
        // The JDK's own TLS: Robolectric puts Conscrypt first among the providers.
        val managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE")
        managers.init(keys, password)
        return SSLContext.getInstance("TLS", "SunJSSE").apply { init(managers.keyManagers, null, null) }
    }

    private fun writeHostsFile(address: InetAddress) {
        val file = File(System.getProperty("jdk.net.hosts.file") ?: return)
        val names = File(dataDir, "hosts").readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        file.parentFile?.mkdirs()
        file.writeText("127.0.0.1 localhost\n" + names.joinToString("") { "${address.hostAddress} $it\n" })
    }
}
