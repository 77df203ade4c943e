/*
 * Stores history entries in one SQLite table keyed by conversation id, through a single open
 * helper that init creates. Writes use update-then-insert inside one transaction, and reads return
 * beans newest first. init must run before any other call, because helper is lateinit and throws
 * if it is read first.
 */
package mb

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.valmevio.wudong.bean.YTChatHistoryBean

/** The chat history kept on the device, in SQLite. */
object a_2 {
    private const val TABLE = "chat_history"
    private var context: Context? = null
    private lateinit var helper: SQLiteOpenHelper

    fun init(context: Context) {
        val app = context.applicationContext
        // Repeated calls with the same application context, such as the one every activity's
        // onCreate makes, keep the existing helper.
        if (app === this.context) return
        this.context = app
        helper = object : SQLiteOpenHelper(app, "chat_history.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                // getChatHistoryList reads columns by index, so it depends on this order: id, then
                // title, then time.
                db.execSQL("CREATE TABLE $TABLE (conversation_id INTEGER PRIMARY KEY, title TEXT, update_time INTEGER)")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
    }

    /** Inserts the entries that are new and updates those whose conversation id is stored. */
    fun insertOrUpdateChatHistoryList(list: List<YTChatHistoryBean>?) {
        if (list.isNullOrEmpty()) return
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            for (bean in list) {
                val values = ContentValues().apply {
                    put("conversation_id", bean.conversationId)
                    put("title", bean.title)
                    put("update_time", bean.updateTime)
                }
                // When no row is updated, the id is new and is inserted; for example, with ids 1
                // and 2 stored, a list holding 1 and 3 updates 1 and inserts 3.
                if (db.update(TABLE, values, "conversation_id = ?", arrayOf(bean.conversationId.toString())) == 0) {
                    db.insert(TABLE, null, values)
                }
            }
            // Without this mark, endTransaction rolls back, so a failure partway through leaves
            // the table unchanged.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** The stored history, newest first. */
    fun getChatHistoryList(): List<YTChatHistoryBean> =
        helper.readableDatabase.query(TABLE, null, null, null, null, null, "update_time DESC, conversation_id DESC").use { cursor ->
            val list = ArrayList<YTChatHistoryBean>()
            while (cursor.moveToNext()) {
                list.add(YTChatHistoryBean(cursor.getInt(0), cursor.getString(1), cursor.getLong(2)))
            }
            list
        }

    fun delete(conversationId: Int) {
        // An unknown id deletes nothing and raises no error.
        helper.writableDatabase.delete(TABLE, "conversation_id = ?", arrayOf(conversationId.toString()))
    }

    fun rename(conversationId: Int, title: String) {
        val values = ContentValues().apply { put("title", title) }
        helper.writableDatabase.update(TABLE, values, "conversation_id = ?", arrayOf(conversationId.toString()))
    }
}
