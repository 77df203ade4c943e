package com.valmevio.wudong.util

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** Key-value storage. MMKV's native library can't load on the JVM, so values are kept as JSON in SharedPreferences. */
object MMKVUtil {
    private lateinit var prefs: SharedPreferences
    val gson = Gson()

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("mmkv", Context.MODE_PRIVATE)
    }

    fun put(key: String, value: Any?) {
        val editor = prefs.edit()
        if (value == null) editor.remove(key) else editor.putString(key, gson.toJson(value))
        editor.apply()
    }

    inline fun <reified T> get(key: String, default: T): T =
        getJson(key)?.let { gson.fromJson<T>(it, object : TypeToken<T>() {}.type) } ?: default

    fun getJson(key: String): String? = prefs.getString(key, null)
}
