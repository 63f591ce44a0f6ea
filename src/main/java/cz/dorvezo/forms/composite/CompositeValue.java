/*
 * Holds one table row as a list of plain Java values and converts it to and from a JSON array. The
 * JSON constructor maps each element to an Integer, Boolean, String or Double, and asJson maps
 * those four classes back, so rows made only of those types survive a round trip.
 */
package cz.dorvezo.forms.composite;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;

import java.util.ArrayList;

/**
 * An array setting value representing
 * the data from one row of the table.
 * <p>
 * E.g., it holds the data: {"Key1", 5, "bla-bla"}
 * representing one table row containing
 * three cells of types: <String, Integer, String>
 */
public class CompositeValue
{
	//=============================================================================
	// MEMBERS
	
	private ArrayList<Object>	mValues;

	public static final cz.dorvezo.ali.Log LOG = new Log(CompositeValue.class);

	//=============================================================================
	// CONSTRUCTORS
	
	public CompositeValue(Json.Array values)
	{
		// Sized to the input, though skipped elements can leave the list shorter than this.
		mValues = new ArrayList<>(values.size());

		for(Json val:values)
		{
			// Json type codes: 1 string, 4 bool, 5 int, 6 real
			switch(val.getType())
			{
				case 5:
					mValues.add(val.asInt());
					break;
					
				case 4:
					mValues.add(val.asBool());
					break;

				case 1:
					mValues.add(val.asString());
					break;
          
				case 6:
					mValues.add(val.asDouble());
					break;
				
				// Elements with any other type code are logged and dropped, so later cells shift
				// left: a three-element array whose middle element has another code yields a
				// two-cell row.
				default:
				{
					LOG.warning("Invalid value type %d", val.getType());
					break;
				}
			}
		}
	}

	public CompositeValue(ArrayList<Object> values)
	{
		// Keeps the caller's list itself, so later changes to that list show up in this row.
		mValues = values;
	}

	//=============================================================================
	// METHODS	
	
	@Override
	public boolean equals(@Nullable Object obj)
	{
		if(!(obj instanceof CompositeValue))
		{
			return false;
		}
		
		CompositeValue otherVal = (CompositeValue)obj;

		// Rows of different length are never equal; otherwise cells are compared pairwise, in
		// order.
		if(otherVal.mValues.size() != mValues.size())
		{
			return false;
		}
		
		for(int i = 0; i < mValues.size(); i++)
		{
			if(!AndroidUtil.equals(mValues.get(i), otherVal.mValues.get(i)))
			{
				return false;
			}
		}

		return true;
	}
	
	public Json asJson()
	{
		Json.Array res = new Json.Array();
		for(Object val : mValues)
		{
			if(val instanceof String)
			{
				res.add((String)val);
			}
			else if(val instanceof Integer)
			{
				res.add((Integer)val);
			}
     		else if(val instanceof Double)
     		{
     			res.add((Double)val);
     		}
			else if(val instanceof Boolean)
			{
				res.add((Boolean)val);
			}
			else
			{
				// Values of any other class are skipped, so the JSON array can be shorter than the
				// row.
				LOG.warning("Unhandled value type!");
			}
		}
		return new Json(res);
	}

	public ArrayList<Object> getValues()
	{
		// Returns the internal list, not a copy.
		return mValues;
	}
	
	//=============================================================================
	// EOF
}
