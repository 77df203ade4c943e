/*
 * Plain JUnit tests of ac.m_2 against a StubServer. states collects every uiStateFlow value into a
 * list, askIntent varies only the message list, and each test polls that list for up to 5 s.
 */
package com.valmevio.wudong

import com.valmevio.wudong.bean.GptMessageBean
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ViewModelTest {
    private fun states(vm: ac.m_2): MutableList<pb.a_2> {
        val list = Collections.synchronizedList(ArrayList<pb.a_2>())
        // Unconfined with UNDISPATCHED starts collecting before launch returns, so no state
        // emitted right after is missed.
        CoroutineScope(Dispatchers.Unconfined).launch(start = CoroutineStart.UNDISPATCHED) { vm.uiStateFlow.toList(list) }
        return list
    }

    private fun askIntent(messages: List<GptMessageBean>) = ob.a_2.l_2("q", messages, 0.7f, "m", 100, "t", 1)

    @Test
    fun failedAnswerIsReportedAsError() {
        newServer()
        val vm = ac.m_2()
        val states = states(vm)
        vm.sendUiIntent(askIntent(emptyList()))
        val end = System.currentTimeMillis() + 5000
        while (states.none { it is pb.a_2.m_2 } && System.currentTimeMillis() < end) Thread.sleep(10)
        // An empty message list makes StubServer's messages.last() throw, and the server turns
        // that into a 400 reply.
        assertTrue((states.last() as pb.a_2.m_2).message!!.startsWith("HTTP 400"))
    }

    @Test
    fun cancelStopsTheStream() {
        newServer()
        val vm = ac.m_2()
        val states = states(vm)
        vm.sendUiIntent(askIntent(listOf(GptMessageBean("user", "q"))))
        val end = System.currentTimeMillis() + 5000
        while (states.none { it is pb.a_2.n_2 } && System.currentTimeMillis() < end) Thread.sleep(10)
        vm.sendUiIntent(ob.a_2.d_2)
        // The one-message answer streams as 7 pieces sent 40 ms apart, about 280 ms in all, so 500
        // ms outlasts any pieces still left.
        Thread.sleep(500)
        assertEquals(pb.a_2.d_2, states.last { it !is pb.a_2.n_2 })
        assertTrue(states.none { it is pb.a_2.o_2 })
    }
}
