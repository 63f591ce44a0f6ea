/*
 * Backs a list in which header and conversation rows come first, followed by contacts supplied by
 * a ContactLoader, and tracks which positions the user has checked. getCount and getItem split
 * positions at the size of mNonContactItems: lower positions index that list, and higher ones are
 * shifted into the loader and wrapped in a new RCItem. getView reuses a view holder stored as the
 * row's tag, binds it by item type, then overlays the check icon for checked positions. Row and
 * photo clicks go to the Listener. The view holder is also a Glide CustomTarget, so contact photos
 * load straight into its icon.
 */
package cz.dorvezo.softphone.message;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.contact.ContactLoader;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.message.data.RCItem;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.ContactCircleView;
import cz.dorvezo.softphone.widget.MultiImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class RecentConversationAdapter extends BaseAdapter
{
	private static final int PREFETCH_SIZE = 10;

	private RecentConversationAdapter.Listener mListener;
	private LayoutInflater mInflater;
	private ContactLoader mContactLoader;

	private ArrayList<RCItem> mRCItemList;
	/**
	 * Holds adapter positions, not items, so a mark stays on whatever row sits at that position
	 * after the data changes.
	 */
	private HashSet<Integer> mItemsToSend = new HashSet<>();

	private ImageLoader mImageLoader;

	private String mSearchString;
	/**
	 * Null until setItems runs; getNonContactItemsSize treats null as an empty list.
	 */
	private ArrayList<RCItem> mNonContactItems;

	public RecentConversationAdapter(ArrayList<RCItem> rcItemList, LayoutInflater inflater, ImageLoader imageLoader, ContactLoader contactLoader, RecentConversationAdapter.Listener listener)
	{
		super();
		mRCItemList = rcItemList;
		mInflater = inflater;
		mImageLoader = imageLoader;
		mContactLoader = contactLoader;
		mListener = listener;
	}

	/**
	 * Does not call notifyDataSetChanged itself; it relies on the contact reload and on callers to
	 * refresh the list.
	 */
	public void setItems(ArrayList<RCItem> items)
	{
		mRCItemList = items;
		setNonContactItems(items);
		mContactLoader.reloadContacts();
	}

	private void setNonContactItems(@Nullable ArrayList<RCItem> items)
	{
		mNonContactItems = new ArrayList<>();
		if (items == null || items.size() == 0)
			return;
		// Reads mRCItemList, which setItems has just set to the same list. Only header and
		// conversation rows are kept, so [header, conversation, contact] keeps 2 items, because
		// contacts come from the loader instead.
		for (int i = 0; i < mRCItemList.size(); i++)
		{
			if (mRCItemList.get(i).getRCItemType() == RCItem.TYPE_HEADER || mRCItemList.get(i).getRCItemType() == RCItem.TYPE_CONVERSATION)
			{
				mNonContactItems.add(mRCItemList.get(i));
			}
		}
	}

	@Override
	public int getCount()
	{
		// For example, 3 non-contact rows plus 5 loaded contacts gives 8.
		return mContactLoader.getCount() + getNonContactItemsSize();
	}

	private int getNonContactItemsSize()
	{
		return mNonContactItems == null ? 0 : mNonContactItems.size();
	}

	public void searchContacts(@NonNull String searchString, Integer maxResultCount)
	{
		mContactLoader.searchContacts(searchString, maxResultCount);
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position)
	{
		// Returns 0 for every position, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public RCItem getItem(int position)
	{
		// With 3 non-contact rows, position 4 maps to loader item 1. A fresh RCItem is created on
		// every call.
		int nonContactItemsSize = getNonContactItemsSize();
		if (position >= nonContactItemsSize)
		{
			return new RCItem(mContactLoader.getItem(position - nonContactItemsSize).contact);
		} else
		{
			return mNonContactItems.get(position);
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final View view;
		RCItemViewHolder viewHolder;
		if (convertView == null)
		{
			viewHolder = new RecentConversationAdapter.RCItemViewHolder(mInflater);
			view = viewHolder.rootView;
		} else
		{
			view = convertView;
			viewHolder = (RCItemViewHolder) view.getTag();
		}
		final RCItem item = getItem(position);
		// Refreshed on every bind, so a recycled holder always toggles the position it currently
		// shows.
		viewHolder.position = position;
		if (item == null)
		{
			return view;
		}
		switch (item.getRCItemType())
		{
			case 3: //section item

				// Hiding the item layout keeps a recycled row's old contact or conversation
				// content out of sight.
				viewHolder.itemView.setVisibility(View.GONE);
				viewHolder.headerView.setText(item.getHeaderText());
				viewHolder.headerView.setVisibility(View.VISIBLE);
				break;

			case 1: // a conversation item
				setMessageEvent(viewHolder, item);
				viewHolder.itemView.setOnClickListener(v ->
				{
					if (mListener != null)
					{
						mListener.onRCItemClicked(item, view, position);
					}
				});

				break;
			case 2: // a contact item
				setContact(viewHolder, item);
				viewHolder.itemView.setOnClickListener(v ->
				{
					if (mListener != null)
					{
						mListener.onRCItemClicked(item, view, position);
					}
				});

				break;

		}

		// Runs after the type-specific binding, so the visibility it sets for contactImageView
		// overrides what setContact or setMessageEvent chose.
		if (mItemsToSend.contains(position))
		{
			viewHolder.checkIcon.setVisibility(View.VISIBLE);
			viewHolder.contactImageView.setVisibility(View.INVISIBLE);
		} else
		{
			viewHolder.checkIcon.setVisibility(View.INVISIBLE);
			viewHolder.contactImageView.setVisibility(View.VISIBLE);
		}

		// The photo area reports the same click as the row, and it is also attached for header
		// rows.
		viewHolder.userPhotoContainer.setOnClickListener(v ->
		{
			if (mListener != null)
			{
				mListener.onRCItemClicked(item, view, position);
			}
		});
		return view;
	}

	private void setContact(RCItemViewHolder viewHolder, RCItem item)
	{
		viewHolder.iconView.setVisibility(View.VISIBLE);
		viewHolder.contactImageView.setVisibility(View.GONE);
		Contact contact = item.getContact();
		if (contact == null)
			return;
		viewHolder.itemView.setVisibility(View.VISIBLE);
		viewHolder.headerView.setVisibility(View.GONE);
		if (!TextUtils.isEmpty(mSearchString))
		{
			CharSequence textHighlighted = Utils.highlightSearchString(mSearchString, contact.getDisplayName());
			viewHolder.contactName.setText(textHighlighted);
		} else
		{
			viewHolder.contactName.setText(contact.getDisplayName());
		}
		viewHolder.messageText.setVisibility(View.GONE);
		// The default avatar is shown first. A contact with an id and a photo file then gets that
		// bitmap through this holder's onResourceReady.
		setDefaultDrawable(contact, viewHolder);
		if (contact.getContactId() == null)
			return;
		File avatar = contact.getPhotoPath();
		if (avatar != null)
		{
			mImageLoader.asBitmap().load(avatar).into(viewHolder);
		}
	}

	private void setDefaultDrawable(Contact contact, RCItemViewHolder viewHolder)
	{
		setIconDrawable(viewHolder, DrawableUtil.getDefaultAvatarForContact(contact));
	}

	private static void setIconDrawable(RCItemViewHolder viewHolder, Drawable drawable)
	{
		viewHolder.iconView.setImageDrawable(drawable);
		viewHolder.iconView.setVisibility(View.VISIBLE);
	}

	private void setMessageEvent(RecentConversationAdapter.RCItemViewHolder viewHolder, RCItem item)
	{
		viewHolder.iconView.setVisibility(View.GONE);
		viewHolder.contactImageView.setVisibility(View.VISIBLE);
		MessageEvent messageEvent = item.getMessageEvent();
		viewHolder.itemView.setVisibility(View.VISIBLE);
		viewHolder.headerView.setVisibility(View.GONE);
		viewHolder.messageText.setText(MessageUtil.getMessageText(messageEvent));
		EventStream stream = messageEvent.getStream();
		String name = MessageUtil.getChatName(stream);
		viewHolder.contactName.setText(name);
		if (MessageUtil.isGroup(stream))
		{
			// Group avatars skip the disk cache, are cropped to a circle, and show a placeholder
			// built from the chat name until they load.
			mImageLoader.load(stream.getAvatarPath())
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.centerCrop()
					.placeholder(AvatarDrawable.getDefaultGroupImage(name, name))
					.circleCrop()
					.into(viewHolder.contactImageView);
		} else
		{
			mImageLoader.loadEventStreamDrawables(stream, viewHolder.contactImageView);
		}
	}

	/**
	 * The view must be a row root, whose tag the RCItemViewHolder constructor set.
	 */
	public void handleCheckStateChanged(View v)
	{
		RecentConversationAdapter.RCItemViewHolder viewHolder = (RecentConversationAdapter.RCItemViewHolder) v.getTag();
		handleCheckStateChanged(viewHolder);
	}

	/**
	 * Toggles the holder's position in the checked set and updates only this holder's icons,
	 * without notifying the adapter.
	 */
	public void handleCheckStateChanged(RecentConversationAdapter.RCItemViewHolder viewHolder)
	{
		if (mItemsToSend.contains(viewHolder.position))
		{
			viewHolder.checkIcon.setVisibility(View.GONE);
			viewHolder.contactImageView.setVisibility(View.VISIBLE);
			mItemsToSend.remove(viewHolder.position);
		} else
		{
			viewHolder.checkIcon.setVisibility(View.VISIBLE);
			viewHolder.contactImageView.setVisibility(View.INVISIBLE);
			mItemsToSend.add(viewHolder.position);
		}
	}

	/**
	 * Unlike setItems, this does not rebuild mNonContactItems, so getCount and getItem are
	 * unchanged until setItems runs.
	 */
	public void setRCItemList(ArrayList<RCItem> items)
	{
		mRCItemList = items;
	}


	/**
	 * Only used by setContact for highlighting, so it takes effect on the next bind.
	 */
	public void setSearchString(String searchString)
	{
		mSearchString = searchString;
	}

	private static class RCItemViewHolder extends CustomTarget<Bitmap>
	{
		MultiImageView contactImageView;
		TextView headerView;
		TextView contactName;
		TextView messageText;
		RelativeLayout itemView;
		ContactCircleView iconView;
		int position;
		ImageView checkIcon;
		View userPhotoContainer;
		View rootView;

		public RCItemViewHolder(LayoutInflater inflater)
		{
			// Inflated without a parent, and the holder is stored as the root's tag so getView and
			// handleCheckStateChanged can get it back.
			rootView = inflater.inflate(R.layout.recent_conversation_item, null, false);
			rootView.setTag(this);
			headerView = rootView.findViewById(R.id.rc_item_section_name);
			contactImageView = rootView.findViewById(R.id.user_photo_icon);
			contactName = rootView.findViewById(R.id.contact_name);
			messageText = rootView.findViewById(R.id.message_text);
			itemView = rootView.findViewById(R.id.item);
			iconView = rootView.findViewById(R.id.contact_icon);
			userPhotoContainer = rootView.findViewById(R.id.contact_icon_layout);
			checkIcon = rootView.findViewById(R.id.user_photo_check_icon);
		}

		public void setIconBitmap(Bitmap bitmap)
		{
			iconView.setBitmap(bitmap);
		}

		@Override
		public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition)
		{
			setIconBitmap(resource);
		}

		/**
		 * Empty, so a loaded bitmap stays on iconView after Glide clears the request.
		 */
		@Override
		public void onLoadCleared(@Nullable Drawable placeholder)
		{
		}
	}

	/**
	 * Receives clicks on rows and photo areas, with the bound item and its position.
	 */
	public interface Listener
	{
		void onRCItemClicked(@NonNull RCItem item, @NonNull View view, int position);

	}
}
