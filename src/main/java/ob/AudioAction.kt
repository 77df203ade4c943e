/*
 * Puts audio requests under the same sealed type, ob.a_2, as the chat requests.
 */
package ob

sealed class AudioAction : a_2() {
    /** Transcribe a recorded audio file. */
    data class ConvertAudio(val filePath: String, val model: String, val apiKey: String) : AudioAction()
}
