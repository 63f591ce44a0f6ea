package cz.dorvezo.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An entry of a list the user orders and enables (contact sources, cipher suites, accounts): its title, optional
 * description and its value.
 */
public class ItemData<T>
{
	@Nullable private final String mTitle;
	@Nullable private final String mDescription;
	@NonNull private final T mValue;
	/**
	 * Not final: the description can be shown or hidden later, unlike the other fields.
	 */
	private boolean mShowDescription;
	private final boolean mSecondaryAction;

	public ItemData(@Nullable String title, @NonNull T value, boolean showDescription)
	{
		// No description and no secondary action.
		this(title, null, value, showDescription, false);
	}

	/**
	 * @param secondaryAction whether the entry offers its secondary action (e.g. its settings)
	 */
	public ItemData(@Nullable String title, @Nullable String description, @NonNull T value, boolean showDescription, boolean secondaryAction)
	{
		mTitle = title;
		mDescription = description;
		// Stored as given; it must not be null, since getValue promises a value.
		mValue = value;
		mShowDescription = showDescription;
		mSecondaryAction = secondaryAction;
	}

	@Nullable
	public String getTitle()
	{
		return mTitle;
	}

	@Nullable
	public String getDescription()
	{
		return mDescription;
	}

	@NonNull
	public T getValue()
	{
		return mValue;
	}

	public boolean isShowDescription()
	{
		return mShowDescription;
	}

	public void setShowDescription(boolean showDescription)
	{
		mShowDescription = showDescription;
	}

	public boolean hasSecondaryAction()
	{
		return mSecondaryAction;
	}
}
