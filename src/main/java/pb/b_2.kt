/*
 * A sealed result with one case, which carries a message that may be null.
 */
package pb

sealed class b_2 {
    data class a_2(val msg: String?) : b_2()
}
