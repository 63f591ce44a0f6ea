package cz.dorvezo.settings;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.data.ItemData;
import cz.dorvezo.forms.widget.ContactSourcesWidget;

/**
 * Shows the contact sources; an enabled source that has a settings form shows a button that opens it (its
 * secondary action).
 */
public class ContactSourceAdapter extends ItemAdapter
{
	public ContactSourceAdapter(@NonNull Context context, @NonNull OnStartDragListener dragStartListener, @NonNull String titleEnabled,
			@NonNull String titleDisabled, @Nullable ItemClickedListener itemClickedListener)
	{
		super(context, dragStartListener, titleEnabled, titleDisabled, itemClickedListener);
	}

	@Override
	protected void onBindItem(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull ItemData<String> item, boolean enabled)
	{
		super.onBindItem(viewHolder, item, enabled);
		ViewHolder holder = (ViewHolder) viewHolder;
		boolean settings = enabled && item.hasSecondaryAction() && mItemClickedListener != null
				&& !TextUtils.isEmpty(((ContactSourcesWidget.Item) item).getForm());
		holder.secondaryAction.setVisibility(settings ? View.VISIBLE : View.GONE);
		holder.secondaryAction.setOnClickListener(settings ? view -> mItemClickedListener.onItemSecondaryActionClicked(item.getValue()) : null);
	}
}
