/*
 * Shows a preview of an image, video or text received in the launching intent, then sends it with
 * the typed text to every event stream built from the contact and stream lists in the intent
 * extras. onCreate inflates the layout, and initControls looks up the views, runs loadIntentMedia
 * and builds mEventStreams. loadIntentMedia sets mMediaType and mContentUri from the intent, and
 * sendMessage checks both before posting anything. Sending loops over the streams, posting either
 * an attachment message through MediaUtils or a plain MessageEvent, and then closes with
 * RESULT_OK.
 */
package cz.dorvezo.softphone.message;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.internal.MediaType;
import cz.dorvezo.softphone.app.SoftphoneActivity;
import cz.dorvezo.softphone.util.MediaUtils;
import cz.dorvezo.softphone.util.Utils;

import java.util.ArrayList;

public class PreviewActivity extends SoftphoneActivity
{
	public static final Log LOG = new Log(PreviewActivity.class);

	/**
	 * Extra keys for the string lists that Utils.setupEventStreams turns into mEventStreams.
	 */
	public static final String SELECTED_CONTACT_LIST = "SELECTED_CONTACT_LIST";
	public static final String SELECTED_STREAM_LIST = "SELECTED_STREAM_LIST";

	private ImageView mPreviewImageView;

	private VideoView mPreviewVideoView;

	private EditText mMessageView;

	private Uri mContentUri;

	/**
	 * Set to true by showVideo and to false by showImage; onDestroy only stops playback when it is
	 * true.
	 */
	private boolean mIsVideo = false;

	private MediaController mMediaController;

	private FloatingActionButton mSendButton;

	private ArrayList<String> mMessageStreams;

	/**
	 * Filled in initControls; sendMessage does nothing while it is empty.
	 */
	ArrayList<EventStream> mEventStreams = new ArrayList<>();

	private ArrayList<String> mContactNumbers;

	/**
	 * Stays UNKNOWN until loadIntentMedia parses a MIME type, and UNKNOWN blocks sending.
	 */
	private MediaType mMediaType = MediaType.UNKNOWN;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.preview_layout);
		initControls();
	}

	private void initControls()
	{
		mPreviewImageView = findViewById(R.id.image_view);
		mPreviewVideoView = findViewById(R.id.video_view);
		mSendButton = findViewById(R.id.send_button);
		mMessageView = findViewById(R.id.edit_message_view);
		mSendButton.setOnClickListener(v -> sendMessage());
		// Must run after the views are looked up, because showImage, showVideo and the TEXT case
		// all use them.
		loadIntentMedia();

		mContactNumbers = getIntent().getStringArrayListExtra(SELECTED_CONTACT_LIST);
		mMessageStreams = getIntent().getStringArrayListExtra(SELECTED_STREAM_LIST);
		Utils.setupEventStreams(mEventStreams, mContactNumbers, mMessageStreams, Instance.Registration.getDefaultAccountId());
	}

	private void loadIntentMedia()
	{
		Intent intent = getIntent();
		// Each missing piece (intent, extras or MIME type) logs a warning and closes the activity
		// with RESULT_OK, the same result code as a successful send.
		if (intent == null)
		{
			LOG.warning("Null intent obtained.");
			finishActivity();
			return;
		}

		Bundle extras = intent.getExtras();
		if (extras == null)
		{
			LOG.warning("Intent does not contain extras!");
			finishActivity();
			return;
		}

		String type = intent.getType();
		if (TextUtils.isEmpty(type))
		{
			LOG.warning("Intent does not contain type!");
			finishActivity();
			return;
		}

		// EXTRA_STREAM may be absent, which leaves mContentUri null; showImage and showVideo then
		// do nothing, and sendMessage refuses multimedia types.
		Uri uri = (Uri) extras.get(Intent.EXTRA_STREAM);
		String messageText = extras.getString(Intent.EXTRA_TEXT, null);
		mMediaType = MediaType.fromMimeType(type);
		mContentUri = uri;
		switch (mMediaType)
		{
			case IMAGE:
				showImage();
				break;
			case VIDEO:
				showVideo();
				break;
			case TEXT:
				mPreviewVideoView.setVisibility(View.GONE);
				mPreviewImageView.setVisibility(View.GONE);
				mMessageView.setText(messageText);
				break;
			// AUDIO has no case here, so it lands in default with the other types. mMediaType
			// still keeps the parsed value, though.
			case UNKNOWN:
			default:
				LOG.fail("Invalid type of media passed: " + intent.getType());
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Only a video that is still playing needs stopping; the null check covers a view that was
		// never found.
		if (mIsVideo && mPreviewVideoView != null && mPreviewVideoView.isPlaying())
		{
			mPreviewVideoView.stopPlayback();
		}
	}

	private void showVideo()
	{
		if (mContentUri != null)
		{
			mPreviewVideoView.setVisibility(View.VISIBLE);
			mPreviewImageView.setVisibility(View.GONE);
			mMediaController = new MediaController(this);
			mMediaController.setAnchorView(mPreviewVideoView);
			mPreviewVideoView.setVideoURI(mContentUri);
			mPreviewVideoView.requestFocus();
			mPreviewVideoView.setMediaController(mMediaController);
			mMediaController.setVisibility(View.VISIBLE);
			// Puts the video surface above the window so it is not hidden behind the other views.
			mPreviewVideoView.setZOrderOnTop(true);
			mIsVideo = true;
			mPreviewVideoView.setOnPreparedListener(p -> onPrepared(p));

		}
	}

	private void showImage()
	{
		if (mContentUri != null)
		{
			// If the bitmap cannot be decoded, the send button is disabled and the image view
			// keeps whatever it held before.
			Bitmap bitmap = MediaUtils.getBitmap(mContentUri);
			if (bitmap != null)
			{
				mPreviewImageView.setImageBitmap(bitmap);
				mSendButton.setEnabled(true);
				mPreviewVideoView.setVisibility(View.GONE);
				mIsVideo = false;
			} else
			{
				mSendButton.setEnabled(false);
			}
		}
	}

	private void onPrepared(MediaPlayer mediaPlayer)
	{
		mPreviewVideoView.seekTo(0);
		// The size listener can only be registered on the prepared MediaPlayer, so it is added
		// here and not in showVideo.
		mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> onVideoSizeChanged(mp, width, height));
	}

	private void onVideoSizeChanged(MediaPlayer mp, int width, int height)
	{
		// Re-attaches and re-anchors the controller so it is placed against the resized video
		// view.
		mPreviewVideoView.setMediaController(mMediaController);
		mMediaController.setAnchorView(mPreviewVideoView);
	}

	@NonNull
	private String getMessage()
	{
		// Never returns null, so the send helpers always get at least an empty body.
		return TextUtils.isEmpty(mMessageView.getText()) ? "" : mMessageView.getText().toString();
	}

	private void sendMessage()
	{
		if (mEventStreams == null || mEventStreams.size() == 0 || mMediaType == MediaType.UNKNOWN)
			return;

		// && binds tighter than ||, so this reads as (image, video or audio with no URI) or (TEXT
		// with an empty body). For example, an IMAGE share without EXTRA_STREAM returns here.
		if (isMultiMediaType() && mContentUri == null || mMediaType == MediaType.TEXT && TextUtils.isEmpty(getMessage()))
			return;

		for (EventStream eventStream : mEventStreams)
		{
			if (isMultiMediaType())
			{
				// The typed text goes with every attachment as its body.
				sendMessageWithAttachment(eventStream, getMessage(), mContentUri);
			} else
			{
				sendMessageWithoutAttachment(eventStream, getMessage());
			}
		}

		finishActivity();
	}

	private void sendMessageWithoutAttachment(EventStream eventStream, String body)
	{
		if (eventStream == null)
			return;

		MessageEvent messageEvent = new MessageEvent();
		messageEvent.setStream(eventStream);
		messageEvent.setBody(body);
		MessageUtil.postMessage(messageEvent, eventStream);
	}

	private void finishActivity()
	{
		setResult(RESULT_OK, new Intent());
		finish();
	}

	private void sendMessageWithAttachment(EventStream eventStream, String body, Uri attachmentUri)
	{
		if (eventStream == null)
			return;

		// MediaUtils hands the built MessageEvent to the callback, which sets the body again
		// before posting it to the same stream.
		MediaUtils.getMessageWithAttachment(this, eventStream, body, attachmentUri, messageEvent -> {
			messageEvent.setBody(body);
			MessageUtil.postMessage(messageEvent, eventStream);
		});
	}

	private boolean isMultiMediaType()
	{
		// AUDIO counts as multimedia even though loadIntentMedia shows no preview for it.
		return mMediaType == MediaType.IMAGE || mMediaType == MediaType.VIDEO || mMediaType == MediaType.AUDIO;
	}
}
