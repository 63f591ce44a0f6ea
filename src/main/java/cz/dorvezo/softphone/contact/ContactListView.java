package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The list of contacts that a {@link ContactAdapter} fills, one row under another.
 */
public class ContactListView extends RecyclerView {
	public ContactListView(@NonNull Context context) {
		this(context, null);
	}

	public ContactListView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		// The layout manager is set here, so users of the view only need to give it an adapter.
		setLayoutManager(new LinearLayoutManager(context));
	}
}
