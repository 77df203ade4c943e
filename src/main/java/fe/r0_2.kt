package fe

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import td.d_2

/** The counter screen's view model: loading first, then the counter. */
class r0_2 {
    private var counter = 0
    val state = MutableStateFlow<d_2>(d_2.c_2)

    init {
        CoroutineScope(Dispatchers.Main).launch {
            state.value = d_2.a_2(counter, counter % 2 == 0, "load")
        }
    }
}
