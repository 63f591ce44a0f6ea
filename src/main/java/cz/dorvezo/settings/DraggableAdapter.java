package cz.dorvezo.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.data.ItemData;
import cz.dorvezo.gui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the enabled entries under one title and the disabled ones under another; the user drags entries into order
 * and across the titles. When a drag ends, the listener gets the enabled entries' values, each followed by a comma.
 */
public abstract class DraggableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	private static final int TYPE_TITLE = 0;
	private static final int TYPE_ITEM = 1;

	/** Starts dragging an entry, e.g. when its handle is touched. */
	public interface OnStartDragListener
	{
		void onStartDrag(@NonNull RecyclerView.ViewHolder holder);
	}

	/** Hears the new order: the enabled entries' values, each followed by a comma. */
	public interface OnItemOrderChanged
	{
		void onOrderChanged(@NonNull String value);
	}

	/** Hears taps on an entry (primary) and on its extra button (secondary). */
	public interface ItemClickedListener
	{
		void onItemPrimaryActionClicked(@NonNull String value);

		void onItemSecondaryActionClicked(@NonNull String value);
	}

	/** Lets the user drag the entries, but not the titles. */
	public static class TouchCallback extends ItemTouchHelper.Callback
	{
		@NonNull private final DraggableAdapter mAdapter;

		public TouchCallback(@NonNull DraggableAdapter adapter)
		{
			mAdapter = adapter;
		}

		@Override
		public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder holder)
		{
			return holder.getItemViewType() == TYPE_ITEM ? makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) : 0;
		}

		@Override
		public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder holder, @NonNull RecyclerView.ViewHolder target)
		{
			return mAdapter.onItemMove(holder.getAdapterPosition(), target.getAdapterPosition());
		}

		@Override
		public void onSwiped(@NonNull RecyclerView.ViewHolder holder, int direction)
		{
		}

		@Override
		public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder holder)
		{
			super.clearView(recyclerView, holder);
			mAdapter.onItemDrop();
		}
	}

	/** Stands for the title above the disabled entries among the rows; the first row is the other title. */
	private static final Object DISABLED_TITLE = new Object();

	@NonNull protected final Context mContext;
	@NonNull protected final OnStartDragListener mDragStartListener;
	@Nullable protected final ItemClickedListener mItemClickedListener;
	@NonNull private final String mTitleEnabled;
	@NonNull private final String mTitleDisabled;
	@NonNull private final List<Object> mRows = new ArrayList<>();
	@Nullable private OnItemOrderChanged mOnItemOrderChanged;
	private boolean mMoved;

	protected DraggableAdapter(@NonNull Context context, @NonNull OnStartDragListener dragStartListener, @NonNull String titleEnabled,
			@NonNull String titleDisabled, @Nullable ItemClickedListener itemClickedListener)
	{
		mContext = context;
		mDragStartListener = dragStartListener;
		mTitleEnabled = titleEnabled;
		mTitleDisabled = titleDisabled;
		mItemClickedListener = itemClickedListener;
		setItems(new ArrayList<>(), new ArrayList<>());
	}

	public void setOnItemOrderChanged(@Nullable OnItemOrderChanged listener)
	{
		mOnItemOrderChanged = listener;
	}

	public void setItems(@NonNull List<? extends ItemData<String>> enabled, @NonNull List<? extends ItemData<String>> disabled)
	{
		mRows.clear();
		mRows.add(mTitleEnabled);
		mRows.addAll(enabled);
		mRows.add(DISABLED_TITLE);
		mRows.addAll(disabled);
		notifyDataSetChanged();
	}

	/** Moves the entry to the position, below the first title. */
	public boolean onItemMove(int from, int to)
	{
		if (from < 1 || to < 1 || from >= mRows.size() || to >= mRows.size() || getItemViewType(from) != TYPE_ITEM)
			return false;
		mRows.add(to, mRows.remove(from));
		notifyItemMoved(from, to);
		mMoved = true;
		return true;
	}

	/** Ends a drag: tells the listener the new order if it changed. */
	public void onItemDrop()
	{
		if (!mMoved)
			return;
		mMoved = false;
		if (mOnItemOrderChanged != null)
			mOnItemOrderChanged.onOrderChanged(getOrder());
		// The entries' looks follow whether they are enabled; bind them again once the drag has settled
		AndroidUtil.handler.post(this::notifyDataSetChanged);
	}

	/** The enabled entries' values, each followed by a comma. */
	@NonNull
	private String getOrder()
	{
		StringBuilder order = new StringBuilder();
		for (Object row : mRows)
		{
			if (row == DISABLED_TITLE)
				break;
			if (row instanceof ItemData)
				order.append(((ItemData<?>) row).getValue()).append(",");
		}
		return order.toString();
	}

	@Override
	public int getItemCount()
	{
		return mRows.size();
	}

	@Override
	public int getItemViewType(int position)
	{
		return mRows.get(position) instanceof ItemData ? TYPE_ITEM : TYPE_TITLE;
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		if (viewType == TYPE_ITEM)
			return onCreateItemViewHolder(parent);
		View view = LayoutInflater.from(mContext).inflate(R.layout.draggable_adapter_title, parent, false);
		return new RecyclerView.ViewHolder(view)
		{
		};
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
	{
		Object row = mRows.get(position);
		if (row instanceof ItemData)
			onBindItem(holder, (ItemData<String>) row, position < mRows.indexOf(DISABLED_TITLE));
		else
			((TextView) holder.itemView).setText(row == DISABLED_TITLE ? mTitleDisabled : mTitleEnabled);
	}

	@NonNull
	protected abstract RecyclerView.ViewHolder onCreateItemViewHolder(@NonNull ViewGroup parent);

	protected abstract void onBindItem(@NonNull RecyclerView.ViewHolder holder, @NonNull ItemData<String> item, boolean enabled);
}
