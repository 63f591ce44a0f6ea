/*
 * Watches the address input and turns each edit into either a delayed contact search or a
 * committed recipient. Text without the ", " separator schedules a search 200 ms later on the
 * shared handler, after cancelling any pending one. Text that contains the separator commits
 * everything before its last occurrence and clears the input.
 */
package cz.dorvezo.softphone.message.mvxview;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import cz.dorvezo.ali.AndroidUtil;

class SearchTextWatcher implements TextWatcher {
    /**
     * The last text seen; a query equal to it schedules no new search.
     */
    String previousQuery;
    final AddressViewMvxImpl owner;

    SearchTextWatcher(AddressViewMvxImpl owner) {
        this.owner = owner;
        previousQuery = "";
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        AndroidUtil.handler.removeCallbacks(owner.mSearchRunnable);
        String query = s.toString();
        final int lastSperatorPos = query.lastIndexOf(AddressViewMvxImpl.RECIPIENT_SEPARATE_SHOW);
        if (lastSperatorPos == -1) {
            if (!query.equals(previousQuery)) {
                owner.mSearchRunnable = () -> owner.mContactLoader.searchContacts(query, 50);
                AndroidUtil.handler.postDelayed(owner.mSearchRunnable, 200); // Delay searches to see if more input is not forthcoming
            }
        } else {
            // Example: "Ann, " has its separator at 3, so "Ann" is committed. The setText("") call
            // below re-enters this method with empty text.
            final String numString = s.toString().substring(0, lastSperatorPos);
            if (!TextUtils.isEmpty(numString)) {
                owner.addNumberToRecipientsList(numString, null);
            }
            owner.mAddressInput.setText("");
        }

        previousQuery = query;
        // Re-measures the input after its text may have been replaced.
        owner.mAddressInput.requestLayout();
    }
}
