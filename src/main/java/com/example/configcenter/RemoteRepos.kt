/*
 * Runs the caller's net function for req on the io scheduler and passes the server reply through
 * unchanged.
 */
package com.example.configcenter

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * 远程仓库：在 io 线程上执行调用方传入的网络请求 net，返回服务器的数据。
 */
class RemoteRepos {
    /**
     * Because of defer, net is not called when getData is called but at subscription, once per
     * subscriber, on an io thread.
     */
    fun <KEY : CacheKey> getData(
        config: BaseConfig<*>,
        mobKey: MobConfigKey,
        req: KEY,
        net: (KEY) -> Single<MobConfigValue>
    ): Single<MobConfigValue> = Single.defer { net(req) }.subscribeOn(Schedulers.io())
}
