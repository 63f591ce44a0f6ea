package cz.dorvezo.forms.composite;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;

import java.util.ArrayList;

/**
 * The composite key for array settings.
 * <p/>
 * Key is composed of array of key items, where
 * each item is a string representing the key
 * in the items array. The item array contains
 * the key.
 */
public class CompositeKey
{
	//=============================================================================
	// MEMBERS
	
	private ArrayList<String>	mKeys = new ArrayList<>();
	
	//=============================================================================
	// CONSTRUCTORS

	public CompositeKey(Json.Array keys)
	{
		// Each JSON item is read as a string and kept in order, because equals compares keys
		// position by position.
		for(Json keyJson:keys)
		{
			mKeys.add(keyJson.asString());
		}
	}
	
	//=============================================================================
	// METHODS
	
	@Override
	public boolean equals(@Nullable Object obj)
	{
		if(!(obj instanceof CompositeKey))
		{
			return false;
		}
		
		CompositeKey otherKey = (CompositeKey)obj;

		// Keys of different length never match, even when one is a prefix of the other.
		if(otherKey.mKeys.size() != mKeys.size())
		{
			return false;
		}
		
		for(int i = 0; i < mKeys.size(); i++)
		{
			if(!AndroidUtil.equals(mKeys.get(i), otherKey.mKeys.get(i)))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns the internal list itself, so changes made by the caller alter this key.
	 */
	public ArrayList<String> getKeys()
	{
		return mKeys;
	}

	//=============================================================================
	// EOF
}
