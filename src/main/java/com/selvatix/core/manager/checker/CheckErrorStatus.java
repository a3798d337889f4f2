package com.selvatix.core.manager.checker;

/**
 * 下载检查的错误状态<br/>
 * <p>
 */
public enum CheckErrorStatus {

    /**
     * 检查网络是否可用
     */
    NETWORK_DISABLE,

    /**
     * 是否设置了强制使用GPRS（仅在GPRS网络下生效）
     */
    NETWORK_GPRS,

    /**
     * sdcard不可用或未找到可用带权限的目录
     */
    SDCARD_UNMOUNTED,

    /**
     * sdcard空间不足
     */
    SDCARD_UNENOUGH,

    /**
     * 未安装Google Play
     */
    REQUIRED_GOOGLEPLAY,

    /**
     * Google账户未登录
     */
    REQUIRED_ACCOUNT_GOOGLE,

    /**
     * 后台数据为禁用状态
     */
    REQUIRED_BACKGROUNDDATA
}
