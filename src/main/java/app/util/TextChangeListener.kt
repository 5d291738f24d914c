/*
 * Lets implementers override only the TextWatcher callbacks they need; all three default to doing
 * nothing.
 */
package app.util

import android.text.Editable
import android.text.TextWatcher

interface TextChangeListener : TextWatcher {
    override fun afterTextChanged(s: Editable) {}
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
