package com.valmevio.wudong

import android.view.View
import com.valmevio.wudong.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun loadingThenCounter() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val root = controller.get().findViewById<View>(android.R.id.content)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.c).visibility)
        controller.start().resume().visible()
        waitFor("the counter") { root.findViewById<View>(R.id.b).isShown }
        assertEquals(listOf("0", "Even", "Last operation: load"), visibleTexts(root))
    }

    @Test
    fun errorHidesLoading() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val viewModel = MainActivity::class.java.getDeclaredField("viewModel").apply { isAccessible = true }.get(activity) as fe.r0_2
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.c).visibility)
        viewModel.state.value = td.d_2.b_2("failed")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.c).visibility)
    }
}
