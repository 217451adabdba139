/*
 * Reformats the text of an edit field after each change: it keeps only the digits and inserts a
 * dot before every group of three counted from the right. The text is only written back when it
 * differs from what is there.
 */
package de.pelnevan.comunio2016.data;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Puts dots between thousands while an amount is typed, e.g. "1250000" becomes "1.250.000".
 * Anything but digits is dropped.
 */
public class IntegerThousandSeparator implements TextWatcher {
	/**
	 * Set only while this watcher writes into the text, because that write fires afterTextChanged
	 * again and must not be reformatted a second time.
	 */
	private boolean editing = false;

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (editing)
			return;
		String digits = s.toString().replaceAll("[^0-9]", "");
		StringBuilder res = new StringBuilder();
		for (int i = 0; i < digits.length(); i++) {
			// A dot goes before position i when the digits left from i form whole groups of three;
			// for "1250000" (7 digits) that is i=1 (6 left) and i=4 (3 left); empty input gives an
			// empty result.
			if (i > 0 && (digits.length() - i) % 3 == 0)
				res.append('.');
			res.append(digits.charAt(i));
		}
		// Skipping an equal text also ends the cycle once the text is formatted.
		if (!res.toString().equals(s.toString())) {
			editing = true;
			s.replace(0, s.length(), res);
			editing = false;
		}
	}
}
