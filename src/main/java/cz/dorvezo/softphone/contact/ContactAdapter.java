/*
 * The adapter reads its rows straight from the ContactLoader, so the count and the contact at each
 * position are the loader's at the time of binding. For the list to follow reloads, the loader's
 * listener must call notifyDataSetChanged. A lifecycle observer has the loader hear engine contact
 * changes from start to stop and reloads it on each start. Each holder keeps the contact it shows,
 * and its call button and gesture handlers read that contact when clicked.
 */
package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.app.Application;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.GestureDetector;

/**
 * The rows of a {@link ContactListView}: the contacts that a {@link ContactLoader} loaded. While the lifecycle is
 * started, the loader follows changes of the contacts. A tap, double tap or long press on a row goes to the
 * {@link OnContactClicked} listener; the row's call button (with actions shown) calls the first number.
 */
public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactHolder> {
	public enum ClickType {
		SingleTapConfirmed, DoubleTap, LongPress
	}

	public interface OnContactClicked {
		void onContactClicked(@NonNull Contact contact, @NonNull ClickType clickType);
	}

	@NonNull private final LayoutInflater mInflater;
	@NonNull private final ImageLoader mImageLoader;
	@NonNull private final ContactLoader mContactLoader;
	private boolean mShowActions = true;
	@Nullable private OnContactClicked mOnContactClicked;

	public ContactAdapter(@NonNull Context context, @NonNull Lifecycle lifecycle, @NonNull ImageLoader imageLoader, @NonNull ContactLoader contactLoader) {
		mInflater = LayoutInflater.from(context);
		mImageLoader = imageLoader;
		mContactLoader = contactLoader;
		// Registration on ON_START pairs with unregistration on ON_STOP. The reload on start picks
		// up changes made while stopped, when the loader was not listening.
		lifecycle.addObserver((LifecycleEventObserver) (owner, event) -> {
			if (event == Lifecycle.Event.ON_START) {
				Application.listeners.register(mContactLoader);
				mContactLoader.reloadContacts();
			} else if (event == Lifecycle.Event.ON_STOP) {
				Application.listeners.unregister(mContactLoader);
			}
		});
	}

	public void setShowActions(boolean showActions) {
		mShowActions = showActions;
		// Every row is bound again, because the call button's visibility depends on this flag.
		notifyDataSetChanged();
	}

	public void setOnContactClicked(@Nullable OnContactClicked onContactClicked) {
		mOnContactClicked = onContactClicked;
	}

	@NonNull
	@Override
	public ContactHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new ContactHolder(mInflater.inflate(R.layout.contact_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(@NonNull ContactHolder holder, int position) {
		// The position must lie within the loader's current item count.
		Contact contact = mContactLoader.getItem(position).contact;
		holder.contact = contact;
		Contact.Entry phone = contact.getFirstPhone();
		holder.nameView.setText(contact.getDisplayName());
		holder.numberView.setText(phone == null ? "" : phone.uri);
		// Example: a contact without a phone shows an empty number and no call button, even with
		// actions on.
		holder.callView.setVisibility(mShowActions && phone != null ? View.VISIBLE : View.GONE);
		// The placeholder is set first, so a reused row does not keep the previous contact's
		// avatar while the new one loads.
		holder.avatarView.setImageResource(R.drawable.avatar);
		String uri = phone == null ? null : phone.uri;
		mImageLoader.loadContactAvatar(contact, false, bitmap -> {
			// Holders are reused. If the row was bound to another contact before the image
			// arrived, the image is dropped instead of painting the wrong avatar.
			if (holder.contact == contact) {
				holder.avatarView.setImageDrawable(AvatarDrawable.getDrawableFromBitmap(bitmap, contact.getDisplayName(), uri));
			}
		});
	}

	@Override
	public int getItemCount() {
		return mContactLoader.getCount();
	}

	private void onClicked(@Nullable Contact contact, @NonNull ClickType clickType) {
		// Clicks on a holder that has not been bound yet, or made while no listener is set, are
		// ignored.
		if (contact != null && mOnContactClicked != null) mOnContactClicked.onContactClicked(contact, clickType);
	}

	public class ContactHolder extends RecyclerView.ViewHolder {
		/**
		 * Set on every bind; the click handlers read this field when clicked, so they always act
		 * on the contact the row shows now.
		 */
		@Nullable Contact contact;
		final ImageView avatarView;
		final TextView nameView;
		final TextView numberView;
		final ImageView callView;

		ContactHolder(@NonNull View itemView) {
			super(itemView);
			avatarView = itemView.findViewById(R.id.contact_avatar);
			nameView = itemView.findViewById(R.id.contact_name);
			numberView = itemView.findViewById(R.id.contact_phone);
			callView = itemView.findViewById(R.id.contact_call);
			callView.setOnClickListener(v -> {
				// The first number is looked up at click time and called with the single-tap dial
				// actions; a contact without numbers does nothing.
				Contact.Entry phone = contact == null ? null : contact.getFirstPhone();
				if (phone != null) Utils.performCallAction(phone.uri, DialActionSet.dialActionSetForSingleTap(), "contact_list", null);
			});
			new GestureDetector("contact_list", new GestureDetector.GestureListener() {
				@Override
				public void onClick(View v) {
					onClicked(contact, ClickType.SingleTapConfirmed);
				}

				@Override
				public void onDoubleClick(View v) {
					onClicked(contact, ClickType.DoubleTap);
				}

				@Override
				public boolean onLongClick(View v) {
					onClicked(contact, ClickType.LongPress);
					return true;
				}
			}).setToView(itemView);
		}
	}
}
