package tb

import com.valmevio.wudong.bean.UserBean
import com.valmevio.wudong.util.MMKVUtil

/** The signed-in user and their token, kept in storage. */
object u_2 {
    var userInfo: UserBean?
        get() = MMKVUtil.get("KEY_USER_INFO", null as UserBean?)
        set(value) = MMKVUtil.put("KEY_USER_INFO", value)

    var authToken: String?
        get() = MMKVUtil.get("KEY_AUTH_TOKEN", null as String?)
        set(value) = MMKVUtil.put("KEY_AUTH_TOKEN", value)
}
