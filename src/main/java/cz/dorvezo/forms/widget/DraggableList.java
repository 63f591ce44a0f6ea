package cz.dorvezo.forms.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.R;
import cz.dorvezo.settings.DraggableAdapter;
import cz.dorvezo.theme.Theme;

/**
 * A list whose entries the user drags into order and between its enabled and disabled parts.
 */
public abstract class DraggableList extends KeyedWidget
{
	public static class Attributes extends KeyedWidget.Attributes
	{
		/** Optional, the title above the enabled entries. */
		public static final String TITLE_ENABLED = "titleEnabled";
		/** Optional, the title above the disabled entries. */
		public static final String TITLE_DISABLED = "titleDisabled";
	}

	@Nullable private final String mTitleEnabled;
	@Nullable private final String mTitleDisabled;
	@Nullable private ItemTouchHelper mTouchHelper;
	@Nullable private DraggableAdapter mAdapter;

	/** Starts dragging the entry whose handle the user touched. */
	@NonNull protected final DraggableAdapter.OnStartDragListener mDragStartListener = holder ->
	{
		// Null before the view is made; a drag then does nothing.
		if (mTouchHelper != null)
			mTouchHelper.startDrag(holder);
	};

	protected DraggableList(@NonNull Log log, @Nullable Json.Dict attributes)
	{
		super(log, attributes);
		mTitleEnabled = attributes == null ? null : Theme.getString(attributes.get(Attributes.TITLE_ENABLED));
		mTitleDisabled = attributes == null ? null : Theme.getString(attributes.get(Attributes.TITLE_DISABLED));
	}

	@NonNull
	protected String getTitleEnabled()
	{
		return mTitleEnabled != null ? mTitleEnabled : AndroidUtil.getString(R.string.enabled);
	}

	@NonNull
	protected String getTitleDisabled()
	{
		return mTitleDisabled != null ? mTitleDisabled : AndroidUtil.getString(R.string.disabled);
	}

	/** A new adapter for the list's view. */
	@NonNull
	protected abstract DraggableAdapter getAdapter();

	/** Called with the adapter that the list's view shows. */
	protected void onAdapterCreated(@NonNull DraggableAdapter adapter)
	{
	}

	/** The adapter that the list's view shows, or null before the view is made. */
	@Nullable
	protected DraggableAdapter getAttachedAdapter()
	{
		return mAdapter;
	}

	@NonNull
	@Override
	protected View createView(@NonNull Activity activity)
	{
		LinearLayout column = createTexts(activity);
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		// So the list does not scroll on its own inside the form.
		list.setNestedScrollingEnabled(false);
		// Each view gets a new adapter; mAdapter holds the latest one.
		mAdapter = getAdapter();
		// Called before the adapter is attached, so subclasses can fill it before the list first
		// shows it.
		onAdapterCreated(mAdapter);
		list.setAdapter(mAdapter);
		// The touch helper is bound to this adapter, and mDragStartListener needs it set before
		// any drag can start.
		mTouchHelper = new ItemTouchHelper(new DraggableAdapter.TouchCallback(mAdapter));
		mTouchHelper.attachToRecyclerView(list);
		column.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return column;
	}
}
