package co.ixbenia.sdk.utils

/** Shared preferences cookies key */
const val COOKIES_PREFERENCE_KEY = "co.ixbenia.sdk.cookie.storage.key"
/** Log tag */
const val LOG_TAG = "[IxbeNia]"

/** Broadcast Receiver action name */
const val BROADCAST_ACTION = "co.ixbenia.sdk.CAPTCHA_RESULT"
/** Broadcast Receiver arguments: captcha result */
const val ARG_CAPTCHA_RESULT = "captcha_result"
/** Broadcast Receiver arguments: http response cookie */
const val ARG_COOKIE = "cookie"
/** Broadcast Receiver arguments: captcha url */
const val ARG_CAPTCHA_URL = "captcha_url"
/** Broadcast Receiver arguments: captcha request url */
const val ARG_REQUEST_URL = "request_url"
/** Broadcast Receiver arguments: captcha back button behavior */
const val ARG_BACK_BEHAVIOR = "back_behavior"

/** Captcha result: user completed the captcha successfully */
const val RESULT_OK = -1
/** Captcha result: canceled by user */
const val RESULT_CANCELED = 0
/** Captcha result: page is loaded */
const val RESULT_LOADED = 1
/** Captcha result: captcha error */
const val RESULT_ERROR = 2

/** HTTP header cookie */
const val HTTP_HEADER_COOKIE = "Cookie"

/** AndroidManifest Client Key parameter */
const val CLIENT_KEY_NAME = "co.ixbenia.sdk.client.key"

/** Base URL of the IxbeNia API */
const val API_SERVER_URL = "https://api-sdk.ixbenia.co/sdk/"
