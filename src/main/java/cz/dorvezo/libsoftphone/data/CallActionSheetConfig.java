package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The dial options offered for a number: the user picks one of the actions, which dials the number through the
 * account.
 */
public class CallActionSheetConfig {
	@NonNull public final String uri;
	@Nullable public final String accountId;
	/**
	 * The array is stored as given, not copied, so later changes to it show through.
	 */
	@NonNull public final DialAction[] actions;

	public CallActionSheetConfig(@NonNull String uri, @Nullable String accountId, @NonNull DialAction[] actions) {
		this.uri = uri;
		this.accountId = accountId;
		this.actions = actions;
	}
}
