package cz.dorvezo.libsoftphone.mergeable;

import androidx.annotation.NonNull;

/**
 * Where a mergeable item's values come from, and how much they weigh against values from elsewhere: what the user
 * set in the GUI outweighs what provisioning set.
 */
public final class MergeableNodeAttributes {
	/**
	 * A higher number wins in merges, and equal numbers merge too: GUI 2 beats provisioning 1.
	 */
	private static final int PRIORITY_PROVISIONING = 1;
	/**
	 * Public because loading uses it as the default for items that name no priority.
	 */
	public static final int PRIORITY_GUI = 2;

	@NonNull public final String origin;
	public final int priority;

	public MergeableNodeAttributes(@NonNull String origin, int priority) {
		this.origin = origin;
		this.priority = priority;
	}

	@NonNull
	public static MergeableNodeAttributes gui() {
		return new MergeableNodeAttributes("gui", PRIORITY_GUI);
	}

	@NonNull
	public static MergeableNodeAttributes provisioning() {
		return new MergeableNodeAttributes("provisioning", PRIORITY_PROVISIONING);
	}
}
