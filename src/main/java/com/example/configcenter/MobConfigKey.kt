package com.example.configcenter

/** 配置的 key */
data class MobConfigKey(val key: String)
