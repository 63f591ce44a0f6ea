package cz.dorvezo.softphone.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the adapters of the detail screens (contact, history): the list shows the entries its subclass makes.
 */
public abstract class DetailActivityAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
	@NonNull protected final LayoutInflater mInflater;

	public DetailActivityAdapter(@NonNull Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public abstract VH onCreateEntryViewHolder(ViewGroup parent);

	protected abstract void onBindEntryViewHolder(VH holder, int position);

	protected abstract int getEntriesCount();

	@NonNull
	@Override
	public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return onCreateEntryViewHolder(parent);
	}

	@Override
	public void onBindViewHolder(@NonNull VH holder, int position) {
		onBindEntryViewHolder(holder, position);
	}

	@Override
	public int getItemCount() {
		return getEntriesCount();
	}
}
