/*
 * Runs the blocking VPN as a foreground service. START builds a tunnel that routes only the tunnel
 * DNS addresses, so only DNS queries enter it. A reader thread per tunnel passes copies of its
 * packets to a four-thread pool. Each worker unwraps the IP and UDP headers, forwards the query,
 * writes the wrapped answer back under a lock on the shared stream, then logs any block.
 * changeState and showPanel keep the stored state, the other components and the notification in
 * step.
 */
package jp.gartenia.android.ad_blocker

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.widget.Toast
import org.xbill.DNS.AAAARecord
import org.xbill.DNS.ARecord
import org.xbill.DNS.Message
import org.xbill.DNS.Section
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.Executors

/**
 * The blocking VPN. Its tunnel carries DNS only: each query read from the tunnel goes to
 * best_server (best_server2..4 when one fails) on port 53 through a protected socket, and the
 * answer is written back as the reply packet. An answer whose addresses are all 0.0.0.0 or :: is
 * a blocked ad. Commands arrive as the ordinal of Command in the int extra "COMMAND".
 */
class AdStopService : VpnService() {

    private var preferences: SharedPreferences? = null
    /**
     * Non-null exactly while a tunnel is up; the screen receiver tests it so that a screen-on does
     * not build a second tunnel.
     */
    private var tunnel: ParcelFileDescriptor? = null
    private var tunnelThread: Thread? = null
    private val executor = Executors.newFixedThreadPool(4)

    /**
     * With sleep_to_off on, the tunnel is closed while the screen is off and set up again when it
     * comes on, if vpn_enabled is still true.
     */
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Screen-off closes the tunnel but leaves vpn_enabled true, which is what lets the
            // screen-on branch reopen it later.
            if (intent?.action == Intent.ACTION_SCREEN_OFF && preferences!!.getBoolean("sleep_to_off", true)) {
                closeTunnel()
            } else if (intent?.action == Intent.ACTION_SCREEN_ON && tunnel == null && preferences!!.getBoolean("vpn_enabled", false)) {
                openTunnel()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        preferences = getSharedPreferences("app", MODE_PRIVATE)
        val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_SCREEN_ON)
        registerReceiver(screenReceiver, filter)
    }

    override fun onDestroy() {
        unregisterReceiver(screenReceiver)
        closeTunnel()
        executor.shutdownNow()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Started with startForegroundService, so startForeground comes first.
        startForeground(Common.NOTIFI_REFRESH_ID, Common.get_notifi_refresh(applicationContext).build())
        // The extra is Command's ordinal, e.g. 1 selects STOP; a null intent or a missing extra
        // falls back to NOTIFI, which only redraws the panel.
        when (Command.values()[intent?.getIntExtra("COMMAND", Command.NOTIFI.ordinal) ?: Command.NOTIFI.ordinal]) {
            Command.START -> {
                // A START while running sets the tunnel up again, so changed settings apply.
                closeTunnel()
                // Without the VPN consent or a tunnel, blocking stays off: the main screen asks for
                // the consent when it resumes, and sends START right after asking.
                val opened = try {
                    // opened is true when the tunnel is up, false when consent is missing or
                    // establish gave nothing, and null only when something threw.
                    prepare(this) == null && openTunnel()
                } catch (e: Exception) {
                    null
                }
                if (opened != null) {
                    changeState(opened)
                } else {
                    // Opening the tunnel threw: AdsStopActivity sees exception_check, asks for the
                    // permission again and sends START.
                    preferences!!.edit().putBoolean("exception_check", true).apply()
                    startActivity(Intent(this, AdsStopActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    showPanel()
                }
            }
            Command.STOP -> {
                closeTunnel()
                changeState(false)
            }
            Command.NOTIFI -> showPanel()
        }
        return START_NOT_STICKY
    }

    private fun openTunnel(): Boolean {
        val prefs = preferences!!
        // Only the tunnel DNS addresses are routed and set as DNS servers, so the system's DNS
        // queries enter the tunnel while other traffic keeps its normal path.
        val builder = Builder()
            .setSession(getString(R.string.app))
            .addAddress(InetAddress.getByName(TUNNEL_ADDRESS), 32)
            .addDnsServer(InetAddress.getByName(TUNNEL_DNS))
            .addRoute(InetAddress.getByName(TUNNEL_DNS), 32)
        if (!prefs.getBoolean("ipv4_only", false)) {
            builder.addAddress(InetAddress.getByName(TUNNEL_ADDRESS6), 128)
                .addDnsServer(InetAddress.getByName(TUNNEL_DNS6))
                .addRoute(InetAddress.getByName(TUNNEL_DNS6), 128)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Blocking mode makes readTunnel's read wait for a packet; otherwise its 10 ms sleep
            // paces reads that bring nothing.
            builder.setBlocking(true)
        }
        // With limit_browser on, only the browsers (the http VIEW handlers) go through the tunnel.
        if (prefs.getBoolean("limit_browser", true)) {
            // toSet keeps one entry per package. Once one app is allowed, every other app bypasses
            // the tunnel; if no browser is found, none is allowed and all apps use it.
            val browsers = packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse("http://")), PackageManager.MATCH_ALL)
            for (packageName in browsers.map { it.activityInfo.packageName }.toSet()) {
                try {
                    builder.addAllowedApplication(packageName)
                } catch (e: PackageManager.NameNotFoundException) {
                    e.stackTrace
                }
            }
        }
        val established = builder.establish() ?: return false
        tunnel = established
        tunnelThread = Thread { readTunnel(established) }.apply { start() }
        return true
    }

    private fun closeTunnel() {
        try {
            tunnel?.close()
        } catch (e: IOException) {
            e.stackTrace
        }
        // Both fields are cleared even when there was no tunnel, so START and the screen receiver
        // can call this unconditionally.
        tunnel = null
        tunnelThread?.interrupt()
        tunnelThread = null
    }

    private fun readTunnel(established: ParcelFileDescriptor) {
        val input = FileInputStream(established.fileDescriptor)
        val output = FileOutputStream(established.fileDescriptor)
        val packet = ByteArray(32767)
        try {
            while (!Thread.currentThread().isInterrupted) {
                val length = input.read(packet)
                if (length > 0) {
                    // The next read overwrites the buffer, so each query is copied out at its
                    // exact length before a worker gets it.
                    val query = packet.copyOf(length)
                    executor.execute { answer(query, output) }
                } else {
                    Thread.sleep(10)
                }
            }
        } catch (e: Exception) {
            // The tunnel was closed.
            e.stackTrace
        }
    }

    /**
     * Answers one IPv4 or IPv6 UDP packet from the tunnel; anything else is dropped.
     */
    private fun answer(query: ByteArray, output: FileOutputStream) {
        try {
            // The IP version is the high nibble of the first byte: 0x45 gives 4 and 0x60 gives 6;
            // anything but 4 is read as IPv6.
            val ipv4 = query[0].toInt() shr 4 == 4
            // An IPv4 header is its low nibble times 4 bytes, e.g. 0x45 gives 20; IPv6 is taken as
            // the fixed 40 bytes with no extension headers.
            val ipHeader = if (ipv4) (query[0].toInt() and 0x0F) * 4 else 40
            val protocol = if (ipv4) query[9] else query[6]
            // Other protocols, and packets too short for the 8-byte UDP header, get no reply.
            if (protocol.toInt() != 17 || query.size < ipHeader + 8) return
            val dnsReply = forward(query.copyOfRange(ipHeader + 8, query.size)) ?: return
            val reply = replyPacket(query, ipv4, ipHeader, dnsReply)
            // All workers share this stream; the lock keeps two reply packets from interleaving in
            // the tunnel.
            synchronized(output) {
                output.write(reply)
            }
            logIfBlocked(dnsReply)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun forward(dnsQuery: ByteArray): ByteArray? {
        // Servers are tried in this order. An empty key is skipped and a timeout or I/O error
        // moves on to the next, so the first answer wins and null means none answered.
        for (key in listOf("best_server", "best_server2", "best_server3", "best_server4")) {
            val server = preferences!!.getString(key, "") ?: ""
            if (server.isEmpty()) continue
            try {
                DatagramSocket().use { socket ->
                    protect(socket)
                    // Each server gets 2000 ms, so four silent servers hold a worker for about 8
                    // s.
                    socket.soTimeout = 2000
                    socket.send(DatagramPacket(dnsQuery, dnsQuery.size, InetAddress.getByName(server), 53))
                    val buffer = ByteArray(4096)
                    val response = DatagramPacket(buffer, buffer.size)
                    socket.receive(response)
                    return buffer.copyOf(response.length)
                }
            } catch (e: IOException) {
                e.stackTrace
            }
        }
        return null
    }

    /**
     * The reply goes from the query's destination back to its source, with the ports swapped.
     */
    private fun replyPacket(query: ByteArray, ipv4: Boolean, ipHeader: Int, dnsReply: ByteArray): ByteArray {
        // The UDP length counts its 8-byte header plus the answer, e.g. a 100-byte answer gives
        // 108.
        val udpLength = 8 + dnsReply.size
        val header = if (ipv4) 20 else 40
        val reply = ByteArray(header + udpLength)
        if (ipv4) {
            reply[0] = 0x45
            putShort(reply, 2, reply.size)
            reply[8] = 64
            reply[9] = 17
            // The query's destination (bytes 16 to 19) becomes the source, and its source (bytes
            // 12 to 15) becomes the destination.
            System.arraycopy(query, 16, reply, 12, 4)
            System.arraycopy(query, 12, reply, 16, 4)
            putShort(reply, 10, checksum(reply, 0, 20, 0))
        } else {
            reply[0] = 0x60
            putShort(reply, 4, udpLength)
            reply[6] = 17
            reply[7] = 64
            // The source address sits at 8 and the destination at 24, 16 bytes each; copying them
            // crosswise swaps them.
            System.arraycopy(query, 24, reply, 8, 16)
            System.arraycopy(query, 8, reply, 24, 16)
        }
        // The query's destination port becomes the reply's source port, and its source port
        // becomes the destination.
        System.arraycopy(query, ipHeader + 2, reply, header, 2)
        System.arraycopy(query, ipHeader, reply, header + 2, 2)
        putShort(reply, header + 4, udpLength)
        System.arraycopy(dnsReply, 0, reply, header + 8, dnsReply.size)
        if (!ipv4) {
            // IPv6 requires the UDP checksum: the addresses, the UDP length and protocol 17 form
            // the pseudo-header, and the addresses lie right before the UDP header.
            val sum = checksum(reply, 8, reply.size, udpLength + 17)
            // The UDP checksum field is still zero while it is summed; a result of 0 is sent as
            // 0xFFFF, since 0 in that field means no checksum.
            putShort(reply, header + 6, if (sum == 0) 0xFFFF else sum)
        }
        return reply
    }

    /**
     * Writes the low 16 bits of value big-endian, e.g. 0x1234 gives 0x12 then 0x34; any higher
     * bits are dropped.
     */
    private fun putShort(buffer: ByteArray, offset: Int, value: Int) {
        buffer[offset] = (value shr 8).toByte()
        buffer[offset + 1] = value.toByte()
    }

    /**
     * Internet checksum: adds big-endian 16-bit words to start, folds each carry into the low 16
     * bits and returns the complement. An odd last byte is padded with zero. E.g. 0xFFFF plus
     * 0x0001 folds to 0x0001 and gives 0xFFFE.
     */
    private fun checksum(buffer: ByteArray, from: Int, to: Int, start: Int): Int {
        var sum = start
        var i = from
        while (i < to) {
            sum += ((buffer[i].toInt() and 0xFF) shl 8) + (if (i + 1 < to) buffer[i + 1].toInt() and 0xFF else 0)
            sum = (sum and 0xFFFF) + (sum shr 16)
            i += 2
        }
        return sum.inv() and 0xFFFF
    }

    private fun logIfBlocked(dnsReply: ByteArray) {
        val message = Message(dnsReply)
        val addresses = message.getSection(Section.ANSWER).mapNotNull {
            when (it) {
                is ARecord -> it.address
                is AAAARecord -> it.address
                else -> null
            }
        }
        // A reply with no address, or with any real address, is not counted; only answers made
        // entirely of unspecified addresses are.
        if (addresses.isEmpty() || !addresses.all { it.isAnyLocalAddress }) return
        val prefs = preferences!!
        if (prefs.getBoolean("log_save", true)) {
            // toString(true) drops the name's final dot, and the header id is the DNS query id
            // stored with the row.
            MyDatabaseHelperNew.addBlockLog(this, message.question.name.toString(true), message.header.id)
        }
        if (prefs.getBoolean("overlay_blocked", false)) {
            startForegroundService(Intent(this, OverlayBlockedService::class.java).putExtra("update_count", true))
        }
    }

    /**
     * Stores vpn_enabled and brings the tile, the floating button, the overlay, the main screen,
     * the message and the notification panel in line with it.
     */
    private fun changeState(enabled: Boolean) {
        val prefs = preferences!!
        // apply updates the in-memory value at once, so showPanel below already reads the new
        // state.
        prefs.edit().putBoolean("vpn_enabled", enabled).apply()
        sendBroadcast(Intent("ACTION_UPDATE_TILE"))
        if (prefs.getBoolean("floating", false)) {
            startForegroundService(Intent(this, FloatingService::class.java).putExtra("update_img", true))
        }
        if (prefs.getBoolean("overlay_blocked", false)) {
            startForegroundService(Intent(this, OverlayBlockedService::class.java).putExtra("update_count", true))
        }
        if (enabled) {
            AdsStopActivity.fab_color_change_on()
        } else {
            AdsStopActivity.fab_color_change_off()
        }
        if (prefs.getBoolean("message", false)) {
            Toast.makeText(this, if (enabled) R.string.adb14 else R.string.adb105, Toast.LENGTH_SHORT).show()
        }
        showPanel()
    }

    /**
     * notifi_pattern 1: the panel with its on/off action, whether blocking is on or off; 3: the
     * same only while blocking is on; 4: only the foreground notice. With blocking off and no panel
     * to show, the service stops.
     */
    private fun showPanel() {
        val enabled = preferences!!.getBoolean("vpn_enabled", false)
        val pattern = preferences!!.getInt("notifi_pattern", 1)
        // E.g. pattern 3 with blocking off goes to the else branch and stops the service, while
        // pattern 4 with blocking on keeps the plain notice from onStartCommand.
        if (pattern == 1 || (pattern == 3 && enabled)) {
            val action = Intent(this, if (enabled) StopService::class.java else StartService::class.java)
            val panel = Common.get_notifi_refresh(applicationContext)
                .setContentTitle(getString(R.string.app))
                .setContentText(getString(if (enabled) R.string.adb14 else R.string.adb105))
                .setContentIntent(PendingIntent.getActivity(this, 0, Intent(this, AdsStopActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .addAction(0, getString(if (enabled) R.string.te0014 else R.string.te0013), PendingIntent.getForegroundService(this, 0, action, PendingIntent.FLAG_IMMUTABLE))
                .build()
            startForeground(Common.NOTIFI_REFRESH_ID, panel)
        } else if (!enabled) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    companion object {
        private const val TUNNEL_ADDRESS = "10.111.222.1"
        private const val TUNNEL_DNS = "10.111.222.2"
        private const val TUNNEL_ADDRESS6 = "fd00:1:fd00:1:fd00:1:fd00:1"
        private const val TUNNEL_DNS6 = "fd00:1:fd00:1:fd00:1:fd00:2"
    }
}
