/*
 * Sends three config requests at once through BlockSameRequestRepo: title and theme for the home
 * page, and title for settings. The net function answers each call after 100 ms and counts every
 * call. The program then prints each config's value next to its page, followed by the number of
 * calls that reached net.
 */
package com.example.configcenter

import io.reactivex.Single
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** 示例的请求：同一页面的请求相等 */
data class PageRequest(val page: String) : CacheKey

/**
 * 示例：两个 Config 发出相同的请求，第三个发出不同的请求；net 代替服务器。
 */
fun main() {
    val requests = AtomicInteger()
    // 代替服务器：按请求生成返回数据，稍后返回，并统计请求次数
    val net = { req: PageRequest ->
        requests.incrementAndGet()
        Single.timer(100, TimeUnit.MILLISECONDS)
            .map { MobConfigValue(mapOf("title" to "${req.page} title", "theme" to "${req.page} theme")) }
    }
    val repo = BlockSameRequestRepo(RemoteRepos())
    val asks = listOf("title" to "home", "theme" to "home", "title" to "settings").map { (name, page) ->
        BaseConfig(name) { it.configs.getValue(name) } to PageRequest(page)
    }
    // zip subscribes to all three requests together and blockingGet waits for them. Results keep
    // the order of asks, so the zip on the next line pairs each value with its config.
    val results = Single.zip(asks.map { (config, req) -> repo.getData(config, MobConfigKey(config.name), req, net) }) {
        it.toList()
    }.blockingGet()
    asks.zip(results).forEach { (ask, data) -> println("${ask.first.name} (${ask.second.page}): $data") }
    println("requests sent: ${requests.get()}")
}
