/*
 * Tests BlockSameRequestRepo with a net function that always returns one SingleSubject, completed
 * by hand in each test. Each net call increments calls, so a test can count requests that reach
 * the network. It can also choose when the reply succeeds or fails. The io scheduler is swapped
 * for trampoline before each test and restored after it, so waiting, conversion and delivery all
 * finish on the test thread.
 */
package com.example.configcenter

import io.reactivex.Single
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject
import java.io.IOException
import org.junit.After
import org.junit.Before
import org.junit.Test
import kotlin.test.assertEquals

class BlockSameRequestRepoTest {
    data class Req(val id: Int) : CacheKey

    private val repo = BlockSameRequestRepo(RemoteRepos())
    private val reply = SingleSubject.create<MobConfigValue>()
    private var calls = 0
    /**
     * Every net call returns the same reply subject, so all requests finish together when the test
     * completes it.
     */
    private val net = { _: Req -> calls++; reply }

    private fun config(name: String) = BaseConfig(name) { it.configs.getValue(name) }
    private fun ask(config: BaseConfig<String>, id: Int) = repo.getData(config, MobConfigKey(config.name), Req(id), net).test()

    // io 线程换成当前线程：回复一到，转换和下发都在 test 线程上完成
    @Before
    fun runIoInline() = RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }

    @After
    fun reset() = RxJavaPlugins.reset()

    @Test
    fun equalKeysShareOneRequest() {
        val a = config("a")
        val b = config("b")
        // Configs a and b ask with equal Req(1) keys, so net runs once. Req(2) is not equal, so
        // asking for c brings calls to 2.
        val first = ask(a, 1)
        val waiting = ask(b, 1)
        assertEquals(1, calls)
        ask(config("c"), 2)
        assertEquals(2, calls)

        reply.onSuccess(MobConfigValue(mapOf("a" to "A", "b" to "B", "c" to "C")))
        first.assertValue("A")
        waiting.assertValue("B")
        assertEquals("A", a.data)
        assertEquals("B", b.data)

        // The earlier request has finished, so the same key reaches net again and calls becomes 3.
        // The reply has already succeeded, so it answers with A at once.
        ask(a, 1).assertValue("A")
        assertEquals(3, calls)
    }

    @Test
    fun repeatedAndLateWaitersGetAReply() {
        val b = config("b")
        ask(config("a"), 1)
        val once = ask(b, 1)
        // Config b asks twice with the same key, and each subscriber still gets its own B.
        val twice = ask(b, 1)
        // This Single is built before the reply arrives but subscribed only after it.
        val late = repo.getData(b, MobConfigKey("b"), Req(1), net)
        reply.onSuccess(MobConfigValue(mapOf("a" to "A", "b" to "B")))
        once.assertValue("B")
        twice.assertValue("B")
        late.test().assertValue("B")
    }

    @Test
    fun failureReachesEveryWaiterAndClearsTheKey() {
        val first = ask(config("a"), 1)
        val waiting = ask(config("b"), 1)
        val error = IOException("offline")
        reply.onError(error)
        first.assertError(error)
        waiting.assertError(error)

        // After the failure, Req(1) no longer waits on the failed request, so this new net
        // function runs and its A comes back.
        val again = repo.getData(config("a"), MobConfigKey("a"), Req(1)) { Single.just(MobConfigValue(mapOf("a" to "A"))) }
        again.test().assertValue("A")
    }
}
