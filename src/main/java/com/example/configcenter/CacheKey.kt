package com.example.configcenter

/**
 * 请求的 key：相同的请求必须相等（equals/hashCode），调用方一般用 data class 实现。
 */
interface CacheKey
