/*
 * A fixed list of four prompt beans, built once when the object is first used.
 */
package tb

import com.valmevio.wudong.bean.RecommendBean

object w0_2 {
    /** The questions offered on the chat screen's home panel. */
    val chatHintList = listOf(
        RecommendBean("Write a short poem about autumn"),
        RecommendBean("Explain how a rainbow forms"),
        RecommendBean("Plan a three-day trip to Hangzhou"),
        RecommendBean("Give me three tips for better sleep")
    )
}
