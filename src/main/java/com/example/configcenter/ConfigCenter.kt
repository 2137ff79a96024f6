/*
 * Turns a server reply into a config's data by calling that config's own converter, and stores
 * delivered data on the config. Logging goes through a Logger that callers can replace.
 */
package com.example.configcenter

object ConfigCenter {
    /**
     * This is a var, so callers can assign a Logger subclass that overrides d, i or e to send logs
     * somewhere other than the console.
     */
    var logger = Logger()

    /** 通过 config 的转换器转化数据 */
    fun <DATA> pack(config: BaseConfig<DATA>, value: MobConfigValue): DATA = config.converter(value)

    /** 把数据下发给 config */
    fun <DATA> delivery(config: BaseConfig<DATA>, data: DATA, value: MobConfigValue) {
        config.data = data
    }
}

/** 日志，默认输出到控制台 */
open class Logger {
    open fun d(msg: String) = println("D/ConfigCenter: $msg")
    open fun i(msg: String) = println("I/ConfigCenter: $msg")
    open fun e(error: Throwable) = error.printStackTrace()
}
