package com.example.configcenter

/**
 * 服务器对一次请求的返回：一次返回供多个 Config 使用，每个 Config 按名字读取自己的部分。
 */
class MobConfigValue(val configs: Map<String, String>)
