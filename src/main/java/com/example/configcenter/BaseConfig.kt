/*
 * A named config that keeps its converter and the data most recently delivered to it.
 */
package com.example.configcenter

/**
 * 配置：名字、把服务器数据转化为 DATA 的转换器，以及最近一次下发的数据。
 */
open class BaseConfig<DATA>(val name: String, val converter: (MobConfigValue) -> DATA) {
    @Volatile
    var data: DATA? = null
}
