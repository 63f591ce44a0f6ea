package cz.dorvezo.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.data.ItemData;
import cz.dorvezo.gui.R;

/**
 * Shows each entry with a drag handle, its title and, if it is to show, its description; a tap on an entry is its
 * primary action.
 */
public class ItemAdapter extends DraggableAdapter
{
	protected static class ViewHolder extends RecyclerView.ViewHolder
	{
		@NonNull final View handle;
		@NonNull final TextView title;
		@NonNull final TextView description;
		@NonNull final View secondaryAction;

		ViewHolder(@NonNull View view)
		{
			super(view);
			handle = view.findViewById(R.id.drag_handle);
			title = view.findViewById(R.id.item_title);
			description = view.findViewById(R.id.item_description);
			secondaryAction = view.findViewById(R.id.item_secondary_action);
		}
	}

	public ItemAdapter(@NonNull Context context, @NonNull OnStartDragListener dragStartListener, @NonNull String titleEnabled,
			@NonNull String titleDisabled, @Nullable ItemClickedListener itemClickedListener)
	{
		super(context, dragStartListener, titleEnabled, titleDisabled, itemClickedListener);
	}

	@SuppressLint("ClickableViewAccessibility")
	@NonNull
	@Override
	protected RecyclerView.ViewHolder onCreateItemViewHolder(@NonNull ViewGroup parent)
	{
		ViewHolder holder = new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_adapter_row, parent, false));
		holder.handle.setOnTouchListener((view, event) ->
		{
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
				mDragStartListener.onStartDrag(holder);
			return false;
		});
		return holder;
	}

	@Override
	protected void onBindItem(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull ItemData<String> item, boolean enabled)
	{
		ViewHolder holder = (ViewHolder) viewHolder;
		holder.title.setText(item.getTitle());
		boolean showDescription = item.isShowDescription() && item.getDescription() != null;
		holder.description.setText(item.getDescription());
		holder.description.setVisibility(showDescription ? View.VISIBLE : View.GONE);
		holder.secondaryAction.setVisibility(View.GONE);
		holder.itemView.setOnClickListener(mItemClickedListener == null ? null : view -> mItemClickedListener.onItemPrimaryActionClicked(item.getValue()));
	}
}
