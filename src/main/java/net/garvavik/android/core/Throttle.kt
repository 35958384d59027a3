package net.garvavik.android.core

import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Userspace bandwidth-cap proxy: a local TCP forwarder that rate-limits traffic in
 * both directions between an accepted local client and a local target port.
 *
 * Rate-limiting via two SEPARATE token buckets (up + down). The cap is a SHARED
 * AGGREGATE: all connections draw from the SAME per-direction bucket, so N
 * connections CANNOT each get the full cap. The shared rate is mutable at runtime
 * without rebuilding the chain.
 */
class Throttle {

    // Shared aggregate buckets; each starts at 1 B/s and is raised by start()/setRate().
    private val up = TokenBucket(1)
    private val down = TokenBucket(1)

    private var server: ServerSocket? = null
    private var acceptJob: Job? = null

    // Every socket currently open through the proxy, so stop() can close them all.
    internal val sockets = CopyOnWriteArraySet<Socket>()

    // Bounded dispatcher for the blocking accept and relay loops; the scope is
    // cancelled in stop().
    internal val io = Dispatchers.IO.limitedParallelism(256)
    private val scope = CoroutineScope(SupervisorJob() + io)

    /**
     * Start the accept loop on 127.0.0.1:listenPort (bound synchronously so a bind
     * failure surfaces to the caller); each accepted client -> dial 127.0.0.1:
     * targetPort and relay up+down through the token buckets.
     */
    @Throws(IOException::class)
    fun start(rateBytesPerSec: Long, listenPort: Int, targetPort: Int) {
        up.setRate(rateBytesPerSec)
        down.setRate(rateBytesPerSec)

        val ss = ServerSocket()
        ss.reuseAddress = true
        // Binding here, before any coroutine starts, makes a busy or invalid port throw
        // IOException out of start().
        ss.bind(InetSocketAddress("127.0.0.1", listenPort))
        server = ss

        // accept() blocks and ignores cancellation, so this loop ends when stop() closes the
        // listener and accept() throws.
        acceptJob = scope.launch(io) {
            while (isActive) {
                val client: Socket = try {
                    ss.accept()
                } catch (_: Exception) {
                    // The listener was closed or failed: end the accept loop.
                    break
                }

                // The client is tracked before its session starts, so stop() can close it even
                // while the target dial is still pending.
                sockets.add(client)

                launch(io) {
                    handle(client, targetPort)
                }
            }
        }
    }

    /**
     * Mutate the SHARED aggregate rate used by BOTH directions.
     */
    @Suppress("unused")
    fun setRate(rateBytesPerSec: Long) {
        up.setRate(rateBytesPerSec)
        down.setRate(rateBytesPerSec)
    }

    /**
     * Per-session body: dial the target with an 8 s connect timeout, register it in
     * the active set, run paired up/down pumps, and on any exit close both sockets
     * and remove them from the set.
     */
    private suspend fun handle(client: Socket, targetPort: Int) {
        val remote = Socket()
        try {
            // Waits at most CONNECT_TIMEOUT_MS (8000 ms) for the target; a timeout or refusal
            // throws, and the finally block closes the client.
            remote.connect(InetSocketAddress("127.0.0.1", targetPort), CONNECT_TIMEOUT_MS)

            sockets.add(remote)

            runCatching {
                client.tcpNoDelay = true
            }
            runCatching {
                remote.tcpNoDelay = true
            }

            // The pumps run in the shared scope, so scope.cancel() in stop() reaches them too.
            val pUp = scope.launch(io) {
                pump(client, remote, up)
            }
            val pDown = scope.launch(io) {
                pump(remote, client, down)
            }
            // Each pump closes both sockets when it exits, so the other pump's blocking read fails
            // and both joins return.
            pUp.join()
            pDown.join()
        } catch (_: Exception) {
            // Connect or relay failure ends the session.
        } finally {
            client.closeQuietly()
            remote.closeQuietly()
            sockets.remove(client)
            sockets.remove(remote)
        }
    }

    /**
     * Read source, pace through `bucket.take`, forward to destination; EOF /
     * exceptions end the pump and close both sockets.
     */
    private suspend fun pump(source: Socket, destination: Socket, bucket: TokenBucket) {
        try {
            val buffer = ByteArray(16 * 1024)
            val src = source.getInputStream()
            val dst = destination.getOutputStream()
            while (true) {
                val read = src.read(buffer)
                if (read < 0) {
                    // stream ended
                    break
                }

                // The wait happens before the write, so at most `read` bytes (up to 16384 per
                // chunk) pass after this pump's take.
                bucket.take(read)
                dst.write(buffer, 0, read)
                // Flushing per chunk sends the paced bytes now instead of letting them pile up in
                // a buffer.
                dst.flush()
            }
        } catch (_: Exception) {
            // A closed or failed socket ends the pump.
        } finally {
            source.closeQuietly()
            destination.closeQuietly()
        }
    }

    /**
     * Cancel the accept loop, close the listener, close every tracked socket and
     * cancel the scope.
     */
    fun stop() {
        acceptJob?.cancel()
        val s = server
        runCatching { s?.close() }
        server = null
        // close() only pre-closes a listener that accept() is blocked on: the port is free again
        // (e.g. for the next start on it) once that accept has returned.
        runBlocking { acceptJob?.join() }

        // CopyOnWriteArraySet iterates over a snapshot, so a session removing its sockets during
        // this loop is harmless.
        for (sock in sockets) sock.closeQuietly()
        sockets.clear()

        // Cancelling does not interrupt blocking socket I/O; the closes above are what unblock the
        // pumps.
        runCatching { scope.cancel() }  // cancels the pump coroutines
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 8000
    }
}
