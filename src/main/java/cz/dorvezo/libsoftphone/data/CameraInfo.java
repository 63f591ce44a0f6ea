/*
 * Holds one camera's description in mutable public fields whose defaults are an empty id, an
 * unknown position and no rotation.
 */
package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A camera that video calls can send from.
 */
public class CameraInfo {
	public enum Position {
		Unknown, Front, Back
	}

	public enum Rotation {
		Rotate_0, Rotate_90, Rotate_180, Rotate_270
	}

	@NonNull public String id = "";
	@Nullable public String name;
	@NonNull public Position position = Position.Unknown;
	@NonNull public Rotation orientation = Rotation.Rotate_0;
	public boolean hasFlash;
	public boolean hasTorch;

	@Override
	public boolean equals(@Nullable Object o) {
		// Equality and the hash use only the id, so two infos for one camera match even when their
		// other fields differ.
		return o instanceof CameraInfo && id.equals(((CameraInfo) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
