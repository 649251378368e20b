/*
 * Holds the app's string constants: server endpoints, image bases, broadcast action names, chat
 * namespaces, and ad and analytics identifiers. The API and chat hosts are built once at class
 * load from system properties with defaults, so every endpoint follows a single scheme and host.
 * Changing SCHEME moves both the REST and the websocket URLs together.
 */
package com.obvevo.japandatingsite;

public class SimpleConstants {

    public final static String PACKAGE = "com.obvevo.japandatingsite";
    public final static String GCM_SENDER_ID_MELON = "YOUR_GCM_SENDER_ID_MELON";
    public final static String GCM_SENDER_ID_MELON_NEW = "YOUR_GCM_SENDER_ID_MELON_NEW";
    public final static String GCM_SENDER_ID_SIMPLE = "YOUR_GCM_SENDER_ID_SIMPLE";

    // a setting: system properties point the servers elsewhere (the tests point them at stubs/server.py, over plain http)
    public static final String SCHEME = System.getProperty("server.scheme", "https");
    public static final String SIMPLE_DOMAIN = System.getProperty("simple.domain", "datingapi.example:8081");
    public static final String SIMPLE_URL = SCHEME + "://" + SIMPLE_DOMAIN;
    public static final String SIMPLE_API_MELON_SIGNIN = SIMPLE_URL + "/api/1/" + "simple_japan" +
            "/melon_signin";
    public static final String SIMPLE_API_UPDATE_LAST_SEEN = SIMPLE_URL + "/api/1/" + "simple_japan" +
            "/update_last_seen";
    public static final String SIMPLE_API_SEARCH_PROFILES = SIMPLE_URL + "/api/1/" + "simple_japan" +
            "/search_profiles";
    public static final String SIMPLE_API_PROFILE_PHOTO_UPDATE = SIMPLE_URL + "/api/1/" +
            "simple_japan" +
            "/profile_photo_update";
    public static final String SIMPLE_API_PROFILE_UPDATE = SIMPLE_URL + "/api/1/" + "simple_japan" + "/profile_update";
    /**
     * This is the only endpoint ending in "/", so callers append a path segment directly to it.
     */
    public static final String SIMPLE_API_GET_PROFILE_INFO = SIMPLE_URL + "/api/1/" + "simple_japan" + "/get_profile_info/";
    public static final String SIMPLE_API_FAVORITE_ADD = SIMPLE_URL + "/api/1/" + "simple_japan" + "/favorite_add";
    public static final String SIMPLE_API_FAVORITE_LIST = SIMPLE_URL + "/api/1/" + "simple_japan" + "/favorite_list";
    public static final String SIMPLE_API_FAVORITED_ME_LIST = SIMPLE_URL + "/api/1/" + "simple_japan" + "/favorited_me_list";
    public static final String SIMPLE_API_NOTIFICATION_LIST = SIMPLE_URL + "/api/1/" + "simple_japan" + "/notification_list";
    public static final String SIMPLE_API_LATEST_PROFILES = SIMPLE_URL + "/api/1/" + "simple_japan" + "/latest_profiles";
    public static final String SIMPLE_API_IS_FAVORITED = SIMPLE_URL + "/api/1/" + "simple_japan" + "/is_favorited";
    public final static String SIMPLE_API_SEARCH_PROFILES_WITH_USERNAME = SIMPLE_URL + "/api/1/" + "simple_japan" + "/search_profile_with_username";
    public final static String SIMPLE_API_FAVORITE_DELETE = SIMPLE_URL + "/api/1/" + "simple_japan" + "/favorite_delete";
    public final static String SIMPLE_API_FEEDBACK_ADD = SIMPLE_URL + "/api/1/" + "simple_japan" + "/feedback_add";
    public final static String SIMPLE_API_GET_PLACES = SIMPLE_URL + "/api/1/" + "simple_japan" + "/get_places";

    /**
     * SIMPLE_CODE and CAYIR_CODE repeat the literal spelled out in the URLs above; changing one of
     * them does not change the others.
     */
    public static final String SIMPLE_CODE = "simple_japan";
    public static final String CAYIR_CODE = "simple_japan";

    /**
     * The "image.host" property can redirect the full-size images. The profile screens name the
     * files username + ".jpg".
     */
    public final static String SIMPLE_IMAGE_PROFILE_URL = System.getProperty("image.host", "http" + "s://images.example") + "/apps/" + "simple_japan" + "/images/profile/";
    /**
     * Unlike the full-size base, this URL ignores "image.host" and always uses the default host.
     */
    public final static String SIMPLE_IMAGE_PROFILE_50_URL = "http" + "s://images.example/apps/" + "simple_japan" + "/images/profile_50/";


    /**
     * Intent action names carry the package prefix, which keeps them distinct from other apps'
     * actions.
     */
    public static final String MELON_MESSAGE_TO_CLIENT = "com.obvevo.japandatingsite.message_to_client";
    public static final String MELON_MESSAGE_TO_SERVER = "com.obvevo.japandatingsite.message_to_server";

    public static final String MELON_NAMESPACE = "simple_japan";
    public static final String MELON_DOMAIN = System.getProperty("melon.domain", "chatservice.example");
    public static final String MELON_WS_URL = SCHEME.replace("http", "ws") + "://" + MELON_DOMAIN + "/chatsocket";
    public static final String MELON_URL = SCHEME + "://" + MELON_DOMAIN;
    public static final String MELON_API_GET_USER_TOKEN = MELON_URL + "/api/1/get_user_token";
    public static final String MELON_API_CREATE_USER = MELON_URL + "/api/1/create_user";
    public static final String MELON_API_UPDATE_GCM_ID_WITH_NAMESPACE = MELON_URL + "/api/1/update_gcm_id_with_namespace";


    public static final String CAYIR_MESSAGE_TO_CLIENT = "com.obvevo.japandatingsite.cayir_message_to_client";
    public static final String CAYIR_MESSAGE_TO_SERVER = "com.obvevo.japandatingsite.cayir_message_to_server";

    /**
     * Evaluates to "simple_japan.g".
     */
    public static final String CAYIR_ROOM = SIMPLE_CODE + ".g";


    public static final String AD_UNIT_ID_INTERSTITIAL = "YOUR_AD_UNIT_ID_INTERSTITIAL";
    public static final String AD_UNIT_ID_BANNER = "YOUR_AD_UNIT_ID_BANNER";

    public static final String ANALYTICS_PROPERTY_ID = ".";


}
