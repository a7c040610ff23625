package com.bridabex.goservice.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.content.res.AppCompatResources;

import com.bridabex.goservice.R;

/**
 * This class will handle the automatic conversion of data into (xxx)xxx-xxxx phone number format
 * 
 */
public class PhoneNumberTextWatcher implements TextWatcher {
    private static final String TAG = PhoneNumberTextWatcher.class.getSimpleName();
    private EditText edTxt;
    /**
     * Set by the key listener and consumed by the next afterTextChanged, which then skips
     * formatting once.
     */
    private boolean isDelete;

    /**
     * 
     * @param editText
     *            : EditText to apply this TextWatcher. This important as we need to
     *            modify the Text on user editing
     */
    public PhoneNumberTextWatcher(EditText editText) {
        this.edTxt = editText;
        /**
         * User wants to delete a character
         */
        edTxt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    isDelete = true;
                }
                // Returning false leaves the delete key to be handled by the EditText as usual.
                return false;
            }
        });

    }

    /**
     * Displays the entered digits in the (xxx)xxx-xxxx format
     */
    @Override
    public void afterTextChanged(Editable editable) {
        /**
         * Reset the text color
         */

        edTxt.setTextColor(AppCompatResources.getColorStateList(edTxt.getContext(), R.color.black));

        /**
         * If user wants to delete something, so do not process this operation
         */
        if (isDelete) {
            isDelete = false;
            return;
        }
        /**
         * Remove all format characters, so that we have number on which we will apply formatting
         */
        String str = editable.toString();
        if (str.length() > 0) {
            /**
             * Removing all format characters like -()
             */
            str = str.replace("-", "");
            str = str.replace("(", "");
            str = str.replace(")", "");

            /**
             * Number that follows will have this format: (xxx)xxx-xxxx N[0] = first 3 digits, N[1] = next 3 digits,
             * and N[2] = the rest
             */
            String N[] = { "", "", "" };

            // For example, "5551234567" gives "(555)123-4567", "5551" gives "(555)1", and "555123"
            // gives "(555)123-". Digits past ten all go into N[2].
            if (str.length() >= 3)
                N[0] = str.substring(0, 3);
            else
                N[0] = str;

            if (str.length() >= 6) {
                N[1] = str.substring(3, 6);
                N[2] = str.substring(6);
            } else if (str.length() > 3) {
                N[1] = str.substring(3);
            }

            StringBuffer formatedNumber = new StringBuffer();
            if (N[0].length() > 0) {
                if (N[0].length() == 3) {
                    formatedNumber.append("(");
                    formatedNumber.append(N[0]);
                    formatedNumber.append(")");
                } else {
                    formatedNumber.append(N[0]);
                }
            }
            if (N[1].length() > 0) {
                formatedNumber.append(N[1]);
                if (N[1].length() == 3) {
                    formatedNumber.append("-");
                }
            }
            if (N[2].length() > 0) {
                formatedNumber.append(N[2]);
            }

            // The listener is removed around setText so this method is not re-entered by its own
            // edit. The cursor is then moved to the end.
            edTxt.removeTextChangedListener(this);
            edTxt.setText(formatedNumber.toString());
            edTxt.setSelection(edTxt.getText().toString().length());
            edTxt.addTextChangedListener(this);
        } else {
            edTxt.removeTextChangedListener(this);
            edTxt.setText("");
            edTxt.addTextChangedListener(this);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
