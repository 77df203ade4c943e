package com.bumptech.glide

typealias b_2 = Glide
