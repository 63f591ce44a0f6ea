package cz.dorvezo.softphone.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventAttachment;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.ChangedStreams;
import cz.dorvezo.libsoftphone.event.history.ChangedEvents;
import cz.dorvezo.libsoftphone.event.history.EventPaging;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.softphone.contact.ContactLoader;
import cz.dorvezo.softphone.media.MediaActivity;
import cz.dorvezo.softphone.message.data.GalleryItem;
import cz.dorvezo.softphone.message.mvxview.AddressViewMvx;
import cz.dorvezo.softphone.message.mvxview.AddressViewMvxImpl;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A conversation: the messages of the stream given by "streamKey", and an input that sends a typed message with the
 * attachments picked through {@link MediaActivity}. Without a stream key it is a new message: the recipient bar
 * ({@link AddressViewMvxImpl}) picks the addresses, and sending opens the one-to-one conversation with each.
 * While it is shown, the conversation is marked seen.
 */
public class MessageDetailActivity extends SoftphoneActivity implements Listeners.OnEventsChanged, AddressViewMvx.Listener {
	public static final String EXTRA_STREAM_KEY = "streamKey";
	public static final String EXTRA_SHOW_KEYBOARD = "showKeyboard";
	private static final int REQUEST_CODE_ATTACH = 3001;
	private static final int REQUEST_CODE_GROUP_INFO = 3002;
	private static final int MENU_GROUP_INFO = 1;

	@Nullable private EventStream mEventStream;
	@Nullable private AddressViewMvxImpl mAddressView;
	private ImageLoader mImageLoader;
	private MessageAdapter mAdapter;
	private RecyclerView mMessageList;
	private EditText mInputView;
	private TextView mAttachmentsView;
	private final List<GalleryItem> mAttachments = new ArrayList<>();

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_detail_activity);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mImageLoader = new ImageLoader(Glide.with(this));
		mMessageList = findViewById(R.id.message_list);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setStackFromEnd(true);
		mMessageList.setLayoutManager(layoutManager);
		mAdapter = new MessageAdapter();
		mMessageList.setAdapter(mAdapter);
		mInputView = findViewById(R.id.message_input);
		mAttachmentsView = findViewById(R.id.message_attachments);
		findViewById(R.id.message_send).setOnClickListener(v -> send());
		findViewById(R.id.message_attach).setOnClickListener(v -> pickAttachment());

		String streamKey = getIntent().getStringExtra(EXTRA_STREAM_KEY);
		if (streamKey == null) {
			showRecipientBar();
		} else if (!showStream(EventStream.load(streamKey))) {
			finish();
			return;
		}
		Object showKeyboard = getIntent().getExtras() == null ? null : getIntent().getExtras().get(EXTRA_SHOW_KEYBOARD);
		if (showKeyboard != null && !Boolean.FALSE.equals(showKeyboard)) {
			mInputView.requestFocus();
			mInputView.post(() -> ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mInputView, InputMethodManager.SHOW_IMPLICIT));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		markSeen();
	}

	/** The conversation shown, or null while a new message is written. */
	@Nullable
	public EventStream getEventStream() {
		return mEventStream;
	}

	/** The engine could not send a message of this conversation. */
	public void messageSendingComplete(@Nullable String messageId) {
		AndroidUtil.toast(true, R.string.msg_not_sent);
		reloadMessages();
	}

	private void showRecipientBar() {
		setTitle(R.string.msg_new_message);
		FrameLayout container = findViewById(R.id.address_bar_container);
		container.setVisibility(View.VISIBLE);
		mMessageList.setVisibility(View.GONE);
		mAddressView = new AddressViewMvxImpl(this, getLifecycle(), container, new ContactLoader(), mImageLoader);
		mAddressView.registerListener(this);
	}

	/** Shows the conversation instead of what was shown; false if there is none. */
	private boolean showStream(@Nullable EventStream stream) {
		if (stream == null) return false;
		mEventStream = stream;
		if (mAddressView != null) {
			mAddressView.unregisterListener(this);
			mAddressView = null;
			FrameLayout container = findViewById(R.id.address_bar_container);
			container.removeAllViews();
			container.setVisibility(View.GONE);
			mMessageList.setVisibility(View.VISIBLE);
		}
		getIntent().putExtra(EXTRA_STREAM_KEY, stream.key);
		setTitle(MessageUtil.getChatName(stream));
		invalidateOptionsMenu();
		reloadMessages();
		if (isActivityResumed()) markSeen();
		return true;
	}

	private void reloadMessages() {
		if (mEventStream == null) return;
		EventQuery query = new EventQuery();
		query.streamKey = mEventStream.key;
		query.eventType = MessageEvent.class;
		EventPaging paging = new EventPaging();
		paging.order = EventPaging.ASCENDING;
		mAdapter.setMessages(Arrays.asList(Instance.Events.fetch(query, paging).events));
		if (mAdapter.getItemCount() > 0) mMessageList.scrollToPosition(mAdapter.getItemCount() - 1);
	}

	/** The conversation is seen, and its notification goes. */
	private void markSeen() {
		if (mEventStream == null) return;
		MessageUtil.markSeen(mEventStream);
		NotificationManagerCompat.from(this).cancel(Utils.getUniqueIdFromString(mEventStream.key));
	}

	@Override
	public void onEventsChanged(@NonNull ChangedEvents changedEvents, @NonNull ChangedStreams changedStreams) {
		if (mEventStream == null || !Arrays.asList(changedStreams.streamKeys).contains(mEventStream.key)) return;
		if (EventStream.load(mEventStream.key) == null) {
			finish();
			return;
		}
		setTitle(MessageUtil.getChatName(mEventStream));
		reloadMessages();
		if (isActivityResumed()) markSeen();
	}

	@Override
	public void onBackClick() {
		finish();
	}

	@Override
	public void onAddressClicked() {
		mInputView.requestFocus();
	}

	/** Sends the typed text and the picked attachments to the conversation, or to each recipient of a new message. */
	private void send() {
		// Moving the focus to the message commits an address still typed in the recipient bar.
		mInputView.requestFocus();
		String text = mInputView.getText().toString().trim();
		if (text.isEmpty() && mAttachments.isEmpty()) return;
		List<EventStream> streams = new ArrayList<>();
		if (mEventStream != null) {
			streams.add(mEventStream);
		} else if (mAddressView != null) {
			String accountId = Instance.Registration.getDefaultAccountId();
			for (String address : mAddressView.getRecipientsList()) {
				StreamParty party = new StreamParty(address);
				party.match(accountId);
				streams.add(EventStream.getSingle(party, true));
			}
		}
		if (streams.isEmpty()) {
			AndroidUtil.toast(false, R.string.msg_add_recipient);
			return;
		}
		for (EventStream stream : streams) {
			MessageEvent message = new MessageEvent();
			if (!text.isEmpty()) message.setBody(text);
			for (GalleryItem item : mAttachments) {
				String type = item.getMimeType() != null ? item.getMimeType() : MediaUtils.getMimeType(item.getUri());
				File file = MediaUtils.copyToAttachment(item.getUri(), type);
				if (file != null) message.addAttachment(new EventAttachment(file, type));
			}
			MessageUtil.postMessage(message, stream);
		}
		mInputView.setText("");
		mAttachments.clear();
		updateAttachmentsView();
		if (mEventStream == null) {
			if (streams.size() == 1) {
				showStream(streams.get(0));
			} else {
				finish();
			}
		}
	}

	private void pickAttachment() {
		String[] sources = {getString(R.string.msg_attach_camera), getString(R.string.msg_attach_gallery), getString(R.string.msg_attach_file)};
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setItems(sources, (d, which) -> {
					Intent intent;
					if (which == 0) intent = MediaActivity.getCameraIntent(this, true, false);
					else if (which == 1) intent = MediaActivity.getGalleryIntent(this, sources[1], false, true, false);
					else intent = MediaActivity.getDocumentsIntent(this, sources[2], true);
					startActivityForResult(intent, REQUEST_CODE_ATTACH);
				})
				.create();
		ViewUtil.setDialogShowListener(dialog);
		dialog.show();
	}

	private void updateAttachmentsView() {
		mAttachmentsView.setVisibility(mAttachments.isEmpty() ? View.GONE : View.VISIBLE);
		mAttachmentsView.setText(AndroidUtil.getString(R.plurals.msg_attachments, mAttachments.size()));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null) return;
		if (requestCode == REQUEST_CODE_ATTACH) {
			Parcelable[] items = data.getParcelableArrayExtra(MediaActivity.RESULT_EXTRA_GALLERY_ITEMS);
			if (items != null) {
				for (Parcelable item : items) mAttachments.add((GalleryItem) item);
			}
			updateAttachmentsView();
		} else if (requestCode == REQUEST_CODE_GROUP_INFO && data.getBooleanExtra(CreateManageGroupChatActivity.EXTRA_LEAVE_GROUP, false)) {
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (MessageUtil.isGroup(mEventStream)) menu.add(Menu.NONE, MENU_GROUP_INFO, Menu.NONE, R.string.msg_group_info);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		if (item.getItemId() == MENU_GROUP_INFO && mEventStream != null) {
			startActivityForResult(new Intent(this, CreateManageGroupChatActivity.class)
					.putExtra(CreateManageGroupChatActivity.EXTRA_STREAM_KEY, mEventStream.key), REQUEST_CODE_GROUP_INFO);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The messages, the outgoing ones on the right; a group's incoming ones name their sender. */
	private class MessageAdapter extends RecyclerView.Adapter<MessageHolder> {
		@NonNull private List<Event> mMessages = new ArrayList<>();

		void setMessages(@NonNull List<Event> messages) {
			mMessages = messages;
			notifyDataSetChanged();
		}

		@NonNull
		@Override
		public MessageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			return new MessageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.message_detail_item, parent, false));
		}

		@Override
		public void onBindViewHolder(@NonNull MessageHolder holder, int position) {
			holder.bind((MessageEvent) mMessages.get(position));
		}

		@Override
		public int getItemCount() {
			return mMessages.size();
		}
	}

	private class MessageHolder extends RecyclerView.ViewHolder {
		private final View mBubble;
		private final TextView mSenderView;
		private final ImageView mImageView;
		private final TextView mTextView;
		private final TextView mInfoView;

		MessageHolder(@NonNull View itemView) {
			super(itemView);
			mBubble = itemView.findViewById(R.id.message_bubble);
			mSenderView = itemView.findViewById(R.id.message_sender);
			mImageView = itemView.findViewById(R.id.message_image);
			mTextView = itemView.findViewById(R.id.message_text);
			mInfoView = itemView.findViewById(R.id.message_info);
		}

		void bind(@NonNull MessageEvent message) {
			boolean incoming = message.getDirection() == Event.DIRECTION_INCOMING;
			((FrameLayout.LayoutParams) mBubble.getLayoutParams()).gravity = incoming ? Gravity.START : Gravity.END;
			mSenderView.setVisibility(incoming && MessageUtil.isGroup(mEventStream) ? View.VISIBLE : View.GONE);
			mSenderView.setText(MessageUtil.getEventAddress(message));
			File image = null;
			for (int i = 0; i < message.getAttachmentCount() && image == null; i++) {
				EventAttachment attachment = message.getAttachmentAt(i);
				if (MediaType.fromMimeType(attachment.getContentType()) == MediaType.IMAGE) image = attachment.getContent();
			}
			mImageView.setVisibility(image == null ? View.GONE : View.VISIBLE);
			if (image != null) mImageLoader.load(image).into(mImageView);
			mTextView.setText(MessageUtil.getMessageText(message));
			String time = DateFormat.getTimeFormat(itemView.getContext()).format(message.getTimestamp().toDate());
			String status = incoming ? null : message.getAttribute("status");
			mInfoView.setText(TextUtils.isEmpty(status) ? time : getString(R.string.msg_info, time, status));
		}
	}
}
