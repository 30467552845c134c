package com.quavavia.missinginformation.fragments

import c.f.a.h.b_2

/**
 * Ignores every position it receives; the viewer needs a listener instance.
 */
internal object NoOpPageListener : b_2 {

    override fun a(position: Int) { }

    }
