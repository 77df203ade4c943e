package com.valmevio.wudong.bean.event

import com.valmevio.wudong.bean.UserBean

class ClearChatHistoryEvent

class CloseDrawerViewEvent

class UpdateUserInfoEvent(val userInfo: UserBean?)
