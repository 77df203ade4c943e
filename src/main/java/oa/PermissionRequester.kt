package oa

typealias b_2 = com.permissionx.guolindev.PermissionX
typealias PermissionRequester = com.permissionx.guolindev.PermissionX
