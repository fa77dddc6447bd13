package com.w38s;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Objects;

/**
 * Reformats an amount field with Indonesian grouping as the user types, for example "1500000"
 * becomes "1.500.000".
 */
class AmountFormatWatcher implements TextWatcher {
    final BalanceActivity activity;
    final EditText field;

    AmountFormatWatcher(BalanceActivity activity, EditText field){
        this.activity = activity;
        this.field    = field;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {
        // The listener detaches itself while it rewrites the text; otherwise setText would call it
        // again without end.
        field.removeTextChangedListener(this);
        try {
            String originalString = s.toString().replaceAll("[^\\d]", "");
            DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(new Locale("in", "ID"));
            formatter.applyPattern("#,##0.###");
            // An empty field or a digit string longer than a long can hold throws here; the text
            // is then left as typed.
            String formattedString = formatter.format(Long.parseLong(originalString));
            field.setText(formattedString);
            // The cursor moves to the end, because the text length changes when separators are
            // added.
            field.setSelection(Objects.requireNonNull(field.getText()).length());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        field.addTextChangedListener(this);
    }
}
