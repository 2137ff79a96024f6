/*
 * A repository fetches a server reply through net for a request req and returns it already
 * converted into the config's DATA.
 */
package com.example.configcenter

import io.reactivex.Single

/**
 * 配置数据仓库：按请求 req 取得 config 的数据。
 */
interface Repository {
    fun <DATA, KEY : CacheKey> getData(
        config: BaseConfig<DATA>,
        mobKey: MobConfigKey,
        req: KEY,
        net: (KEY) -> Single<MobConfigValue>
    ): Single<DATA>
}
