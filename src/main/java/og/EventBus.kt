package og

typealias c_2 = org.greenrobot.eventbus.EventBus
typealias l_2 = org.greenrobot.eventbus.Subscribe
typealias q_2 = org.greenrobot.eventbus.ThreadMode
