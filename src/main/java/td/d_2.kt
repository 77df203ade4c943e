/*
 * Three cases: the counter's state, an optional message, and a signal with no data.
 */
package td

/** What the counter screen (MainActivity) shows. */
sealed class d_2 {
    data class a_2(val counter: Int, val isEven: Boolean, val lastOperation: String) : d_2()
    data class b_2(val message: String?) : d_2()
    object c_2 : d_2()
}
