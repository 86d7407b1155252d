package app.galratec

import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import kotlin.concurrent.thread
import org.json.JSONArray

/**
 * A small web page on this device's LAN address, where another device on the same network pastes
 * a connection or share code. [onCode] adds it and returns null, or the problem, which the page
 * then shows to the sender.
 */
class CodeReceiver(private val onCode: (String) -> String?) {
    @Volatile private var socket: ServerSocket? = null

    /** Starts listening; returns the address to show, or null without a local network. */
    fun start(): String? {
        val address = JSONArray(Sharing.localNetworks()).optJSONObject(0)?.optString("address") ?: return null
        val server = runCatching { ServerSocket(0) }.getOrNull() ?: return null
        socket = server
        thread(isDaemon = true, name = "code-receiver") {
            while (!server.isClosed) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                runCatching { client.use { answer(it) } }
            }
        }
        return "http://$address:${server.localPort}"
    }

    fun stop() {
        runCatching { socket?.close() }
        socket = null
    }

    private fun answer(client: Socket) {
        client.soTimeout = 5_000
        val reader = client.getInputStream().bufferedReader(Charsets.ISO_8859_1)
        val head = generateSequence { reader.readLine() }.takeWhile { it.isNotEmpty() }.toList()
        val length = head.firstOrNull { it.startsWith("content-length:", true) }
            ?.substringAfter(':')?.trim()?.toIntOrNull() ?: 0
        // A form post carries the code; anything else just gets the form.
        val post = head.firstOrNull()?.startsWith("POST ") == true
        val problem = if (post) onCode(formCode(reader, length)) else null
        val message = if (post) problem ?: "Added. It is on the other device's server list now." else null
        val page = "<!doctype html><html><head><meta name=viewport content=\"width=device-width\"><title>Galratec</title></head>" +
            "<body><h1>Add a server to Galratec</h1>" +
            (message?.let { "<p>" + it.replace("&", "&amp;").replace("<", "&lt;") + "</p>" } ?: "") +
            "<form method=post><textarea name=code rows=4 cols=40 placeholder=\"galratec1:…\"></textarea><br>" +
            "<button>Add</button></form></body></html>"
        val bytes = page.toByteArray()
        client.getOutputStream().apply {
            write(("HTTP/1.1 ${if (problem == null) "200 OK" else "400 Bad Request"}\r\nContent-Type: text/html; charset=utf-8\r\n" +
                "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray())
            write(bytes)
            flush()
        }
    }

    /** The `code` field of a form body of [length] characters. */
    private fun formCode(reader: java.io.BufferedReader, length: Int): String {
        val body = CharArray(length)
        var read = 0
        while (read < length) {
            val n = reader.read(body, read, length - read)
            if (n < 0) break
            read += n
        }
        return String(body, 0, read).split('&').map { it.split('=', limit = 2) }
            .firstOrNull { it[0] == "code" }?.getOrNull(1)?.let { URLDecoder.decode(it, "UTF-8") }.orEmpty()
    }
}
