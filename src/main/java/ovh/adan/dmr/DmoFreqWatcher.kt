/*
 * Saves the field's text under otg_freq after every edit, without validation, so empty or
 * half-typed input is stored as it stands.
 */
package ovh.adan.dmr

import android.content.SharedPreferences
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class DmoFreqWatcher(
    private val prefs: SharedPreferences,
    private val editText: EditText,
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun afterTextChanged(editable: Editable?) {
        // trim() drops only leading and trailing whitespace, and apply() writes the preference
        // asynchronously.
        prefs.edit().putString("otg_freq",
            editText.getText().toString().trim()).apply()
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
