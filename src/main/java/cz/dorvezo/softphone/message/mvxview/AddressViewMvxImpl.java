/*
 * Builds the recipient picker of a message screen: a row of address bubbles plus a text input, and
 * a contact list that searches as the user types. Each recipient is kept in three places that must
 * stay in step: its canonical address in mListCanonical, its display name at the same index in
 * mListHumanReadable, and its bubble at child index plus one in mAddressLayout, because child 0 is
 * not a recipient. Typed text, a tapped contact and a phone picked in a dialog all add recipients
 * through addNumberToRecipientsList. Deletions go through removeChild so that the three places
 * stay aligned.
 */
package cz.dorvezo.softphone.message.mvxview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilter;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.contact.ContactAdapter;
import cz.dorvezo.softphone.contact.ContactListView;
import cz.dorvezo.softphone.contact.ContactLoader;
import cz.dorvezo.softphone.contact.PhoneNumberAdapter;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.message.AddressEditText;
import cz.dorvezo.softphone.message.AddressLayout;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.FloatActionButton;
import cz.dorvezo.softphone.widget.ImageButton;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class AddressViewMvxImpl extends BaseObservableViewMvx<AddressViewMvx.Listener> implements AddressViewMvx, ContactAdapter.OnContactClicked {
	private static final Log LOG = new Log(AddressViewMvxImpl.class);
	public static final String RECIPIENT_SEPARATE_SHOW = ", ";
	/**
	 * Result cap passed to searchContacts when the filter changes. SearchTextWatcher passes the
	 * same value as a literal.
	 */
	private static final int SEARCH_LIMIT = 50;

	/**
	 * Counts delete presses on an empty input. At 1 the last bubble is tinted, above 1 the delete
	 * button removes it, and every bubble removal resets it to 0.
	 */
	private int mDelCount;
	private LayoutInflater mInflater;
	ContactLoader mContactLoader;
	private ContactAdapter mAdapter;
	private ImageLoader mImageLoader;
	private List<String> mListCanonical;
	private List<String> mListHumanReadable;
	private InputMethodManager mInputMethodManager;
	private ImageButton mBackButton;
	private FloatActionButton mDeleteButton;
	AddressEditText mAddressInput;
	/**
	 * The pending debounced search. SearchTextWatcher cancels it before posting a new one, so only
	 * one search waits on the handler at a time.
	 */
	Runnable mSearchRunnable;
	private final View mAddressContainerView;
	private AddressLayout mAddressLayout;
	private ContactListView mContactList;
	private TextView mRecipientsView;
	private TextView mContactFilter;
	private int mColor;

	public AddressViewMvxImpl(@NonNull Context context, @NonNull Lifecycle lifecycle, @Nullable ViewGroup viewGroup, @NonNull ContactLoader contactLoader, @NonNull ImageLoader imageLoader) {
		mInflater = LayoutInflater.from(context);
		setRootView(mInflater.inflate(R.layout.address_layout, viewGroup));

		mContactLoader = contactLoader;
		mAdapter = new ContactAdapter(context, lifecycle, imageLoader, mContactLoader);
		mAdapter.setShowActions(false);
		mAdapter.setOnContactClicked(this);
		mImageLoader = imageLoader;
		// Every loader update refreshes the contact list adapter.
		mContactLoader.setListener(() -> mAdapter.notifyDataSetChanged());
		mListCanonical = new ArrayList<>();
		mListHumanReadable = new ArrayList<>();
		mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

		mBackButton = (ImageButton) findViewById(R.id.back_btn);
		mDeleteButton = (FloatActionButton) findViewById(R.id.delete_btn);
		mAddressInput = (AddressEditText) findViewById(R.id.address_input);
		mAddressContainerView = findViewById(R.id.address_container);
		mAddressLayout = (AddressLayout) findViewById(R.id.addressbar);
		mContactList = (ContactListView) findViewById(R.id.contactListView);
		mRecipientsView = (TextView) findViewById(R.id.address_text);
		mContactFilter = (TextView) findViewById(R.id.button_contact_filter);
		mContactList.setAdapter(mAdapter);

		// Normal bubble background. handleDelKey swaps in a separate color on the bubble marked
		// for deletion.
		mColor = getColor(R.color.address_bubble_bg);

		int colorPressed = getColor(R.color.call_action_button_pressed_bg);
		mBackButton.setBackgroundRippleColor(colorPressed, 1);
		mBackButton.setIconDrawable(DrawableUtil.getRtlMirroredDrawable(getDrawable(R.drawable.ic_arrow_back_24dp)));
		mDeleteButton.setBackgroundRippleColor(colorPressed, 1);
		mDeleteButton.setIconDrawable(getDrawable(R.drawable.ic_close_24dp));

		mBackButton.setOnClickListener(mBackClickListener);
		mDeleteButton.setOnClickListener(mDeleteKeyClickListener);
		mRecipientsView.setOnClickListener((v) -> showRecipientsInBubble());
		// On focus loss, leftover typed text is committed. For example, "Ann, 123" splits into
		// "Ann" and "123", each is added as a recipient, and then the field is cleared.
		mAddressInput.setOnFocusChangeListener((v, hasFocus) -> {
			if (!hasFocus) {
				String numString = getInputAddress();
				if (!TextUtils.isEmpty(numString)) {
					final String[] nums = numString.split(RECIPIENT_SEPARATE_SHOW);
					for (String num : nums) {
						addNumberToRecipientsList(num, null);
					}

					mAddressInput.setText("");
				}
			} else {
				// Posted to the input's queue so the keyboard is requested after this focus
				// callback returns.
				mAddressInput.post(() -> mInputMethodManager.showSoftInput(mAddressInput, InputMethodManager.SHOW_IMPLICIT));
			}
		});
		mAddressInput.requestFocus();

		// Soft-keyboard DEL only tints or focuses the last bubble through handleDelKey. Removing a
		// focused bubble is handled by that bubble's own key listener.
		mAddressInput.setOnSoftKeyListener(event -> {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
					handleDelKey();
				}
			}
		});

		mAddressInput.addTextChangedListener(new SearchTextWatcher(this));
		RelativeLayout.LayoutParams inputSearchParams = (RelativeLayout.LayoutParams) mAddressContainerView.getLayoutParams();
		ContactFilter filter = ContactFilterHelper.getCurrentContactFilter();

		// With several contact sources, the filter button is shown and the input container is
		// placed below it. Otherwise the filter is hidden, the back button is centred vertically,
		// and the container sits at its end.
		if (ContactFilterHelper.isMultipleContactSources()) {
			mContactFilter.setVisibility(View.VISIBLE);
			mContactFilter.setText(filter.getLabel());
			inputSearchParams.addRule(RelativeLayout.BELOW, R.id.button_contact_filter);
			mContactFilter.setOnClickListener((v) -> {
				// Checked again on each click, so the handler does nothing once only one source
				// remains.
				if (!ContactFilterHelper.isMultipleContactSources()) {
					return;
				}

				PopupMenu popup = new PopupMenu(getContext(), v);
				ContactFilterHelper.populateMenu(popup.getMenu());
				ViewUtil.API.applyFontToMenu(popup.getMenu(), true);
				popup.setOnMenuItemClickListener(item -> {
					mContactLoader.setGuiFilter(ContactFilterHelper.filterFromMenuItemId(item.getItemId()));

					final String text = mAddressInput.getText().toString();
					if (!TextUtils.isEmpty(text)) {
						// Re-run the current search with the newly selected filter
						mContactLoader.searchContacts(text, SEARCH_LIMIT);
					}

					// Shows the chosen filter's menu title on the button.
					mContactFilter.setText(item.toString());

					return true;
				});
				popup.show();
			});
		} else {
			RelativeLayout.LayoutParams backImageParams = (RelativeLayout.LayoutParams) mBackButton.getLayoutParams();
			backImageParams.addRule(RelativeLayout.CENTER_VERTICAL);
			mBackButton.setLayoutParams(backImageParams);
			inputSearchParams.addRule(RelativeLayout.END_OF, R.id.back_btn);
			mContactFilter.setVisibility(View.GONE);
		}
		// Applied after the branch so the rule added in either case takes effect.
		mAddressContainerView.setLayoutParams(inputSearchParams);
	}

	View.OnClickListener mBackClickListener = view -> {
		for (Listener listener : getListeners()) {
			listener.onBackClick();
		}
	};

	/**
	 * If the input has text or there is no bubble, the press clears the input. If the input is
	 * empty and bubbles exist, the first press tints the last bubble (mDelCount 0 to 1). The
	 * second press focuses it (1 to 2); since the count is then above 1, it removes the bubble and
	 * resets the count.
	 */
	View.OnClickListener mDeleteKeyClickListener = view -> {
		if (!handleDelKey()) {
			mAddressInput.setText("");
		} else if (mDelCount > 1) {
			final View lastChild = mAddressLayout.getChildAt(mAddressLayout.getChildCount() - 1);
			final String canonical = (String) lastChild.getTag();
			// The -1 turns the child index into the list index that removeChild expects.
			removeChild(mAddressLayout.indexOfChild(lastChild) -1, canonical);
			mDelCount = 0;
		}
	};

	/**
	 * The bubble's tag holds its canonical address. Its key listener lets a focused bubble be
	 * deleted with DEL.
	 */
	private View createRecipientsBubble(ContactId contactId, String numberName, String canonical, int contactIdentifier) {
		View recipientsBubble = mInflater.inflate(R.layout.address_bubble, null);
		TextView nameView = (TextView) recipientsBubble.findViewById(R.id.name_view);
		ImageView photoView = (ImageView) recipientsBubble.findViewById(R.id.photo_view);
		recipientsBubble.setBackground(DrawableUtil.getRoundRect(mColor, Units.dp(15.0f)));
		if (contactId != null) {
			// The avatar loads asynchronously and only when the address matched a contact id.
			// Otherwise the photo view is not set here.
			mImageLoader.loadContactAvatar(contactId, false, bitmap -> {
				Drawable drawable = AvatarDrawable.getDrawableFromBitmap(bitmap, numberName, canonical);
				photoView.setImageDrawable(drawable);
			});
		}

		nameView.setText(numberName);

		recipientsBubble.setTag(canonical);
		// DEL is consumed whenever it reaches the bubble but removes it only when the bubble is
		// focused. The counter reset makes the next delete sequence start from scratch.
		recipientsBubble.setOnKeyListener((view, keyCode, event) -> {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					if (view.isFocused()) {
						removeChild(mAddressLayout.indexOfChild(view) -1, canonical);
						mDelCount = 0;
					}
					return true;
				}
			}
			return false;
		});
		recipientsBubble.setClickable(true);

		return recipientsBubble;
	}

	/**
	 * Checks if passed string is valid number and adds it to Recipients list and show on the
	 * address bar. If the number is already in the list, it is removed instead.
	 *
	 * @param rawAddress Address in string.
	 * @param contact Optional Contact. If contact is passed, its display name is used as numberName.
	 */
	@Override
	public void addNumberToRecipientsList(String rawAddress, @Nullable Contact contact) {
		// Whitespace is trimmed and the number stripped. If nothing remains, the call adds and
		// removes nothing.
		String strippedNumber = rawAddress.trim();
		strippedNumber = Utils.stripNumber(strippedNumber, strippedNumber);
		if (TextUtils.isEmpty(strippedNumber)) {
			return;
		}
		String numberName = rawAddress;
		// The StreamParty built from the raw address supplies the display name and contact id used
		// for the bubble.
		final StreamParty party = new StreamParty();
		party.setCurrentTransportUri(rawAddress);
		party.match(null);

		if (!TextUtils.isEmpty(party.displayName)) {
			numberName = party.displayName;
		}

		final int hashCode = party.hashCode();
		// try-with-resources closes the resolved address once its canonical and human-readable
		// forms have been read.
		try (final ResolvedPeerAddress peerAddress = new ResolvedPeerAddress(strippedNumber)) {
			String canonical = peerAddress.get();

			// Adding an address that is already present works as a toggle: the existing entry is
			// removed. So this method never stores a duplicate canonical address.
			if (mListCanonical.contains(canonical)) {
				// the number is in the list, remove it
				int loc = -1;
				for (int i = 0; i < mListCanonical.size(); i++) {
					if (mListCanonical.get(i).equals(canonical)) {
						loc = i;
						break;
					}
				}
				removeChild(loc, canonical);
			} else {
				// Name priority: a passed contact's display name, then the matched display name,
				// then the raw address. The human-readable form is used only if the name is empty.
				if (TextUtils.isEmpty(numberName)) {
					numberName = peerAddress.getHumanReadable();
				}

				if (contact != null) {
					numberName = contact.getDisplayName();
				}

				mAddressLayout.addView(createRecipientsBubble(party.contactId, numberName, canonical, hashCode));

				final ContactId contactId = party.contactId;

				// The hint is cleared as soon as at least one bubble exists next to child 0.
				if (mAddressLayout.getChildCount() > 1) {
					mAddressInput.setHint("");
				}

				// Both lists are appended in bubble order, keeping list index i tied to child i+1.
				mListCanonical.add(canonical);
				mListHumanReadable.add(numberName);

				// Listeners are told after the lists are updated, so they see the new recipient.
				for (Listener listener : getListeners()) {
					listener.onAddressClicked();
				}
			}
		}
	}

	/**
	 * Switches from the collapsed text summary back to the editable bubbles and the contact list.
	 */
	private void showRecipientsInBubble() {
		mAddressLayout.setVisibility(View.VISIBLE);
		mAddressInput.requestFocus();
		mRecipientsView.setVisibility(View.GONE);
		mContactList.setVisibility(View.VISIBLE);
	}

	private String getInputAddress() {
		return mAddressInput.getText().toString().trim();
	}

	/**
	 * Removes the recipient at the given index from the lists and its bubble from the address bar.
	 */
	private void removeChild(int index, String canonical) {
		mListCanonical.remove(index);
		mListHumanReadable.remove(index);
		mAddressLayout.removeView(mAddressLayout.getChildAt(index + 1));
		if (mAddressLayout.getChildCount() == 1) {
			mAddressInput.setHint(getString(R.string.lbl_to));
		}
	}

	/**
	 * Handle Delete button to remove Recipients Bubble
	 *
	 * @return true if the input is empty and there is a bubble to delete.
	 */
	private boolean handleDelKey() {
		// Read before the check but used only when at least one bubble exists.
		final View lastChild = mAddressLayout.getChildAt(mAddressLayout.getChildCount() - 1);
		if (TextUtils.isEmpty(getInputAddress()) && mAddressLayout.getChildCount() > 1) {
			// On the second press, or if the bubble already has focus, focus moves to it.
			// Otherwise the press only recolors the bubble as a warning.
			if (mDelCount == 1 || lastChild.hasFocus()) {
				lastChild.requestFocus();
			} else {
				lastChild.setBackground(DrawableUtil.getRoundRect(getColor(R.color.address_bubble_del_bg), Units.dp(15.0f)));
			}
			// Incremented on every handled press; mDeleteKeyClickListener reads it to decide
			// removal.
			mDelCount++;
			return true;
		}
		return false;
	}

	/**
	 * Recipient list in string separated by ', '
	 */
	private String getRecipients() {
		// Example: ["Ann", "Bob"] builds "Ann, Bob, " and cutting the last two characters gives
		// "Ann, Bob". An empty list gives "".
		StringBuilder builder = new StringBuilder();
		for (String item : mListHumanReadable) {
			builder.append(item);
			builder.append(RECIPIENT_SEPARATE_SHOW);
		}
		if (builder.length() > 2) {
			builder.delete(builder.length() - 2, builder.length());
		}
		return builder.toString();
	}

	/**
	 * List of Canonical numbers in Recipients Bubble
	 */
	@Override
	public List<String> getRecipientsList() {
		// Returns the live internal list, not a copy, so callers see later additions and removals.
		return mListCanonical;
	}

	public void setRecipientsList(List<String> list) {
		// Replaces only the canonical list; the name list and the bubbles are left unchanged.
		mListCanonical = list;
	}

	public void setNextFocusDown(int id) {
		mAddressInput.setNextFocusDownId(id);
	}

	public void onDestroy() {

	}

	@Override
	public void onContactClicked(@NonNull Contact contact, @NonNull ContactAdapter.ClickType clickType) {
		// A contact with no phones is ignored. One phone is added directly, and several open a
		// chooser dialog.
		List<Contact.Entry> phones = contact.getPhones();
		if (phones == null || phones.size() == 0) {
			return;
		}

		if (phones.size() > 1) {
			displayContactListDialog(contact);
		} else {
			// The contact is passed so its display name labels the bubble. Clearing the input also
			// re-runs the watcher with empty text.
			addNumberToRecipientsList(phones.get(0).uri, contact);
			mAddressInput.setText("");
			mAddressInput.requestFocus();
		}
	}

	private void displayContactListDialog(@NonNull Contact contact) {
		Context context = getContext();
		// The dialog is built on the app Activity. With any other context the method only logs and
		// returns.
		if (!(context instanceof Activity)) {
			LOG.warning("Don't have activity context!");
			return;
		}

		Activity activity = (Activity) context;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		View contactListLayout = mInflater.inflate(R.layout.contact_select, null);
		builder.setView(contactListLayout);
		ListView phoneList = (ListView) contactListLayout.findViewById(R.id.phone_list);
		TextView nameView = (TextView) contactListLayout.findViewById(R.id.contact_name);

		nameView.setText(contact.getDisplayName());
		PhoneNumberAdapter phoneAdapter = new PhoneNumberAdapter(activity, contact);
		phoneList.setAdapter(phoneAdapter);

		final AlertDialog recipientsDialog = builder.create();

		// The tapped row's position is used as an index into contact.getPhones(); the dialog
		// closes after the number is added.
		phoneList.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
			addNumberToRecipientsList(contact.getPhones().get(position).uri, contact);
			mAddressInput.setText("");
			mAddressInput.requestFocus();
			recipientsDialog.dismiss();
		});


		ViewUtil.setDialogShowListener(recipientsDialog);
		recipientsDialog.show();
	}
}
