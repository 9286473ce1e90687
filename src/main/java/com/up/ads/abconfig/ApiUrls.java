/*
 * Central list of the SDK's server endpoints. Every getter picks between a primary and an
 * alternate constant from AdKeys according to ChannelConfig.useAltServer. COUNTRY_CODE_URLS is a
 * fixed array of six country-code lookup endpoints that does not depend on that flag.
 */
package com.up.ads.abconfig;

import com.up.ads.strings.AdKeys;
import com.up.channel.ChannelConfig;

/**
 *  广告服务对接 URL 集中管理
 */
public class ApiUrls {

    /**
     * 获取请求用户所属国家api
     */
    public static final String[] COUNTRY_CODE_URLS = {
            "http://203.0.113.1/get_country_code",
            "http://203.0.113.2/get_country_code",
            "http://203.0.113.3/get_country_code",
            "http://203.0.113.4/get_country_code",
            "http://203.0.113.5/get_country_code",
            "http://203.0.113.6/get_country_code"
    };

    /** 获取测试api地址 */
    public static String getTestUrl() {
        // The flag is read on every call and nothing is cached, so changing it redirects every
        // later lookup.
        return ChannelConfig.useAltServer ? AdKeys.TEST_URL_ALT : AdKeys.TEST_URL;
    }

    /** 获取配置api地址 */
    public static String getConfigUrl() {
        return ChannelConfig.useAltServer ? AdKeys.CONFIG_URL_ALT : AdKeys.CONFIG_URL;
    }

    /** 获取上报api地址 */
    public static String getReportUrl() {
        return ChannelConfig.useAltServer ? AdKeys.REPORT_URL_ALT :  AdKeys.REPORT_URL;
    }

    /** 获取竞价失败或中标等数据上报地址 */
    public static String getBidUrl() {
        return ChannelConfig.useAltServer ? AdKeys.BID_URL_ALT : AdKeys.BID_URL;
    }

    /** 获取ping api地址 */
    public static String getPingUrl() {
        return ChannelConfig.useAltServer ? AdKeys.PING_URL_ALT : AdKeys.PING_URL;
    }

    /** 获取日志api地址 */
    public static String getLogUrl() {
        return ChannelConfig.useAltServer ? AdKeys.LOG_URL_ALT : AdKeys.LOG_URL;
    }

    /** 获取AB testapi地址 */
    public static String getAbUrl(){
        // Presumably the endpoint AbConfigClient uses for the A/B configuration that
        // AbConfigManager refreshes.
        return ChannelConfig.useAltServer ? AdKeys.AB_URL_ALT : AdKeys.AB_URL;
    }

    /** 获取完整广告配置api地址 */
    public static String getDecodedConfigUrl() {
        return ChannelConfig.useAltServer ? AdKeys.DECODED_CONFIG_URL_ALT : AdKeys.DECODED_CONFIG_URL;
    }

    /** 获取隐私配置api地址 */
    public static String getRawConfigUrl() {
        return ChannelConfig.useAltServer ? AdKeys.RAW_CONFIG_URL_ALT : AdKeys.RAW_CONFIG_URL;
    }

    /** 获取GDPR api地址 */
    public static String getGdprUrl() {
        return ChannelConfig.useAltServer ? AdKeys.GDPR_URL_ALT : AdKeys.GDPR_URL;
    }
}
