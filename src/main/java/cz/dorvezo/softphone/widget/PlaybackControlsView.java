/*
 * Holds one recording path and creates its MediaPlayer only when play is first pressed. A Runnable
 * posted to AndroidUtil.handler refreshes the seek bar, time and icon while the player plays.
 * Changing the path, choosing delete or leaving the window releases the player and stops the
 * refreshing, so the next play prepares the file again. The seek bar counts milliseconds, with max
 * as the duration and progress as the position, so a drag value goes straight to seekTo.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.DateTimeUtils;

import java.io.IOException;

/**
 * Plays a call's recording: play/pause, a seek bar with the played and whole time, and a menu that deletes the
 * recording (the {@link OnMenuListener} does the deleting).
 */
public class PlaybackControlsView extends LinearLayout {
	private static final Log LOG = new Log(PlaybackControlsView.class);
	private static final int PROGRESS_INTERVAL_MS = 200;

	public interface OnMenuListener {
		/** The user chose to delete the recording. */
		void onDeleteRecording();
	}

	@NonNull private final ImageView mPlayButton;
	@NonNull private final SeekBar mSeekBar;
	@NonNull private final TextView mTimeView;
	@NonNull private final ImageView mMenuButton;
	@Nullable private String mRecording;
	@Nullable private MediaPlayer mPlayer;
	@Nullable private OnMenuListener mMenuListener;

	private final Runnable mProgressUpdater = new Runnable() {
		@Override
		public void run() {
			setPlayerProgress();
			// Re-posts itself only while playing, so a pause or the end of the file ends the
			// chain; togglePlayback starts it again.
			if (mPlayer != null && mPlayer.isPlaying()) AndroidUtil.handler.postDelayed(this, PROGRESS_INTERVAL_MS);
		}
	};

	public PlaybackControlsView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		LayoutInflater.from(context).inflate(R.layout.playback_controls_view, this);
		mPlayButton = findViewById(R.id.playback_play);
		mSeekBar = findViewById(R.id.playback_seek);
		mTimeView = findViewById(R.id.playback_time);
		mMenuButton = findViewById(R.id.playback_menu);
		mPlayButton.setOnClickListener(v -> togglePlayback());
		mMenuButton.setOnClickListener(v -> showMenu());
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Skips the changes that setPlayerProgress makes itself, so those updates do not
				// seek the player back.
				if (fromUser && mPlayer != null) {
					mPlayer.seekTo(progress);
					setPlayerProgress();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	/** The file to play; another file than before stops the playing one. */
	public void setRecording(@Nullable String path) {
		// Passing the same path keeps the player and its position.
		if (mRecording != null && mRecording.equals(path)) return;
		release();
		mRecording = path;
	}

	/** Shows where the playing has got to and whether it plays. */
	public void setPlayerProgress() {
		// With no player, both are 0, so the bar is empty and only the position is shown.
		int position = mPlayer == null ? 0 : mPlayer.getCurrentPosition();
		int duration = mPlayer == null ? 0 : mPlayer.getDuration();
		// getDuration can return -1 when no duration is known, which would give the bar a negative
		// max.
		mSeekBar.setMax(Math.max(duration, 0));
		mSeekBar.setProgress(position);
		// Whole seconds are shown: 65432 ms becomes 65.
		mTimeView.setText(duration > 0
				? DateTimeUtils.formatDuration(position / 1000) + " / " + DateTimeUtils.formatDuration(duration / 1000)
				: DateTimeUtils.formatDuration(position / 1000));
		mPlayButton.setImageResource(isPlaying() ? R.drawable.ic_pause_24dp : R.drawable.ic_play_arrow_24px);
	}

	public void setControlsColor(int color) {
		mPlayButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		mMenuButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		mSeekBar.getProgressDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
		if (mSeekBar.getThumb() != null) mSeekBar.getThumb().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	public void setOnMenuListener(@Nullable OnMenuListener listener) {
		mMenuListener = listener;
	}

	private boolean isPlaying() {
		return mPlayer != null && mPlayer.isPlaying();
	}

	private void togglePlayback() {
		if (isPlaying()) {
			// The player is kept, so the next start resumes at the same position.
			mPlayer.pause();
		} else {
			// If there is no path or preparing fails, the controls stay as they were.
			if (mPlayer == null && !prepare()) return;
			mPlayer.start();
			AndroidUtil.handler.post(mProgressUpdater);
		}
		setPlayerProgress();
	}

	private boolean prepare() {
		if (mRecording == null) return false;
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(mRecording);
			// Prepares synchronously on the calling thread, which is the click's thread.
			player.prepare();
		} catch (IOException | RuntimeException e) {
			LOG.error("Cannot play recording %s: %s", mRecording, e);
			// The failed player is released so that it does not stay allocated.
			player.release();
			return false;
		}
		player.setOnCompletionListener(mp -> {
			// Rewinds to the start, so the next play starts the recording over.
			mp.seekTo(0);
			setPlayerProgress();
		});
		mPlayer = player;
		return true;
	}

	private void showMenu() {
		PopupMenu popup = new PopupMenu(getContext(), mMenuButton);
		popup.getMenu().add(R.string.playback_delete_recording);
		popup.setOnMenuItemClickListener(item -> {
			// The player is released before the listener is told to delete the recording.
			release();
			if (mMenuListener != null) mMenuListener.onDeleteRecording();
			return true;
		});
		popup.show();
	}

	private void release() {
		AndroidUtil.handler.removeCallbacks(mProgressUpdater);
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		release();
		// With no player left, this resets the bar and time to zero and shows the play icon.
		setPlayerProgress();
		super.onDetachedFromWindow();
	}
}
