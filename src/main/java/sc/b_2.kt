package sc

typealias b_2 = com.permissionx.guolindev.PermissionX
