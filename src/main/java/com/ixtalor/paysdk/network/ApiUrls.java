/*
 * Builds the full URL of each platform server endpoint by appending a fixed /api path to one host
 * address. The host is read through SdkDomain, which takes the ip_address entry from
 * XTApiFactory's parameter map. That entry must therefore be in the map before anything first
 * touches this class. All constants are computed once, when the class is initialized, and never
 * change afterwards.
 */
package com.ixtalor.paysdk.network;

import com.ixtalor.paysdk.model.SdkDomain;

/**
 * The platform server's endpoints, on the address that XTApiFactory.setParams gave (ip_address).
 */
public class ApiUrls {
    /**
     * Evaluated once during class initialization. The initializer is not a compile-time constant,
     * so other classes read these URLs from ApiUrls at run time, and the first such read triggers
     * it. If ip_address is absent at that point, string concatenation turns the null into the text
     * null, giving for example null/api/login. Setting ip_address later does not change the URLs.
     */
    private static final String HOST = SdkDomain.getInstance().getIpAddress();

    public static final String ACTIVITY_CONTENT = HOST + "/api/activity_content";
    public static final String ACTIVITY_LIST = HOST + "/api/activity_list";
    public static final String AUTHENTICATION_STATUS = HOST + "/api/authentication_status";
    public static final String BASIC_CONFIG = HOST + "/api/basic_config";
    public static final String CHANGE_MOBILE_FIRST = HOST + "/api/change_mobile_first";
    public static final String CHANGE_NICK_NAME = HOST + "/api/change_nick_name";
    public static final String CHANGE_PASSWORD = HOST + "/api/change_password";
    public static final String CHANGE_USER_LOGOUT = HOST + "/api/change_user_logout";
    public static final String COUPON_LIST = HOST + "/api/coupon_list";
    public static final String CREATE_SPEND_ORDER = HOST + "/api/create_spend_order";
    public static final String FEEDBACK_DETAIL = HOST + "/api/feedback_detail";
    public static final String FEEDBACK_LIST = HOST + "/api/feedback_list";
    public static final String GAME_LIST = HOST + "/api/game_list";
    public static final String GAME_NOTICE = HOST + "/api/game_notice";
    public static final String GET_INFORMATION_CONTENT = HOST + "/api/get_information_content";
    public static final String GET_PAY_SUB_LIST = HOST + "/api/get_pay_sub_list";
    public static final String GET_SUB_LIST = HOST + "/api/get_sub_list";
    public static final String GET_USER_INDULGE = HOST + "/api/get_user_indulge";
    public static final String GET_USER_INFO = HOST + "/api/get_user_info";
    public static final String GET_USER_LOGINTIME_SUM = HOST + "/api/get_user_logintime_sum";
    public static final String GIFT_CODE = HOST + "/api/gift_code";
    public static final String GIFT_LIST = HOST + "/api/gift_list";
    public static final String INFORMATION_LIST = HOST + "/api/information_list";
    /**
     * LOGIN and userPlayLoginUrl are separate paths, as are REGISTER and USER_PLAY_REGISTER, so
     * each must be used only where its own server endpoint is meant.
     */
    public static final String LOGIN = HOST + "/api/login";
    public static final String LOGOUT = HOST + "/api/logout";
    public static final String MANY_SEND_CODE = HOST + "/api/many_send_code";
    public static final String NOTICE_DETAIL = HOST + "/api/notice_detail";
    public static final String NOTICE_LIST = HOST + "/api/notice_list";
    public static final String OPERATE_ORDER = HOST + "/api/operate_order";
    public static final String OSS_UPLOAD_CONFIG = HOST + "/api/oss_upload_config";
    public static final String OSS_UPLOAD_CONFIG_FOR_CRASH_LOG = HOST + "/api/oss_upload_config_for_crash_log";
    public static final String PAY_ORDER = HOST + "/api/pay_order";
    public static final String PAY_SUB_ORDER = HOST + "/api/pay_sub_order";
    public static final String QUESTION_CONTENT = HOST + "/api/question_content";
    public static final String QUESTION_LIST = HOST + "/api/question_list";
    public static final String QUESTION_TYPE = HOST + "/api/question_type";
    public static final String REGISTER = HOST + "/api/register";
    public static final String SEND_CODE = HOST + "/api/send_code";
    /**
     * SEND_CODE_URL and sendCodeUrl below build the same address, while SEND_CODE points at a
     * different path.
     */
    public static final String SEND_CODE_URL = HOST + "/api/send_code_url";
    public static final String SET_LEVEL2_PWD_URL = HOST + "/api/set_level2_pwd_url";
    public static final String SET_PAY_PASSWORD_URL = HOST + "/api/set_pay_password_url";
    public static final String SPEND_ORDER = HOST + "/api/spend_order";
    public static final String SPEND_ORDER_DETAIL = HOST + "/api/spend_order_detail";
    public static final String SUB_OPINION = HOST + "/api/sub_opinion";
    public static final String SYS_ACTIVITY_DETAIL = HOST + "/api/sys_activity_detail";
    public static final String SYS_ACTIVITY_LIST = HOST + "/api/sys_activity_list";
    public static final String UPLOAD_PORTRAIT = HOST + "/api/upload_portrait";
    public static final String USER_INFO = HOST + "/api/user_info";
    public static final String USER_PLAY_INFO = HOST + "/api/user_play_info";
    public static final String USER_PLAY_REGISTER = HOST + "/api/user_play_register";
    public static final String VERIFIED = HOST + "/api/verified";
    public static final String VERIFIED_URL = HOST + "/api/verified_url";
    public static final String VOUCHER_LIST_URL = HOST + "/api/voucher_list_url";
    /**
     * The last four constants use camel-case names but follow the same HOST plus /api path rule.
     */
    public static final String bindPhoneUrl = HOST + "/api/bind_phone_url";
    public static final String changeMobileUrl = HOST + "/api/change_mobile_url";
    public static final String sendCodeUrl = HOST + "/api/send_code_url";
    public static final String userPlayLoginUrl = HOST + "/api/user_play_login_url";
}
