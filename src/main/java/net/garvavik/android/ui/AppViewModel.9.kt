package net.garvavik.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import net.garvavik.android.data.ServerPublic
import net.garvavik.android.net.ApiClient
import net.garvavik.android.net.ApiException

class AppViewModel : ViewModel() {

    private var measureJob: kotlinx.coroutines.Job? = null
    private var capJob: Job? = null
    private var pingsAt = 0L
    private var pingsNet: String? = null

    companion object

    // ---- 套餐与充值 ----

    /// 取消自动续费；成功后拿一次最新 storefront 同步到 UI，拿不到则保留原值。
    fun cancelRenew() {
        // Re-entry guard: a second tap while a request is in flight is dropped rather than queued.
        if (sfBusy) return
        viewModelScope.launch {
            sfBusy = true; sfResult = null; sfError = null
            try {
                ApiClient.cancelRenewRequest()
                // A failed refresh keeps the old storefront, so the cancel is not reported as an
                // error just because the follow-up read failed.
                storefront = runCatching { ApiClient.getStorefront() }.getOrDefault(storefront)
            } catch (e: Exception) {
                sfError = (e as? ApiException)?.message ?: "network_error"
            } finally { sfBusy = false }
        }
    }

    /// 充值：创建充值订单，拿到的 payUrl 存入 pendingPayUrl；空链接视为网关错误。
    fun startTopup(amount: Double) {
        // Zero or negative amounts never reach the server; nothing is reported for them.
        if (purchaseBusy || amount <= 0) return
        viewModelScope.launch {
            purchaseBusy = true; purchaseResult = null; purchaseError = null
            try {
                val url = ApiClient.topup(amount)
                if (url.isNotBlank()) pendingPayUrl = url
                else purchaseError = "gateway_error"
            } catch (e: Exception) {
                purchaseError = (e as? ApiException)?.message ?: "network_error"
            } finally { purchaseBusy = false }
        }
    }

    // ---- 自动选择 ----

    /** 用户点“自动”（selected=-1）= 显式要求自动择优。 */
    fun isAutoSelected(): Boolean = selected == -1

    /** 仅测速，不连接。 */
    fun testAllDelays() {
        kickoffMeasure()
    }

    /**
     * 启动测速：已有在跑的则不重复启动；每轮清空旧结果重测。
     */
    fun kickoffMeasure() {
        // 已有在跑的，不重复启动
        if (measureJob?.isActive == true) return
        // VIP 节点不测
        val usable = servers.filter { it.tier != "vip" }
        if (usable.isEmpty()) return
        pinging = true
        // Results from the previous round are dropped before measuring starts, so stale delays
        // never mix with new ones.
        pings = emptyMap() // 每轮清空重测
        pingsAt = System.currentTimeMillis()
        pingsNet = currentNetworkSig()
        // 按地区分组，组间顺序打乱
        val byRegion = usable.groupBy { locationOf(it) }
        val groups: List<List<ServerPublic>> = byRegion.values.toList().shuffled()
        val sem = Semaphore(8)   // 最多 8 个并发探测
        val job = viewModelScope.launch {
            measureServers(groups, this@AppViewModel, sem)
        }
        measureJob = job
        // 5 秒后若仍是这一轮测速，就撤掉“检测中”
        capJob?.cancel()
        capJob = viewModelScope.launch {
            delay(5000)
            // Identity check against the job this round launched: if a newer round has replaced
            // measureJob, this timer must not clear the flag that round set. The previous timer is
            // cancelled first for the same reason.
            if (measureJob === job) pinging = false
        }
    }

    // 从候选池中选出经过测速验证的最佳节点；都不通时随机兜底。
    suspend fun pickBestVerified(pool: List<ServerPublic>): ServerPublic? {
        if (pool.isEmpty()) return null
        // Caps how many servers get probed per pick; with 60 candidates and 10 permits, at most
        // six waves of probes run.
        val CAP = 60
        val cand = ArrayList<ServerPublic>(CAP)
        // 按地区优先级（regionRank 0→2）逐层随机抽取候选，合计最多 CAP 台
        for (r in 0..2) {
            if (cand.size >= CAP) break
            val reg = pool.filter { regionRank(it) == r }
            // Lower ranks fill first; e.g. 45 servers at rank 0 leave room for only 15 from rank 1
            // and none from rank 2.
            cand.addAll(reg.shuffled().take(CAP - cand.size))
        }
        val best = ConcurrentHashMap<Int, Int>()
        // 并发测速，最多 10 个同时进行；测通的记入 best
        val sem = Semaphore(10)
        // coroutineScope returns only after every probe finishes, so best is complete before it is
        // read below.
        coroutineScope {
            cand.forEach { s ->
                launch {
                    sem.withPermit {
                        val ms = pingServerBest(s)
                        // Concurrent map because probes write from parallel coroutines;
                        // unreachable servers get no entry.
                        if (ms != null) best[s.id] = ms
                    }
                }
            }
        }
        // 有结果就在主线程发布延迟
        if (best.isNotEmpty()) withContext(Dispatchers.Main) { publishPings(this@AppViewModel, best) }
        // 只在测通的候选里选
        val verified = cand.filter { best.containsKey(it.id) }
        // 按地区优先级逐层取最快
        var ranked: ServerPublic? = null
        for (r in 0..2) {
            val tier = verified.filter { regionRank(it) == r }
            ranked = fastPick(best, tier)
            if (ranked != null) break
        }
        if (ranked != null) return ranked
        // 全部不通：按地区优先级逐层随机取一台，最后在整个池里随机
        for (r in 0..2) {
            val one = pool.filter { regionRank(it) == r }.randomOrNull()
            if (one != null) return one
        }
        // Reached only when no server has rank 0 to 2; returns null never here since the pool is
        // non-empty.
        return pool.randomOrNull()
    }
}
