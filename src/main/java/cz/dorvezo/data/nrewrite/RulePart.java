package cz.dorvezo.data.nrewrite;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Xml;

/**
 * A condition or an action of a rule: its type and its parameter. In XML it is an element whose attribute "type"
 * names the type and attribute "param" holds the parameter.
 */
abstract class RulePart
{
	static final String ATTR_TYPE = "type", ATTR_PARAM = "param";

	/**
	 * -1 until read or set, meaning no type.
	 */
	private int mType = -1;
	@NonNull private String mParam = "";

	public int getType()
	{
		return mType;
	}

	public void setType(int type)
	{
		mType = type;
	}

	@NonNull
	public String getParam()
	{
		return mParam;
	}

	public void setParam(@Nullable String param)
	{
		mParam = param == null ? "" : param;
	}

	/** The types' names in XML, by type; null where a number is no type. */
	@NonNull
	abstract String[] getTypeNames();

	/** Reads the type and parameter from the element; false if it names no known type. */
	boolean read(@NonNull Xml element)
	{
		String name = element.getAttribute(ATTR_TYPE);
		String[] names = getTypeNames();
		for (int type = 0; type < names.length; type++)
		{
			// A missing type attribute matches nothing, since equals(null) is false.
			if (names[type] != null && names[type].equals(name))
			{
				mType = type;
				// A missing param becomes empty through setParam.
				setParam(element.getAttribute(ATTR_PARAM));
				return true;
			}
		}
		return false;
	}

	void write(@NonNull Xml element)
	{
		String[] names = getTypeNames();
		// A type without a name, e.g. -1 or action type 5, is written as its number. read doesn't
		// recognise it, so the part is dropped when read back.
		element.setAttribute(ATTR_TYPE, mType >= 0 && mType < names.length && names[mType] != null ? names[mType] : String.valueOf(mType));
		element.setAttribute(ATTR_PARAM, mParam);
	}
}
