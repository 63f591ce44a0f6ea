package cz.dorvezo.forms.activity;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Units;

/**
 * Base of the number rewriting editors: a toolbar whose "done" button saves and closes ({@link #saveAndClose}) and
 * whose back button leaves without saving, above the editor's content ({@link #createContent}).
 */
public abstract class RewritingBase extends Activity
{
	/** The height of a row of the editor's lists. */
	protected static final int ROW_HEIGHT = Units.dp(56);
	/** The size of the rows' small texts, in pixels. */
	protected static final float TEXT_SMALL_SIZE =
			TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, AndroidUtil.getDisplayMetrics());

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		Toolbar toolbar = new Toolbar(this);
		toolbar.setBackgroundResource(R.color.toolbar_background_color);
		toolbar.setTitle(R.string.number_rewriting_rule);
		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
		// Back leaves without saving; only the done button calls saveAndClose.
		toolbar.setNavigationOnClickListener(view -> finish());
		// This is the only menu item, so the click listener needs no id check.
		toolbar.getMenu().add(0, R.id.action_done, 0, R.string.done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		toolbar.setOnMenuItemClickListener(item ->
		{
			saveAndClose();
			return true;
		});
		root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		View content = createContent();
		// Height 0 with weight 1 gives the content all the height the toolbar leaves.
		root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
	}

	/** The editor's view, below the toolbar. */
	protected abstract View createContent();

	/** Saves what was edited (the subclass sets the result) and closes the editor. */
	protected void saveAndClose()
	{
		// Overrides set the result before calling this. A result set after finish() does not reach
		// the caller.
		finish();
	}
}
