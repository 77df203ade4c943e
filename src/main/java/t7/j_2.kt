package t7

typealias j_2 = com.bumptech.glide.request.RequestOptions
