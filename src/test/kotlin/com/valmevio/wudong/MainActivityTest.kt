/*
 * Checks MainActivity's screen under Robolectric: after create alone, view c is visible, and after
 * start and resume, view b appears with the texts "0", "Even" and "Last operation: load". The
 * second test reaches the private viewModel field by reflection and writes td.d_2.b_2("failed")
 * into its state, after which the only visible text must be the error string.
 */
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
    fun errorReplacesCounter() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.findViewById<View>(android.R.id.content)
        waitFor("the counter") { root.findViewById<View>(R.id.b).isShown }
        // Reflection ties the test to the field name "viewModel"; renaming the field makes this
        // line throw NoSuchFieldException.
        val viewModel = MainActivity::class.java.getDeclaredField("viewModel").apply { isAccessible = true }.get(activity) as fe.r0_2
        viewModel.state.value = td.d_2.b_2("failed")
        assertEquals(listOf(activity.getString(R.string.error)), visibleTexts(root))
    }
}
