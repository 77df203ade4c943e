package sa

typealias PermissionScope = com.permissionx.guolindev.request.ExplainScope
