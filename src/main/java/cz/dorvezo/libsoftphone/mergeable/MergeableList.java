package cz.dorvezo.libsoftphone.mergeable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Xml;

import java.util.ArrayList;
import java.util.function.Function;

/**
 * The items of a mergeable storage (quick dial, action buttons) in their order, and how they are saved: an element
 * for each item, with its origin and priority as attributes and its values as children.
 */
public final class MergeableList<T extends MergeableXml> extends ArrayList<T> {
	private static final String ORIGIN = "origin";
	private static final String PRIORITY = "priority";

	/** Adds the items that {@link #toXml} wrote; an item that names no origin or priority was set in the GUI. */
	public void load(@Nullable Xml saved, @NonNull Function<MergeableNodeAttributes, T> create) {
		if (saved == null) return;
		for (Xml node : saved.getChildren()) {
			String origin = node.getAttribute(ORIGIN);
			String priority = node.getAttribute(PRIORITY);
			// Missing attributes default to the GUI's origin and weight, so such items outweigh
			// provisioning. A priority that isn't a number makes parseInt throw.
			T item = create.apply(new MergeableNodeAttributes(origin != null ? origin : "gui",
					priority != null ? Integer.parseInt(priority) : MergeableNodeAttributes.PRIORITY_GUI));
			// The item reads its own values only after it is created with its attributes.
			item.load(node);
			add(item);
		}
	}

	@NonNull
	public Xml toXml(@NonNull String name, @NonNull String itemName) {
		Xml root = Xml.create(name);
		for (T item : this) {
			Xml node = root.addChild(itemName);
			node.setAttribute(ORIGIN, item.getAttributes().origin);
			// Written as decimal text, which load reads back with parseInt.
			node.setAttribute(PRIORITY, String.valueOf(item.getAttributes().priority));
			item.store(node);
		}
		return root;
	}

	/** The position of the item with the id, or -1. */
	public int indexOfId(@NonNull String id) {
		for (int i = 0; i < size(); i++) {
			// Called on the argument, so items without an id never match.
			if (id.equals(get(i).getId())) return i;
		}
		return -1;
	}

	/**
	 * Adds a copy of the item, or merges it into the item of its id when it weighs at least as much as that one.
	 *
	 * @return whether the items changed
	 */
	@SuppressWarnings("unchecked")
	public boolean merge(@NonNull T incoming) {
		int index = indexOfId(incoming.getId());
		if (index == -1) {
			// Added as a clone, so the caller's object is never stored or changed later.
			add((T) incoming.clone());
			return true;
		}
		T stored = get(index);
		// Lower priority loses: provisioning (1) never overwrites a GUI item (2); equal priorities
		// merge.
		if (incoming.getAttributes().priority < stored.getAttributes().priority) return false;
		stored.merge(incoming);
		return true;
	}
}
