/*
 * Merges concurrent requests for an equal key. The first caller of getData records an empty
 * ConfigMap under that key and sends the request through the wrapped RemoteRepos. Later callers
 * register their emitter in that ConfigMap and wait. When the request ends, the entry is removed
 * under the waitingQueue lock, and the data or the error goes to every emitter registered by then.
 * A waiter that subscribes after the removal starts a new getData call instead of waiting on a
 * finished request.
 */
package com.example.configcenter

import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.ConcurrentHashMap

/**
 * 合并同一个 Key 的请求：相同的请求只向服务器发出一次，返回的数据再分别应用于等待该请求的各个 Config。
 */
internal class BlockSameRequestRepo(private val repo: RemoteRepos) : Repository {
    // 等待队列：key 为请求，value 为等待同一请求结果的 Config 及其 SingleEmitter
    private val waitingQueue = mutableMapOf<CacheKey, ConfigMap>()

    /**
     * Returns a Single that either owns the network request for req or waits on the one already in
     * flight. The choice is made when getData is called, not when the Single is subscribed.
     */
    override fun <DATA, KEY : CacheKey> getData(
        config: BaseConfig<DATA>,//配置参数
        mobKey: MobConfigKey,
        req: KEY,
        net: (KEY) -> Single<MobConfigValue>
    ): Single<DATA> {
        // The lookup and the insert of the empty ConfigMap must be atomic. Otherwise two threads
        // could both find no entry and both send the request.
        synchronized(waitingQueue) {
            // 等待队列不存在相同的请求，直接请求，并添加一条等待网络数据的记录
            val map = waitingQueue[req]
            if (map == null) {
                waitingQueue[req] = ConfigMap()
                // The entry stays in waitingQueue until this request succeeds or fails, so every
                // getData call for an equal req in between takes the waiting branch.
                return Single.create { emitter ->
                    repo.getData(config, mobKey, req, net)
                        .observeOn(Schedulers.io())
                        .subscribe({ container ->
                            // 返回最新数据
                            val data = ConfigCenter.pack(config, container)/*通过转换器转化数据*/
                            // The owner's emitter is called directly here. It never enters the
                            // ConfigMap, which only holds the waiters that came later.
                            emitter.onSuccess(data)
                            ConfigCenter.delivery(config, data, container)
                            // 移出等待记录，把数据分发给等待同一请求的其它 config
                            synchronized(waitingQueue){
                                // The entry is removed under the lock and iterated outside it. Any
                                // waiter that subscribes after this point sees pending as false
                                // and starts its own request, so it is not missed.
                                val waiting = waitingQueue.remove(req)
                                ConfigCenter.logger.i( "waitingQueue 处理: $waiting" )
                                waiting
                            }?.let { waiting ->
                                waiting.keys.forEach { config->
                                    //解析拥有相同请求的其他config
                                    //查找config所对应的 SingleEmitter，如果存在则回调
                                    waiting.useEmitter(config,container)
                                }
                            }
                        }, { error ->
                            ConfigCenter.logger.e(error)
                            // The failure goes to the owner and to every waiter registered so far.
                            // The entry is dropped so that the next getData call for req starts a
                            // new request.
                            emitter.onError(error)
                            synchronized(waitingQueue) {
                                waitingQueue.remove(req)
                            }?.values?.forEach {
                                it.onError(error)
                            }
                        })
                }
            }else{
                //网络请求返回之前，进入等待时期
                return waitingForPreviousResult(config, map, Single.defer { getData(config, mobKey, req, net) })
            }
        }
    }

    /**
     * The emitter is registered when the returned Single is subscribed, under the waitingQueue lock.
     * If the shared request has finished by then, the caller subscribes to [again], a new request.
     */
    fun <DATA> waitingForPreviousResult(config: BaseConfig<DATA>, map: ConfigMap, again: Single<DATA>) =
            Single.create<DATA> { emitter ->
                val pending = synchronized(waitingQueue) {
                    // This is an identity check. pending is true only while this exact ConfigMap
                    // is still queued; once it is removed, even a new ConfigMap for an equal req
                    // does not count.
                    waitingQueue.values.any { it === map }.also { if (it) map.setEmitter(config, emitter) }
                }
                // setDisposable ties the retry to this emitter, so disposing the outer Single also
                // disposes the new request.
                if (!pending) emitter.setDisposable(again.subscribe(emitter::onSuccess, emitter::onError))
                ConfigCenter.logger.d( "有不同配置但相同的请求 ${config.name}，等待网络请求返回，" +
                        "队列: $map ${Thread.currentThread()}")
            }

    /**
     * The map is concurrent because setEmitter and the completion thread that iterates over the
     * keys run on different threads.
     */
    class ConfigMap(private val map: ConcurrentHashMap<BaseConfig<*>, SingleEmitter<*>> = ConcurrentHashMap<BaseConfig<*>, SingleEmitter<*>>()):Map<BaseConfig<*>, SingleEmitter<*>> {
        /** 封装成成功回调 */
        fun <T> useEmitter(config: BaseConfig<T>, value: MobConfigValue) {
            (map[config] as? SingleEmitter<Any>)?.let { emitter ->
                val data = ConfigCenter.pack(config, value)
                // Each waiting config gets data packed with its own converter from the same
                // MobConfigValue, and delivery is then called for it.
                emitter.onSuccess(data)
                ConfigCenter.delivery(config, data, value)
            }
        }
        /**
         * merge makes registration atomic per key. With three waiters a, b and c for one config,
         * the stored value becomes BothEmitters(BothEmitters(a, b), c), and onSuccess reaches a, b
         * and c in that order.
         */
        fun <T> setEmitter(config: BaseConfig<T>, emitter: SingleEmitter<T>) {
            // A second waiter for the same config is called back together with the earlier one.
            map.merge(config, emitter) { earlier, _ -> BothEmitters(earlier as SingleEmitter<T>, emitter) }
        }
        /** Passes the result to both waiters of the same config. */
        private class BothEmitters<T>(private val earlier: SingleEmitter<T>, private val later: SingleEmitter<T>) : SingleEmitter<T> by later {
            /**
             * Only onSuccess and onError are split between the two emitters. Every other
             * SingleEmitter call, such as setDisposable or isDisposed, goes only to the later
             * emitter through delegation.
             */
            override fun onSuccess(t: T) { earlier.onSuccess(t); later.onSuccess(t) }
            override fun onError(t: Throwable) { earlier.onError(t); later.onError(t) }
        }
        /**
         * Lists only the config names, for the log lines in getData and waitingForPreviousResult.
         */
        override fun toString() = map.entries.joinToString(prefix = "[", postfix = "]") { it.key.name }

        /**
         * This and the Map members below forward to the concurrent map, giving callers a read-only
         * view of it.
         */
        override val size: Int
            get() = map.size

        override fun containsKey(key: BaseConfig<*>): Boolean {
            return map.containsKey(key)
        }

        override fun containsValue(value: SingleEmitter<*>): Boolean {
            return map.containsValue(value)
        }

        override fun get(key: BaseConfig<*>): SingleEmitter<*>? {
            return map[key]
        }

        override fun isEmpty(): Boolean {
            return map.isEmpty()
        }

        override val entries: Set<Map.Entry<BaseConfig<*>, SingleEmitter<*>>>
            get() = map.entries
        override val keys: Set<BaseConfig<*>>
            get() = map.keys
        override val values: Collection<SingleEmitter<*>>
            get() = map.values

    }
}
