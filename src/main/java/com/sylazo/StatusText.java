/*
 * Maps a beacon status or a page-load error code to a short title and a longer explanation for
 * display; codes with no case of their own share the generic text.
 */
package com.sylazo;

public class StatusText {
    /**
     * Returns a two-element array with the title at index 0 and the message at index 1.
     */
    public static String[] describeStatus(int id) {
        String title;
        String message;
        switch (id) {
            // Codes 2 to 4 are the beacon statuses whose notification switches sit in the same
            // slots of NotificationSettings.
            case 2:
                title = "Not found";
                message = "The beacon was unable to navigate to the content on its own.\n\nCheck the automatic browser to visualize the problem or review the 'Beacon creation' help page on effective navigation";
                break;
            case 3:
                title = "Unreachable";
                message = "Some web page in the beacon's navigation could not be reached, as it may be down, so this is likely a problem on the website's end and not yours. \n\nCheck if you can connect to the website in this app's browser or an external one. If the navigation involves going through multiple websites, make sure to check that you can connect to each one.\n\nNote that in rare cases, if you lose your internet connection while a beacon is checking, it may change to this status.";
                break;
            case 4:
                title = "No internet";
                message = "There is no internet connection available for the beacon to use.\n\nIf you've selected 'wifi only' in your settings, then you may still have a mobile internet connection, but the beacon will not use this.\n\nIf you've selected 'wifi and mobile' then check if you have a wifi connection and that your device's mobile data is turned on.";
                break;
            // The negative cases carry the values of Android's WebViewClient.ERROR_* constants, so
            // a WebView error code passed in directly finds its text.
            case -15:
                title = "net::ERROR_TOO_MANY_REQUESTS";
                message = "Too many requests during this load";
                break;
            case -14:
                title = "net::ERROR_FILE_NOT_FOUND";
                message = "File not found";
                break;
            case -13:
                title = "net::ERROR_FILE";
                message = "Generic file error";
                break;
            case -12:
                title = "net::ERROR_BAD_URL";
                message = "Malformed URL ";
                break;
            case -11:
                title = "net::ERROR_FAILED_SSL_HANDSHAKE";
                message = "Failed to perform SSL handshake";
                break;
            case -10:
                title = "net::ERROR_UNSUPPORTED_SCHEME";
                message = "Unsupported URI scheme (Not http, https, etc)";
                break;
            case -9:
                title = "net::ERROR_REDIRECT_LOOP";
                message = "Too many redirects";
                break;
            case -8:
                title = "net::ERROR_TIMEOUT";
                message = "Connection timed out";
                break;
            case -7:
                title = "net::ERROR_IO";
                message = "Failed to read or write to the server";
                break;
            case -6:
                title = "net::ERROR_CONNECT";
                message = "Failed to connect to the server";
                break;
            case -5:
                title = "net::ERROR_PROXY_AUTHENTICATION";
                message = "User authentication failed on proxy";
                break;
            case -4:
                title = "net::ERROR_AUTHENTICATION";
                message = "User authentication failed on server";
                break;
            case -3:
                title = "net::ERROR_UNSUPPORTED_AUTH_SCHEME";
                message = "Unsupported authentication scheme (not basic or digest)";
                break;
            case -2:
                title = "net::ERROR_HOST_LOOKUP";
                message = "Server or proxy hostname lookup failed ";
                break;
            case -1:
                title = "net::ERROR_UNKNOWN";
                message = "Generic error ";
                break;
            // Codes 0, 1, 5 and any unlisted value get the same generic text as -1.
            default:
                title = "net::ERROR_UNKNOWN";
                message = "Generic error ";
                break;
        }
        return new String[]{title, message};
    }
}
