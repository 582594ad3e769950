/*
 * A text preference whose summary shows its current value: any set summary is a format string
 * filled with the text, and empty text shows no summary. All three constructors install the
 * listener that redraws it after a change.
 */
package org.dranotec.httprequestshooter.util

import android.content.Context
import android.support.v7.preference.EditTextPreference
import android.support.v7.preference.Preference
import android.text.TextUtils
import android.util.AttributeSet

class EditTextPreferenceWithSummary : EditTextPreference {
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context) : super(context) {
        init()
    }

    private fun init() {
        // A changed value keeps the summary as the format string, and the shown summary is redrawn
        // with the new text.
        onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, _ ->
            notifyChanged()
            true
        }
    }

    override fun getSummary(): CharSequence? {
        val text = text
        // For example, summary "Timeout: %s s" with text "30" gives "Timeout: 30 s"; with no
        // summary set the result is null.
        return if (TextUtils.isEmpty(text)) "" else if (super.getSummary() != null) super.getSummary()!!.toString().format(text) else null
    }
}
