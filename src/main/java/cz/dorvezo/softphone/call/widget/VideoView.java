/*
 * Inflates the video screen layout and registers its incoming and outgoing video views with
 * Instance.Video as preview targets as soon as it is constructed. destroy() removes the same two
 * views, so every VideoView needs a matching destroy() call when it is dropped.
 */
package cz.dorvezo.softphone.call.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.video.IncomingVideoCallView;
import cz.dorvezo.libsoftphone.video.OutgoingVideoCallView;

public class VideoView extends LinearLayout
{
	private IncomingVideoCallView mIncomingVideoCallView;

	public OutgoingVideoCallView mOutgoingVideoCallView;

	public VideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.video_screen_bg, this);

		mIncomingVideoCallView = (IncomingVideoCallView) findViewById(R.id.incoming_video_view);
		mOutgoingVideoCallView = (OutgoingVideoCallView) findViewById(R.id.outgoing_video_view);

		// Registration happens in the constructor, so both views stay registered from creation
		// until destroy() runs.
		Instance.Video.addIncomingPreview(mIncomingVideoCallView);
		Instance.Video.addOutgoingPreview(mOutgoingVideoCallView);
	}

	public void setOutgoingViewVisibility(int visibility)
	{
		mOutgoingVideoCallView.setVisibility(visibility);
	}

	public void setIncomingCall(@NonNull CallEvent event)
	{
	}

	public void destroy()
	{
		Instance.Video.removeIncomingPreview(mIncomingVideoCallView);
		Instance.Video.removeOutgoingPreview(mOutgoingVideoCallView);
	}
}
