/*
 * Classifies a request's device by substring tests on the lower-cased User-Agent header, plus the
 * Accept header for WAP. The constructor lower-cases both headers once, and a null header becomes
 * empty so every test on it gives false. Each detect method combines has() checks with exclusion
 * keywords that tell phones from tablets of the same platform, and detectTierTablet and
 * detectSmartphone join the single tests with OR. Nothing is cached: each call searches the
 * strings again.
 */
package com.fenvelin.libs.util;

/**
 * Detects the kind of device from the HTTP User-Agent and Accept headers of a request (keyword
 * detection in the manner of the MobileESP project).
 */
public class UAgentInfo {

    private static final String ENGINE_WEBKIT = "webkit";
    private static final String DEVICE_IPHONE = "iphone";
    private static final String DEVICE_IPOD = "ipod";
    private static final String DEVICE_IPAD = "ipad";
    private static final String DEVICE_ANDROID = "android";
    private static final String MOBILE = "mobile";
    private static final String DEVICE_WIN_PHONE = "windows phone";
    private static final String DEVICE_WIN_MOBILE = "windows ce";
    private static final String DEVICE_IEMOBILE = "iemobile";
    private static final String DEVICE_BB = "blackberry";
    private static final String DEVICE_BB_PLAYBOOK = "playbook";
    private static final String DEVICE_BB10 = "bb10";
    private static final String DEVICE_PALM = "palm";
    private static final String DEVICE_WEBOS = "webos";
    private static final String DEVICE_WEBOS_HP = "hpwos";
    private static final String DEVICE_TOUCHPAD = "touchpad";
    private static final String DEVICE_SYMBIAN = "symbian";
    private static final String DEVICE_S60 = "series60";
    private static final String DEVICE_OPERA_MOBILE = "opera mobi";
    /**
     * These keys can also occur in other agents, so the Firefox OS tests below also require that
     * no Android, iPhone or iPad keyword be present.
     */
    private static final String DEVICE_FIREFOX_OS_PHONE = "mobile; rv:";
    private static final String DEVICE_FIREFOX_OS_TABLET = "tablet; rv:";
    private static final String DEVICE_KINDLE = "kindle";
    private static final String DEVICE_SILK = "silk-accelerated";
    private static final String DEVICE_TIZEN = "tizen";
    private static final String VND_WAP = "vnd.wap";
    private static final String WML = "wml";

    private final String userAgent;
    private final String httpAccept;

    public UAgentInfo(String userAgent, String httpAccept) {
        // Lower-casing here lets every keyword constant be written in lower case; toLowerCase uses
        // the default locale.
        this.userAgent = userAgent == null ? "" : userAgent.toLowerCase();
        this.httpAccept = httpAccept == null ? "" : httpAccept.toLowerCase();
    }

    /**
     * Searches only the User-Agent; detectWapWml is the one test that reads the Accept header.
     */
    private boolean has(String keyword) {
        return userAgent.contains(keyword);
    }

    public boolean detectIphoneOrIpod() {
        // An agent that contains "ipad" is not a phone even if it also contains "iphone" or
        // "ipod".
        return (has(DEVICE_IPHONE) || has(DEVICE_IPOD)) && !has(DEVICE_IPAD);
    }

    public boolean detectIpad() {
        // Both keywords are required, so "ipad" alone is not enough.
        return has(DEVICE_IPAD) && has(ENGINE_WEBKIT);
    }

    public boolean detectAndroidPhone() {
        // Android phones announce "mobile"; Android tablets do not.
        return has(DEVICE_ANDROID) && has(MOBILE);
    }

    public boolean detectAndroidTablet() {
        // An Android agent with "opera mobi" but without "mobile" is neither an Android phone nor
        // an Android tablet.
        return has(DEVICE_ANDROID) && !has(MOBILE) && !has(DEVICE_OPERA_MOBILE);
    }

    public boolean detectWindowsPhone() {
        // Any one of the three keywords is enough.
        return has(DEVICE_WIN_PHONE) || has(DEVICE_WIN_MOBILE) || has(DEVICE_IEMOBILE);
    }

    public boolean detectBlackBerry() {
        // An agent with "playbook" goes to detectBlackBerryTablet instead, even when it also
        // contains "blackberry".
        return (has(DEVICE_BB) || has(DEVICE_BB10)) && !has(DEVICE_BB_PLAYBOOK);
    }

    public boolean detectBlackBerryTablet() {
        return has(DEVICE_BB_PLAYBOOK);
    }

    public boolean detectWebOSPhone() {
        // "webos" with "touchpad" is a tablet and without it a phone, while "hpwos" counts only
        // together with "touchpad" in the tablet test.
        return (has(DEVICE_PALM) || has(DEVICE_WEBOS)) && !has(DEVICE_TOUCHPAD);
    }

    public boolean detectWebOSTablet() {
        return (has(DEVICE_WEBOS_HP) || has(DEVICE_WEBOS)) && has(DEVICE_TOUCHPAD);
    }

    public boolean detectSymbian() {
        return has(DEVICE_SYMBIAN) || has(DEVICE_S60);
    }

    public boolean detectFirefoxOSPhone() {
        return !has(DEVICE_ANDROID) && !has(DEVICE_IPHONE) && has(DEVICE_FIREFOX_OS_PHONE);
    }

    public boolean detectFirefoxOSTablet() {
        return !has(DEVICE_ANDROID) && !has(DEVICE_IPAD) && has(DEVICE_FIREFOX_OS_TABLET);
    }

    public boolean detectKindle() {
        // An agent that also passes detectAndroidPhone is left to the smartphone test and is not
        // counted as a Kindle.
        return (has(DEVICE_KINDLE) || has(DEVICE_SILK)) && !detectAndroidPhone();
    }

    public boolean detectWapWml() {
        // Matches a WAP or WML media type in Accept, whatever the User-Agent says.
        return httpAccept.contains(VND_WAP) || httpAccept.contains(WML);
    }

    /**
     * @return true for the current tablets: iPad, Android tablets, BlackBerry PlayBook, WebOS
     * tablets, Firefox OS tablets, Kindle.
     */
    public boolean detectTierTablet() {
        // Evaluation stops at the first test that gives true.
        return detectIpad() || detectAndroidTablet() || detectBlackBerryTablet()
                || detectWebOSTablet() || detectFirefoxOSTablet() || detectKindle();
    }

    /**
     * @return true for smartphones: iPhone/iPod, Android phones, Windows Phone, BlackBerry, WebOS
     * and Symbian phones, Firefox OS and Tizen phones, WAP browsers.
     */
    public boolean detectSmartphone() {
        // Tizen has no detector of its own: "tizen" counts only with "mobile" present. A WAP or
        // WML Accept header alone is enough to make the request a smartphone.
        return detectIphoneOrIpod() || detectAndroidPhone() || detectWindowsPhone()
                || detectBlackBerry() || detectWebOSPhone() || detectSymbian()
                || detectFirefoxOSPhone() || (has(DEVICE_TIZEN) && has(MOBILE)) || detectWapWml();
    }
}
