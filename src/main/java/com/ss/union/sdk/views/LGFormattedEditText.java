/*
 * Every edit passes through afterTextChanged, which strips all spaces and re-inserts one after the
 * 6th and one after the 14th character. getRealText undoes the formatting by dropping the spaces
 * again.
 */
package com.ss.union.sdk.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An ID card field shown in groups of 6, 8 and 4 characters.
 */
public class LGFormattedEditText extends EditText {

    public LGFormattedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String raw = s.toString().replace(" ", "");
                StringBuilder formatted = new StringBuilder(raw);
                // Insert at 14 before 6, because inserting at 6 first would shift the later index.
                // For example, "123456789012345678" becomes "12345678901234 5678", then "123456
                // 78901234 5678". A space appears only once the next group has a character: 7
                // characters give "123456 7", while exactly 6 give no space.
                if (raw.length() > 14) {
                    formatted.insert(14, ' ');
                }
                if (raw.length() > 6) {
                    formatted.insert(6, ' ');
                }
                // Calling replace triggers this watcher again. The second pass builds the
                // identical string, so this check ends the recursion.
                if (!formatted.toString().equals(s.toString())) {
                    s.replace(0, s.length(), formatted);
                }
            }
        });
    }

    /**
     * The text without its format spaces; null when the field is empty.
     */
    public String getRealText() {
        String raw = getText().toString().replace(" ", "");
        // Input made only of spaces also counts as empty.
        return raw.isEmpty() ? null : raw;
    }
}
