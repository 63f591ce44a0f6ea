package cz.dorvezo.libsoftphone.mergeable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Xml;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An item of a mergeable storage (quick dial, action buttons): named values, an id, and the attributes of where
 * they came from. Merging an item into another takes its values where it weighs at least as much.
 */
public class MergeableXml implements Cloneable {
	/**
	 * Keeps insertion order, so values are stored in the order they were first set.
	 */
	@NonNull protected Map<String, String> mValues = new LinkedHashMap<>();
	/**
	 * A new item counts as set in the GUI.
	 */
	@NonNull protected MergeableNodeAttributes mAttributes = MergeableNodeAttributes.gui();

	@Nullable
	public String getId() {
		return getString("id");
	}

	public void setId(@NonNull String id) {
		mValues.put("id", id);
	}

	@Nullable
	public String getString(@NonNull String key) {
		return mValues.get(key);
	}

	/** Sets a value; null removes it. */
	public void mergeValue(@NonNull String key, @Nullable String value) {
		if (value == null) {
			mValues.remove(key);
		} else {
			mValues.put(key, value);
		}
	}

	@NonNull
	public MergeableNodeAttributes getAttributes() {
		return mAttributes;
	}

	/** Takes the values of the item, where it weighs at least as much as this one. */
	public void merge(@NonNull MergeableXml other) {
		if (other.mAttributes.priority >= mAttributes.priority) {
			// Only adds or overwrites; values the other item lacks are kept.
			mValues.putAll(other.mValues);
			// Takes over the other's origin and priority too, so a later merge compares against
			// them.
			mAttributes = other.mAttributes;
		}
	}

	/** Takes the values that the children of the element hold. */
	public void load(@NonNull Xml xml) {
		for (Xml child : xml.getChildren()) {
			// A repeated child name keeps the last value.
			mValues.put(child.getName(), child.getValue());
		}
	}

	/** Writes the values as children of the element. */
	public void store(@NonNull Xml xml) {
		for (Map.Entry<String, String> value : mValues.entrySet()) {
			xml.replaceChild(value.getKey(), value.getValue());
		}
	}

	@NonNull
	@Override
	public MergeableXml clone() {
		try {
			MergeableXml copy = (MergeableXml) super.clone();
			// The copy gets its own map, so changing it leaves the original; the attributes
			// object, having only final fields, is shared.
			copy.mValues = new LinkedHashMap<>(mValues);
			return copy;
		} catch (CloneNotSupportedException e) {
			// Not reached, as the class implements Cloneable.
			throw new IllegalStateException(e);
		}
	}
}
