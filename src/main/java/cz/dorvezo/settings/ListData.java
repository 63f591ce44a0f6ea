package cz.dorvezo.settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An account as the settings list it: its id, title, how its incoming calls arrive, whether it is the default one
 * and its type.
 */
public class ListData
{
	/** How an account's incoming calls reach the app. */
	public enum IncomingCallMode
	{
		Push, Background, Off
	}

	@NonNull private final String mId;
	@NonNull private final IncomingCallMode mIncomingCallMode;
	@Nullable private final String mTitle;
	private final boolean mDefault;
	@Nullable private final String mType;

	public ListData(@NonNull String id, @NonNull IncomingCallMode incomingCallMode, @Nullable String title, boolean isDefault, @Nullable String type)
	{
		mId = id;
		mIncomingCallMode = incomingCallMode;
		mTitle = title;
		mDefault = isDefault;
		mType = type;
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
