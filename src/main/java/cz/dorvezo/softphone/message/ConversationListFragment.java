package cz.dorvezo.softphone.message;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;

import cz.dorvezo.app.Application;
import cz.dorvezo.app.Fragment;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.contact.ContactLoader;
import cz.dorvezo.softphone.message.data.RCItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The chats: the conversations, latest first, each with its latest message, then the contacts (narrowed by the
 * search). A conversation opens in {@link MessageDetailActivity}, a contact opens the conversation with its first
 * number; the buttons start a new message or a new group ({@link CreateManageGroupChatActivity}).
 * With the argument {@link #ARG_PICK} a tap instead picks or unpicks the item (sharing into the app picks where to).
 */
public class ConversationListFragment extends Fragment implements Listeners.OnEventsChanged, RecentConversationAdapter.Listener {
	public static final String ARG_PICK = "pick";
	private static final int SEARCH_LIMIT = 50;

	private RecentConversationAdapter mAdapter;
	private ContactLoader mContactLoader;
	private boolean mPickMode;
	private boolean mReloading;
	/** The picked items by their position. */
	private final Map<Integer, RCItem> mPicked = new LinkedHashMap<>();

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.conversation_list_fragment, container, false);
		// Without arguments the fragment opens conversations instead of picking.
		mPickMode = getArguments() != null && getArguments().getBoolean(ARG_PICK);
		mContactLoader = new ContactLoader();
		mAdapter = new RecentConversationAdapter(new ArrayList<>(), inflater, new ImageLoader(Glide.with(this)), mContactLoader, this);
		// Contacts loaded later rebuild the list, so the contacts' header can appear then.
		mContactLoader.setListener(this::reload);
		((ListView) view.findViewById(R.id.conversation_list)).setAdapter(mAdapter);

		EditText search = view.findViewById(R.id.conversation_search);
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				mAdapter.setSearchString(s.toString());
				// An empty search asks for no contacts (limit 0), and any text for at most 50.
				mAdapter.searchContacts(s.toString(), TextUtils.isEmpty(s) ? 0 : SEARCH_LIMIT);
			}
		});
		view.findViewById(R.id.conversation_new_message).setVisibility(mPickMode ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.conversation_new_group).setVisibility(mPickMode ? View.GONE : View.VISIBLE);
		view.findViewById(R.id.conversation_new_message).setOnClickListener(v -> startActivity(new Intent(requireContext(), MessageDetailActivity.class)));
		view.findViewById(R.id.conversation_new_group).setOnClickListener(v -> startActivity(new Intent(requireContext(), CreateManageGroupChatActivity.class)));
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Listens only while started, and reloads here to catch changes missed while stopped.
		Application.listeners.register(this);
		Application.listeners.register(mContactLoader);
		reload();
	}

	@Override
	public void onStop() {
		Application.listeners.unregister(mContactLoader);
		Application.listeners.unregister(this);
		super.onStop();
	}

	@Override
	public void onEventsChanged(@NonNull ChangedEvents changedEvents, @NonNull ChangedStreams changedStreams) {
		// Changes before the view exists are ignored, since onStart loads anyway.
		if (mAdapter != null) reload();
	}

	/** The conversations with messages, under their header; the contacts' header follows if there are contacts. */
	private void reload() {
		if (mReloading) return; // the adapter reloads the contacts, which calls back here
		mReloading = true;
		try {
			ArrayList<RCItem> items = new ArrayList<>();
			items.add(new RCItem(getString(R.string.msg_conversations)));
			for (EventStream stream : Instance.Events.fetch(new StreamQuery()).streams) {
				// The call history is a stream too, but it is not a conversation.
				if (stream.key.equals(StreamQuery.legacyCallHistoryStreamKey())) continue;
				MessageEvent latest = MessageUtil.getLatestMessage(stream);
				// A stream without a message is left out.
				if (latest != null) items.add(new RCItem(latest));
			}
			// Only the contacts' header is added here, and only when the loader has contacts.
			if (mContactLoader.getCount() > 0) items.add(new RCItem(getString(R.string.msg_contacts)));
			mAdapter.setItems(items);
			// the adapter shows the picks by position: what is sent is what is shown picked
			mPicked.keySet().removeIf(position -> position >= mAdapter.getCount());
			// A pick follows its position, not its item. E.g. a pick at position 3 becomes
			// whatever item is at position 3 after the reload.
			mPicked.replaceAll((position, item) -> mAdapter.getItem(position));
		} finally {
			mReloading = false;
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onRCItemClicked(@NonNull RCItem item, @NonNull View view, int position) {
		if (mPickMode) {
			mAdapter.handleCheckStateChanged(view);
			// A second tap on the same position unpicks it. The map keeps the picks in tap order.
			if (mPicked.remove(position) == null) mPicked.put(position, item);
			return;
		}
		EventStream stream = getStream(item);
		// A contact without a phone number opens nothing.
		if (stream != null) {
			startActivity(new Intent(requireContext(), MessageDetailActivity.class).putExtra(MessageDetailActivity.EXTRA_STREAM_KEY, stream.key));
		}
	}

	/** The item's conversation: its own, or the one with the contact's first number. */
	@Nullable
	private static EventStream getStream(@NonNull RCItem item) {
		if (item.getMessageEvent() != null) return item.getMessageEvent().getStream();
		Contact contact = item.getContact();
		Contact.Entry phone = contact == null ? null : contact.getFirstPhone();
		if (phone == null) return null;
		StreamParty party = new StreamParty(phone.uri);
		// The contact's party is matched with the default account before its conversation is
		// looked up.
		party.match(Instance.Registration.getDefaultAccountId());
		return EventStream.getSingle(party, true);
	}

	/** The keys of the picked conversations. */
	@NonNull
	public ArrayList<String> getPickedStreamKeys() {
		ArrayList<String> keys = new ArrayList<>();
		for (RCItem item : mPicked.values()) {
			// Picked contacts and headers have no message and add no key. Contacts come through
			// getPickedNumbers instead.
			if (item.getMessageEvent() != null && item.getMessageEvent().getStream() != null) keys.add(item.getMessageEvent().getStream().key);
		}
		return keys;
	}

	/** The first numbers of the picked contacts. */
	@NonNull
	public ArrayList<String> getPickedNumbers() {
		ArrayList<String> numbers = new ArrayList<>();
		for (RCItem item : mPicked.values()) {
			// Conversations and headers have no contact and add nothing. A contact without a phone
			// is skipped as well.
			Contact.Entry phone = item.getContact() == null ? null : item.getContact().getFirstPhone();
			if (phone != null) numbers.add(phone.uri);
		}
		return numbers;
	}
}
