package cz.dorvezo.softphone.message.mvxview;

import androidx.annotation.Nullable;

import cz.dorvezo.common.viewmvx.ObservableViewMvx;
import cz.dorvezo.contact.Contact;

import java.util.List;

/**
 * The recipient bar of a new message: the recipients as bubbles, an input for a number or a contact search, and
 * the contacts that match.
 */
public interface AddressViewMvx extends ObservableViewMvx<AddressViewMvx.Listener> {
	/** Adds the address as a recipient, or removes it if it is one already. */
	void addNumberToRecipientsList(String rawAddress, @Nullable Contact contact);

	/** The recipients' canonical addresses. */
	List<String> getRecipientsList();

	/**
	 * Gets what the user does in the bar; registered through the observable view.
	 */
	interface Listener {
		/** The bar's back button was clicked. */
		void onBackClick();

		/** A recipient was added. */
		void onAddressClicked();
	}
}
