package cz.dorvezo.forms.widget;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.forms.validator.Validator;
import cz.dorvezo.reflect.JsonInflater;
import cz.dorvezo.util.Types;

import java.util.ArrayList;
import java.util.List;

/**
 * A widget whose value is stored under a key. Only a value the user changed is saved, and only if it passes the
 * widget's validators.
 */
public abstract class KeyedWidget extends Widget
{
	/**
	 * Storages are built through a constructor with no arguments.
	 */
	private static final JsonInflater<Storage> STORAGES = new JsonInflater<>(Storage.class, new Class<?>[0]);

	public static class Attributes extends Widget.Attributes
	{
		/** The key of the value in the storage, e.g. the name of a setting. */
		public static final String KEY = "key";

		/** Optional, JSON array of validators, e.g. [{"@":"equal", "value":true, "message":…}]. */
		public static final String VALIDATORS = "validators";

		/**
		 * Optional, the storage of this widget's value instead of the form's: "callIntegration" stands for
		 * CallIntegrationStorage.
		 */
		public static final String STORAGE = "storage";
	}

	@Nullable protected final String mKey;
	@NonNull private final List<Validator> mValidators = new ArrayList<>();
	@Nullable private Storage mStorage;
	private boolean mChanged;

	protected KeyedWidget(@NonNull Log log, @Nullable Json.Dict attributes)
	{
		super(log, attributes);
		mKey = attributes == null ? null : Types.asString(attributes.get(Attributes.KEY));
		if (mKey == null)
			log.error("Widget without key");
		Json.Array validators = attributes == null ? null : Types.asArray(attributes.get(Attributes.VALIDATORS));
		if (validators != null)
		{
			for (Json json : validators)
			{
				Validator validator = Validator.inflate(json);
				if (validator != null)
					mValidators.add(validator);
			}
		}
		String storage = attributes == null ? null : Types.asString(attributes.get(Attributes.STORAGE));
		if (storage != null)
			mStorage = STORAGES.inflate(storage);
	}

	@NonNull
	private Storage getStorage(@NonNull Storage formStorage)
	{
		return mStorage != null ? mStorage : formStorage;
	}

	@Override
	public void load(@NonNull Storage storage)
	{
		if (mKey == null)
			return;
		setValue(getStorage(storage).load(mKey));
		// Cleared after setValue, which may count the loaded value as a change.
		mChanged = false;
	}

	@Override
	public void save(@NonNull Storage storage)
	{
		// Unchanged or refused values are not saved. A refused value stays marked as changed, so a
		// later save tries it again.
		if (mKey == null || !mChanged || check() != null)
			return;
		Storage target = getStorage(storage);
		Object value = getValue();
		if (value == null)
			target.reset(mKey);
		else if (target.canSave(mKey, null))
			target.save(mKey, value, null);
		mChanged = false;
	}

	@Nullable
	@Override
	public String validate(@NonNull Storage storage)
	{
		String message = check();
		// Shows the refusal to the user; null shows nothing.
		showError(message);
		return message;
	}

	/** Null if the value passes each validator, else the first refusal's message; a value not changed passes. */
	@Nullable
	private String check()
	{
		// A value that was only loaded is never checked, even if it would fail.
		if (!mChanged)
			return null;
		for (Validator validator : mValidators)
		{
			String message = validator.validate(getValue());
			if (message != null)
				return message;
		}
		return null;
	}

	@Override
	protected void valueChanged(@NonNull Object newValue)
	{
		// Set before the base reports the change, so listeners already see the value as changed.
		mChanged = true;
		super.valueChanged(newValue);
	}

	/** Shows why the value is refused, or that it no longer is (null). */
	protected void showError(@Nullable String message)
	{
		if (message != null)
			AndroidUtil.toast(true, message);
	}
}
