/*
 * Image viewer page-change listener whose callback ignores every page change.
 */
package com.quavavia.missinginformation.fragments

import com.stfalcon.imageviewer.listeners.OnImageChangeListener

internal object NoOpPageListener : OnImageChangeListener {

    override fun onImageChange(position: Int) { }

    }
