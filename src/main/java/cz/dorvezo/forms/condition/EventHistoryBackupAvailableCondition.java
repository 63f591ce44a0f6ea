/*
 * Tracks whether an event-history backup file exists by checking the path held by the GUI context.
 * Binding to a widget makes each value change of that widget re-evaluate the condition and report
 * the result through conditionChanged.
 */
package cz.dorvezo.forms.condition;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.forms.Item;
import cz.dorvezo.forms.widget.Widget;

public class EventHistoryBackupAvailableCondition extends Condition implements Widget.Listener
{
	// -----------------------------------------------
	// Constructors
	// -----------------------------------------------

	public EventHistoryBackupAvailableCondition(@Nullable Json.Dict attributes)
	{
		super(attributes);
	}

	// -----------------------------------------------
	// Methods inherited from cz.dorvezo.forms.Constraint
	// -----------------------------------------------

	@Override
	public void bind(@NonNull Item item) {
		// Items that are not widgets are ignored, so for them the condition is not re-evaluated on
		// value changes.
		if (item instanceof Widget) {
			((Widget) item).bindListener(this);
		}
	}

	// -----------------------------------------------
	// Methods inherited from cz.dorvezo.forms.condition.Condition
	// -----------------------------------------------

	@Override
	protected boolean evaluate() {
		// TextUtils.isEmpty treats null as empty, so a missing path and an empty path both give
		// false.
		return !TextUtils.isEmpty(GuiContext.instance().getEventHistoryBackupFilePath());
	}

	// -----------------------------------------------
	// Methods inherited from cz.dorvezo.forms.widget.Widget.Listener
	// -----------------------------------------------

	@Override
	public void onValueChanged(@NonNull Object value) {
		// The new value itself is ignored; only the backup path decides.
		conditionChanged(evaluate());
	}
}
