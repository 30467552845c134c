// Stand-in for the Adobe Experience Platform Mobile SDK (com.adobe.marketing.mobile, not served here):
// the class and method names the app calls, with a plain behaviour that lets the app run.
package com.adobe.marketing.mobile;

public enum LoggingMode {
    /**
     * Only two levels; the SDK also has WARNING and DEBUG.
     */
    ERROR, VERBOSE
}
