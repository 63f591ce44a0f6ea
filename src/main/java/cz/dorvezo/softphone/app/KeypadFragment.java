/*
 * Inflates the keypad layout and wires its three views together. Text changes in the number field
 * refresh the T9 contact list and show or hide it. A picked contact writes its number back into
 * the field, which runs the watcher again. The call button dials the trimmed text. The views are
 * held in fields set in onCreateView, so the listeners and dial() rely on that having run first.
 */
package cz.dorvezo.softphone.app;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.softphone.keypad.T9ContactsControl;
import cz.dorvezo.softphone.util.Utils;

/**
 * Home's keypad: the number typed so far, the contacts it matches by T9 (picking one takes its number) and the
 * call button, which dials the number with the tap's dial action.
 */
public class KeypadFragment extends HomeFragment {
    private EditText mNumber;
    private T9ContactsControl mContacts;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.keypad_fragment, container, false);
        mNumber = view.findViewById(R.id.keypad_number);
        mContacts = view.findViewById(R.id.keypad_t9_contacts);

        // Glide.with(this) ties the list's image loads to this fragment's lifecycle.
        mContacts.setImageLoader(new ImageLoader(Glide.with(this)));
        mContacts.setListener(number -> mNumber.setText(number));
        // Hidden until the first edit finds matches.
        mContacts.setVisibility(View.INVISIBLE);
        mNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Visible only while refreshQuery returns true for the whole current text;
                // clearing the field after a dial runs this too.
                mContacts.setVisibility(mContacts.refreshQuery(s.toString()) ? View.VISIBLE : View.INVISIBLE);
            }
        });
        view.findViewById(R.id.keypad_call).setOnClickListener(v -> dial());
        return view;
    }

    private void dial() {
        String number = mNumber.getText().toString().trim();
        // Whitespace-only input dials nothing and stays in the field.
        if (number.isEmpty()) return;

        Utils.performCallAction(number, DialActionSet.dialActionSetForSingleTap(), "keypad", null);
        mNumber.setText(null);
    }
}
