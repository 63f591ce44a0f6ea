package cz.dorvezo.settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An account as the settings list it: its id and title.
 */
public class ListData
{
	/** How an account's incoming calls reach the app. */
	public enum IncomingCallMode
	{
		Push, Background, Off
	}

	@NonNull private final String mId;
	@Nullable private final String mTitle;

	public ListData(@NonNull String id, @NonNull IncomingCallMode incomingCallMode, @Nullable String title, boolean isDefault, @Nullable String type)
	{
		mId = id;
		mTitle = title;
	}

	@NonNull
	public String getId()
	{
		return mId;
	}

	@Nullable
	public String getTitle()
	{
		return mTitle;
	}
}
