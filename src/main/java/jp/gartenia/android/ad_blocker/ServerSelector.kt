/*
 * Picks DNS servers by timing how fast each one in a fixed list answers one A query. The list is
 * filled at construction from native functions. pingServer times a query against one server, and
 * selectBestServers pings all of them concurrently, keeps those within maxTimeDiff of the fastest,
 * caps the count at maxServers and shuffles the result. The native library behind the external
 * functions must be loaded before an instance is created, since init calls them.
 */
package jp.gartenia.android.ad_blocker

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.xbill.DNS.DClass
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Record
import org.xbill.DNS.Resolver
import org.xbill.DNS.SimpleResolver
import org.xbill.DNS.Type
import kotlin.random.Random

class ServerSelector {

    /**
     * Holds 18 entries in init order; because it is never empty, first() in selectBestServers
     * always has an element.
     */
    private val serverNames = ArrayList<String>()
    private val maxServers = 4
    private val maxTimeDiff = 150L // 最速サーバーとの許容時間差（ms）

    init {
        // サーバーリストを追加
        serverNames.add(server001())
        serverNames.add(server002())
        serverNames.add(server003())
        serverNames.add(server004())
        serverNames.add(server005())
        serverNames.add(server006())
        serverNames.add(server007())
        serverNames.add(server008())
        serverNames.add(server009())
        serverNames.add(server0010())
        serverNames.add(server0011())
        serverNames.add(server0012())
        serverNames.add(server0021())
        serverNames.add(server0022())
        serverNames.add(server0023())
        serverNames.add(server0024())
        serverNames.add(server0025())
        serverNames.add(server0026())
    }

    // サーバーの応答時間を計測
    suspend fun pingServer(server: String): Long {
        return withContext(Dispatchers.IO) {
            try {
                val startTime = System.currentTimeMillis()

                // Simple DNSクエリでタイムアウトを1秒に設定
                val resolver: Resolver = SimpleResolver(server)
                // The Int overload of dnsjava's setTimeout takes seconds.
                resolver.setTimeout(1)  // タイムアウトを1秒に設定

                // The reply's content is ignored; any answer that arrives, even an error response,
                // counts as a measured time, and only an exception yields Long.MAX_VALUE.
                val query = Message.newQuery(Record.newRecord(Name.fromString("www.example.com."), Type.A, DClass.IN))
                resolver.send(query) // DNSリクエストを送信

                // Wall-clock time, so it also includes creating the resolver.
                val timeTaken = System.currentTimeMillis() - startTime
                return@withContext timeTaken
            } catch (e: Exception) {
                // タイムアウトしたサーバーの場合、評価外として大きな値を返す
                return@withContext Long.MAX_VALUE
            }
        }
    }

    // サーバーを非同期でpingし、応答時間順に並べた後、最速サーバーとの差が許容範囲内のものを最大4つ選択
    suspend fun selectBestServers(): List<String> {
        return coroutineScope {
            val serverTimes = mutableMapOf<String, Long>()

            // サーバーを並行に非同期でping
            val pingJobs = serverNames.map { server ->
                async(Dispatchers.IO) {
                    val pingTime = pingServer(server)
                    // The async blocks run on several IO threads and mutableMapOf is not
                    // thread-safe, so each write is guarded by the map's lock.
                    synchronized(serverTimes) {
                        serverTimes[server] = pingTime
                    }
                }
            }

            // すべてのpingジョブの完了を待つ
            pingJobs.forEach { it.join() }

            // 応答時間が短い順に並べ替え
            val sortedServers = serverTimes.toList().sortedBy { it.second }

            // 最速サーバーの応答時間を取得
            val serv0time = sortedServers.first().second

            // 最速サーバーとの差が許容範囲内のサーバーを上位から選択
            val selectedServers = sortedServers.takeWhile {
                // Because the list is sorted, takeWhile stops at the first server that is too
                // slow. For example, times 40, 90, 180 and 300 ms give diffs 0, 50, 140 and 260,
                // so three servers are kept and take(4) changes nothing.
                val timeDiff = it.second - serv0time
                timeDiff <= maxTimeDiff
            }.take(maxServers).map { it.first }

            // 最終的なサーバーリストをシャッフルして返す
            selectedServers.shuffled(Random.Default)
        }
    }
    /**
     * These are JNI methods implemented in native code; each returns one server name string that
     * pingServer hands to SimpleResolver.
     */
    external fun server001(): String
    external fun server002(): String
    external fun server003(): String
    external fun server004(): String
    external fun server005(): String
    external fun server006(): String
    external fun server007(): String
    external fun server008(): String
    external fun server009(): String
    external fun server0010(): String
    external fun server0011(): String
    external fun server0012(): String
    external fun server0021(): String
    external fun server0022(): String
    external fun server0023(): String
    external fun server0024(): String
    external fun server0025(): String
    external fun server0026(): String
}
