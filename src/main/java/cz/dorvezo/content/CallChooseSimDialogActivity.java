/*
 * Shows a dialog listing the device's telecom phone accounts and calls the number from the
 * intent's "URI" extra through the account the user taps. The activity finishes when an account is
 * picked, when the dialog is cancelled, or when the extra is missing, so it never stays open
 * without a dialog.
 */
package cz.dorvezo.content;

import android.net.Uri;
import android.os.Bundle;
import android.telecom.PhoneAccountHandle;
import android.text.SpannableString;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.util.ViewUtil;

import java.util.List;

/**
 * This activity presents an AlertDialog for selecting a SIM card
 * that shall be used for calling.
 */
public class CallChooseSimDialogActivity extends Activity {
    private static final Log LOG = new Log(CallChooseSimDialogActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String uri = getIntent().getStringExtra("URI");
        // Without the extra there is nothing to dial, so the activity closes right away.
        if (uri == null) {
            LOG.error("CallChooseSimDialogActivity: Key in extras is missing!");
            finish();
            return;
        }

        Uri number = Uri.parse(uri);

        List<PhoneAccountHandle> phoneAccountHandleList = TelecomUtil.getAndroidPhoneAccountHandles();
        PhoneAccountHandle[] phoneAccountHandleArray = phoneAccountHandleList
                .toArray(new PhoneAccountHandle[0]);
        // The names are used at the same indexes as the handle array, so dialog item i always
        // dials handle i.
        CharSequence[] accountNames = TelecomUtil.getAccountNamesForHandles(phoneAccountHandleArray);

        // Wrap the account names as spannables for the dialog items.
        SpannableString[] items = new SpannableString[phoneAccountHandleList.size()];
        // The array is built from the list, so its length matches the size used to allocate items.
        for (int i = 0; i < phoneAccountHandleArray.length; i++) {
            items[i] = new SpannableString(accountNames[i]);
        }

        final Activity activity = this;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setItems(items, (dialogInterface, i) -> {
                    // Here i is the tapped item's position, used to index back into the handle
                    // array.
                    TelecomUtil.callWithAccount(number, phoneAccountHandleArray[i]);
                    activity.finish();
                })
                .setOnCancelListener(dialogInterface -> activity.finish())
                .create();

        ViewUtil.setDialogShowListener(dialog);
        dialog.show();
    }
}
