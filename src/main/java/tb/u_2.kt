/*
 * Nothing is cached here: each get and set goes straight to MMKVUtil under a fixed key.
 */
package tb

import com.valmevio.wudong.bean.UserBean
import com.valmevio.wudong.util.MMKVUtil

/** The signed-in user and their token, kept in storage. */
object u_2 {
    var userInfo: UserBean?
        get() = MMKVUtil.get<UserBean?>("KEY_USER_INFO", null)
        set(value) = MMKVUtil.put("KEY_USER_INFO", value)

    var authToken: String?
        get() = MMKVUtil.get<String?>("KEY_AUTH_TOKEN", null)
        set(value) = MMKVUtil.put("KEY_AUTH_TOKEN", value)
}
