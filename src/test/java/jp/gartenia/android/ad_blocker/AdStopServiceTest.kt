package jp.gartenia.android.ad_blocker

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowVpnService
import org.xbill.DNS.DClass
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Rcode
import org.xbill.DNS.Record
import org.xbill.DNS.Section
import org.xbill.DNS.Type
import standin.DnsServer
import standin.Tunnel
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.file.Paths

@RunWith(RobolectricTestRunner::class)
class AdStopServiceTest {
    private val app: MyApp = ApplicationProvider.getApplicationContext()
    /**
     * This is the same preferences file the service and the screens read their settings from.
     */
    private val prefs = app.getSharedPreferences("app", 0)
    private lateinit var dns: DnsServer

    @Before
    fun startDnsStandIn() {
        dns = DnsServer("127.0.0.2", 53, Paths.get("stubs/dns/blocklist.txt"), Paths.get("stubs/dns/hosts"))
        dns.start()
        // best_server points the service at the local server. limit_browser is switched on only in
        // the test of the browser-only mode.
        prefs.edit().putString("best_server", "127.0.0.2").putBoolean("isMigrated", true).putBoolean("limit_browser", false).apply()
        // A null prepare result is how VpnService.prepare reports that consent is already given,
        // so a start proceeds without a consent screen.
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun stopDnsStandIn() {
        // The server list one test sets must not carry over into the next test.
        System.clearProperty("ad_blocker.servers")
        dns.close()
    }

    @Test
    fun startAnswersQueriesThroughTheTunnelAndLogsBlockedOnes() {
        // With overlay_blocked set, a blocked query also reaches OverlayBlockedService with an
        // update_count extra, as checked further down.
        prefs.edit().putBoolean("overlay_blocked", true).apply()
        // The main screen's server selection then picks the stand-in too.
        System.setProperty("ad_blocker.servers", "127.0.0.2")
        // With overlay and notification permission granted, AdsStopActivity stays on screen
        // instead of handing over to the permission screen.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val screen = Robolectric.buildActivity(AdsStopActivity::class.java).setup().get()
        // The device side is opened before START, as in every test that exchanges packets.
        val device = Tunnel.open()
        val service = command(Command.START)
        assertTrue(prefs.getBoolean("vpn_enabled", false))
        // The main screen follows the running state: adb14 while the service is on, adb105 after
        // STOP.
        assertEquals(app.getString(R.string.adb14), screen.findViewById<TextView>(R.id.top_message_text).text)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "ACTION_UPDATE_TILE" })

        val blocked = exchange(device, ipv4Query("ads.example", Type.A))
        assertEquals(InetAddress.getByName("0.0.0.0"), (blocked.getSection(Section.ANSWER)[0] as org.xbill.DNS.ARecord).address)
        val known = exchange(device, ipv4Query("www.example.com", Type.A))
        assertEquals(InetAddress.getByName("192.0.2.10"), (known.getSection(Section.ANSWER)[0] as org.xbill.DNS.ARecord).address)
        assertEquals(Rcode.NXDOMAIN, exchange(device, ipv4Query("unknown.example", Type.A)).rcode)

        // The log row is written on another thread, so the test polls for up to 5 s until the
        // single row for ads.example appears.
        waitFor { MyDatabaseHelperNew(app).dataCount == 1 }
        Thread.sleep(200)
        assertEquals(1, MyDatabaseHelperNew(app).totalInt3)
        // The last started service that carries update_count must be OverlayBlockedService.
        assertEquals(OverlayBlockedService::class.java.name, lastStartedService("update_count")?.component?.className)

        // STOP goes to the same running instance with startId 2, just as a second start from
        // outside would.
        service.get().onStartCommand(commandIntent(Command.STOP), 0, 2)
        assertFalse(prefs.getBoolean("vpn_enabled", false))
        assertEquals(app.getString(R.string.adb105), screen.findViewById<TextView>(R.id.top_message_text).text)
    }

    @Test
    fun ipv6QueryGetsAReplyWithAValidChecksum() {
        val device = Tunnel.open()
        command(Command.START)
        device.write(ByteBuffer.wrap(ipv6Query("track.example", Type.AAAA)))
        val packet = receive(device)
        // Summing the pseudo-header and the UDP segment, checksum field included, gives 0xFFFF.
        var sum = packet.size - 40 + 17
        // sum starts from the two pseudo-header fields that are not in the packet. The first is
        // the UDP length: packet size minus the 40-byte IPv6 header. The second is next header 17.
        // Starting at byte 8 covers both 16-byte addresses and then the whole UDP segment in
        // 16-bit words. An odd last byte is padded with zero, and the carry is folded back on
        // every step.
        for (i in 8 until packet.size step 2) {
            sum += ((packet[i].toInt() and 0xFF) shl 8) + (if (i + 1 < packet.size) packet[i + 1].toInt() and 0xFF else 0)
            sum = (sum and 0xFFFF) + (sum shr 16)
        }
        assertEquals(0xFFFF, sum)
        // 48 is 40 bytes of IPv6 header plus 8 bytes of UDP header. The rest is the DNS message.
        val reply = Message(packet.copyOfRange(48, packet.size))
        assertEquals(InetAddress.getByName("::"), (reply.getSection(Section.ANSWER)[0] as org.xbill.DNS.AAAARecord).address)
    }

    @Test
    fun aFailingServerFallsBackToTheNextOne() {
        prefs.edit().putString("best_server", "127.0.0.9").putString("best_server2", "127.0.0.2").apply()
        val device = Tunnel.open()
        command(Command.START)
        assertEquals(Rcode.NOERROR, exchange(device, ipv4Query("www.example.com", Type.A)).rcode)
    }

    @Test
    fun startInTheDefaultModeLetsOnlyTheBrowsersThroughTheTunnel() {
        prefs.edit().putBoolean("limit_browser", true).apply()
        // The browser resolves an http VIEW intent, which is what makes it count as a browser. The
        // game has only a launcher entry.
        install("org.example.browser", Intent(Intent.ACTION_VIEW, Uri.parse("http://")))
        install("org.example.game", Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        val device = Tunnel.open()
        command(Command.START)
        assertEquals(Rcode.NOERROR, exchange(device, ipv4Query("www.example.com", Type.A)).rcode)
        // Only the package that handles the http intent is allowed through the tunnel.
        assertEquals(listOf("org.example.browser"), Tunnel.allowedApplications())
    }

    @Test
    fun startWithoutConsentStaysOffAndOnlyATunnelThatFailsToOpenReturnsToTheMainScreen() {
        prefs.edit().putBoolean("vpn_enabled", true).apply()
        // A non-null prepare intent means consent is missing. The refused start clears
        // vpn_enabled, leaves exception_check unset, still updates the tile and opens no screen.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        startThroughTheRelay()
        assertFalse(prefs.getBoolean("vpn_enabled", true) || prefs.getBoolean("exception_check", false))
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "ACTION_UPDATE_TILE" })
        assertNull(shadowOf(app).nextStartedActivity)

        ShadowVpnService.setPrepareResult(null)
        // Consent is now given but the interface cannot be established. Only this path sets
        // exception_check and reopens AdsStopActivity.
        Tunnel.failToEstablish()
        startThroughTheRelay()
        assertTrue(prefs.getBoolean("exception_check", false))
        assertEquals(AdsStopActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun panelFollowsTheNotificationPattern() {
        val notifications = app.getSystemService(NotificationManager::class.java)
        // With pattern 1 the panel's first action is labelled te0013 and the service keeps
        // running. With pattern 4 the panel is removed and the service stops itself.
        prefs.edit().putInt("notifi_pattern", 1).apply()
        val service = command(Command.NOTIFI)
        val panel = shadowOf(notifications).getNotification(Common.NOTIFI_REFRESH_ID)
        assertEquals(app.getString(R.string.te0013), panel.actions[0].title)
        assertFalse(shadowOf(service.get()).isStoppedBySelf)

        prefs.edit().putInt("notifi_pattern", 4).apply()
        service.get().onStartCommand(commandIntent(Command.NOTIFI), 0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertNull(shadowOf(notifications).getNotification(Common.NOTIFI_REFRESH_ID))
    }

    @Test
    fun screenOffClosesTheTunnelAndScreenOnOpensItAgain() {
        Tunnel.open()
        command(Command.START)
        // idle delivers each broadcast on the main looper. Screen off closes the current tunnel,
        // so a fresh device side is opened before SCREEN_ON. A reply arriving on it shows the
        // tunnel was set up again.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val device = Tunnel.open()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNotNull(exchange(device, ipv4Query("www.example.com", Type.A)))
    }

    /**
     * The service reads the command as the ordinal of Command from the COMMAND extra.
     */
    private fun commandIntent(command: Command) = Intent(app, AdStopService::class.java).putExtra("COMMAND", command.ordinal)

    /**
     * Each call creates a new service instance and delivers one start with startId 1.
     */
    private fun command(command: Command): ServiceController<AdStopService> =
        Robolectric.buildService(AdStopService::class.java, commandIntent(command)).create().startCommand(0, 1)

    /**
     * StartService's own start is only recorded. The intent it sent is then delivered to a new
     * AdStopService, which completes the relay.
     */
    private fun startThroughTheRelay() {
        Robolectric.buildService(StartService::class.java).create().startCommand(0, 1)
        Robolectric.buildService(AdStopService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    private fun install(packageName: String, handled: Intent) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
        })
        shadowOf(app.packageManager).addResolveInfoForIntent(handled, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { this.packageName = packageName; name = "Main" }
        })
    }

    /**
     * Reading nextStartedService removes the entry, so this drains the whole queue. It returns the
     * last intent with the extra, or null if none had it.
     */
    private fun lastStartedService(extra: String): Intent? {
        var found: Intent? = null
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return found
            if (intent.hasExtra(extra)) found = intent
        }
    }

    /**
     * Polls every 20 ms for at most 5 s (5_000_000_000 ns), then asserts, so a timeout fails the
     * test instead of hanging it.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.nanoTime() + 5_000_000_000
        while (!condition() && System.nanoTime() < end) Thread.sleep(20)
        assertTrue(condition())
    }

    /**
     * The trailing dot makes the name absolute for Name.fromString.
     */
    private fun dnsQuery(name: String, type: Int) =
        Message.newQuery(Record.newRecord(Name.fromString("$name."), type, DClass.IN)).toWire()

    private fun ipv4Query(name: String, type: Int): ByteArray {
        val dnsQuery = dnsQuery(name, type)
        // 28 bytes is an IPv4 header without options (20) plus a UDP header (8).
        val packet = ByteArray(28 + dnsQuery.size)
        // 0x45 is version 4 with a five-word header. Bytes 2–3 hold the total length, byte 8 the
        // TTL of 64 and byte 9 protocol 17 for UDP. 222 exceeds Byte's range, so it is converted,
        // and the wire byte stays the same.
        packet[0] = 0x45
        packet[2] = (packet.size shr 8).toByte(); packet[3] = packet.size.toByte()
        packet[8] = 64; packet[9] = 17
        byteArrayOf(10, 111, 222.toByte(), 1).copyInto(packet, 12)
        byteArrayOf(10, 111, 222.toByte(), 2).copyInto(packet, 16)
        return udp(packet, 20, dnsQuery)
    }

    private fun ipv6Query(name: String, type: Int): ByteArray {
        val dnsQuery = dnsQuery(name, type)
        val packet = ByteArray(48 + dnsQuery.size)
        packet[0] = 0x60
        // The IPv6 payload length counts only the UDP header and the message, not the 40-byte
        // fixed header. Next header is 17 and the hop limit is 64.
        packet[4] = ((8 + dnsQuery.size) shr 8).toByte(); packet[5] = (8 + dnsQuery.size).toByte()
        packet[6] = 17; packet[7] = 64
        InetAddress.getByName("fd00:1:fd00:1:fd00:1:fd00:1").address.copyInto(packet, 8)
        InetAddress.getByName("fd00:1:fd00:1:fd00:1:fd00:2").address.copyInto(packet, 24)
        return udp(packet, 40, dnsQuery)
    }

    private fun udp(packet: ByteArray, offset: Int, dnsQuery: ByteArray): ByteArray {
        // Source port is 40000 and destination port 53. The UDP length is 8 plus the message, and
        // the checksum field is left zero.
        packet[offset] = (40000 shr 8).toByte(); packet[offset + 1] = 40000.toByte()
        packet[offset + 3] = 53
        packet[offset + 4] = ((8 + dnsQuery.size) shr 8).toByte(); packet[offset + 5] = (8 + dnsQuery.size).toByte()
        dnsQuery.copyInto(packet, offset + 8)
        return packet
    }

    private fun receive(device: DatagramChannel): ByteArray {
        val packet = java.net.DatagramPacket(ByteArray(4096), 4096)
        // The 5 s timeout makes a missing reply fail the test instead of blocking it.
        device.socket().soTimeout = 5000
        device.socket().receive(packet)
        return packet.data.copyOf(packet.length)
    }

    private fun exchange(device: DatagramChannel, packet: ByteArray): Message {
        device.write(ByteBuffer.wrap(packet))
        val reply = receive(device)
        // The reply goes back to the query's source port.
        assertEquals(40000, ((reply[22].toInt() and 0xFF) shl 8) + (reply[23].toInt() and 0xFF))
        // Skipping 28 bytes strips the reply's IPv4 and UDP headers.
        return Message(reply.copyOfRange(28, reply.size))
    }
}
