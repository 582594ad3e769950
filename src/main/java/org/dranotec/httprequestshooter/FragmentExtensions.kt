package org.dranotec.httprequestshooter

import android.support.v4.app.Fragment
import android.view.View

/**
 * The view made in onCreateView. Support library 28's Fragment has no requireView, which the
 * fragments here call.
 */
fun Fragment.requireView(): View =
    view ?: throw IllegalStateException("Fragment $this has no view")
