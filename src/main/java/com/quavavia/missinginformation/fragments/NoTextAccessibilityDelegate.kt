/*
 * Builds the default accessibility node info for a view, then blanks its text so accessibility
 * services read no content.
 */
package com.quavavia.missinginformation.fragments

import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

class NoTextAccessibilityDelegate : View.AccessibilityDelegate() {
    override fun onInitializeAccessibilityNodeInfo(host: View?, info: AccessibilityNodeInfo?) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        // This runs after the super call so that the blank text replaces the text it filled in.
        info?.text = ""
    }
}
