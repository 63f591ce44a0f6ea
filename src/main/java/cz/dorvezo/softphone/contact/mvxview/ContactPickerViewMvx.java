/*
 * Defines the contract between a contact picker screen and its controller. The view takes toolbar
 * menu calls and receives the current participant list. A registered Listener is told about search
 * text, chosen contacts and filters, participant removal, done and back.
 */
package cz.dorvezo.softphone.contact.mvxview;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import cz.dorvezo.common.viewmvx.ObservableViewMvx;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilter;
import cz.dorvezo.softphone.message.data.Participant;

public interface ContactPickerViewMvx extends ObservableViewMvx<ContactPickerViewMvx.Listener> {
    void onParticipantsChanged(ContactPickerViewMvx.ParticipantList participants);

    boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu);

    boolean onOptionsItemSelected(MenuItem item);

    Toolbar getSupportActionBar();

    void setTitle(@NonNull String title);

    interface Listener {
        void onSearchQueryChanged(@NonNull String query);

        void onDoneClicked();

        void onBackPressed();

        void onContactClicked(@NonNull Contact contact);

        void onDeleteParticipantClicked(@NonNull Participant participant);

        void onContactFilterSelected(@NonNull ContactFilter filter);
    }

    /**
     * Read-only, position-indexed access to the chosen participants, with valid positions from 0
     * to getCount() minus 1.
     */
    interface ParticipantList {
        int getCount();

        Participant getParticipant(int position);
    }
}
