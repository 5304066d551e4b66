/*
 * Persists the field's channel value under otg_cc after every edit; the before and on-change
 * callbacks do nothing.
 */
package ovh.adan.dmr

import android.content.SharedPreferences
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class DmoCcWatcher(
    private val prefs: SharedPreferences,
    private val editText: EditText,
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun afterTextChanged(editable: Editable?) {
        val cc = editText.getText().toString().toIntOrNull()
        // Empty or non-numeric text stores 1, and numbers are clamped to 1..15, so 0 becomes 1 and
        // 20 becomes 15.
        prefs.edit().putInt("otg_cc", (cc ?: 1).coerceIn(1, 15)).apply()
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
