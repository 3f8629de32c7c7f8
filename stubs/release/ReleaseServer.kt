// A stand-in for the Victor firmware release server, for tests and manual runs. It serves one
// release (latest.json and its firmware file) over HTTPS on 127.0.0.1 with a self-signed
// certificate that the JDK's keytool generates at start. JDK only; nothing here is a real server.
package com.rennemex.victor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.Certificate
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

/**
 * Serves [firmware] as release [version] for [target]:
 * - GET /victor/<target>/latest.json -> {"version", "sizeBytes", "url"}
 * - GET /victor/<target>/firmware-<version>.bin -> the firmware bytes
 * Anything else is 404. [port] 0 picks a free port; [port] and [baseUrl] give the actual one.
 */
class ReleaseServer(
    val target: String,
    val version: String,
    val firmware: ByteArray,
    port: Int = 0,
) : AutoCloseable {
    /** Answers every request with this status and an empty body, e.g. 503. */
    @Volatile var statusOverride: Int? = null

    /** Answers the firmware file request with a 302 to the same path on plain http. */
    @Volatile var redirectToHttp: Boolean = false

    /** Appends this many bytes to the firmware file, so it exceeds the size latest.json announced. */
    @Volatile var extraBytes: Int = 0

    private val served = mutableListOf<String>()

    /** Paths requested so far, in order (without the query). */
    val requests: List<String> get() = synchronized(served) { served.toList() }

    private val password = "release-stand-in".toCharArray()
    private val keyStore = generateKeyStore()
    private val certificate: Certificate = keyStore.getCertificate(ALIAS)
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val port: Int get() = server.address.port
    val baseUrl: String get() = "https://127.0.0.1:$port"
    val latestPath: String get() = "/victor/$target/latest.json"
    val firmwarePath: String get() = "/victor/$target/firmware-$version.bin"

    init {
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        val context = SSLContext.getInstance("TLS")
        context.init(keys.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(context)
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    /** A client socket factory that trusts exactly this server's certificate. */
    fun clientSocketFactory(): SSLSocketFactory {
        val trusted = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setCertificateEntry(ALIAS, certificate)
        }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trust.init(trusted)
        return SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        synchronized(served) { served += path }
        val status = statusOverride
        when {
            status != null -> exchange.sendResponseHeaders(status, -1)
            exchange.requestMethod != "GET" -> exchange.sendResponseHeaders(404, -1)
            path == latestPath -> {
                val json = "{\"version\": ${quote(version)}, \"sizeBytes\": ${firmware.size}, " +
                    "\"url\": ${quote(baseUrl + firmwarePath)}}"
                exchange.responseHeaders.add("Content-Type", "application/json")
                send(exchange, json.toByteArray(Charsets.UTF_8))
            }
            path == firmwarePath && redirectToHttp -> {
                exchange.responseHeaders.add("Location", "http://127.0.0.1:$port$firmwarePath")
                exchange.sendResponseHeaders(302, -1)
            }
            path == firmwarePath -> {
                exchange.responseHeaders.add("Content-Type", "application/octet-stream")
                send(exchange, firmware + ByteArray(extraBytes) { 0x5A })
            }
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    private fun send(exchange: HttpExchange, body: ByteArray) {
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    /** Runs keytool into a temporary PKCS12 keystore (deleted once loaded) for IP 127.0.0.1. */
    private fun generateKeyStore(): KeyStore {
        val dir = Files.createTempDirectory("release-server").toFile()
        try {
            val file = File(dir, "server.p12")
            val keytool = "${System.getProperty("java.home")}/bin/keytool"
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-noprompt", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "7", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", file.path,
                "-storepass", String(password), "-keypass", String(password),
            ).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            check(process.waitFor() == 0) { "keytool failed: $output" }
            return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
        } finally {
            dir.deleteRecursively()
        }
    }

    private fun quote(text: String) = "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    private companion object {
        const val ALIAS = "release"
    }
}

/** Runs the stand-in by hand: args = port (47940), version (2.5.0), target (victor-v2). */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 47940
    val version = args.getOrNull(1) ?: "2.5.0"
    val target = args.getOrNull(2) ?: "victor-v2"
    val server = ReleaseServer(target, version, ByteArray(4096) { (it % 251).toByte() }, port)
    Runtime.getRuntime().addShutdownHook(Thread { server.close() })
    println("Release server stand-in at ${server.baseUrl}")
    println("  ${server.baseUrl}${server.latestPath}")
    println("Run the app with -Dvictor.releaseServer=${server.baseUrl}")
    Thread.currentThread().join()
}
