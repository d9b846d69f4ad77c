/*
 * Holds one named value together with a type code, precision and scale, keeping it in its wire
 * byte form. Typed setters encode through Convert and the matching getters decode the same way,
 * while getValueObj uses the type code, precision and scale to choose which getter runs and which
 * Java type comes back.
 */
package com.draleza.cfa.transport;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DataItem {
	private String name;
	private int type;
	private int precision;
	private int scale;
	private byte[] value;

	private static SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");

	public DataItem(String n, int t, int p, int s) {
		name = n;
		type = t;
		precision = p;
		scale = s;
		value = null;
	}

	public void setValue(byte[] v) {
		value = v;
	}

	public void setValueBin(byte[] v) {
		value = Convert.encodeBinary(v);
	}

	public void setValueStr(String v) {
		value = Convert.StrToBytes(v);
	}

	public void setValueUStr(String v) {
		value = Convert.UStrToBytes(v);
	}

	public void setValueInt(int v) {
		value = Convert.IntToBytes(v);
	}

	public void setValueDbl(double v) {
		value = Convert.DblToBytes(v);
	}

	public void setValueBool(boolean v) {
		value = Convert.BoolToBytes(v);
	}

	/**
	 * Integer and Short are sent as decimal text, Double and Float through the shared decimal
	 * pattern, dates as yyyyMMdd text and byte arrays escaped by encodeBinary; any other type uses
	 * toString, and null fails with a NullPointerException there.
	 */
	public void setValueObj(Object v) {
		if (v instanceof String)
			setValueStr((String) v);

		else if (v instanceof Integer || v instanceof Short)
			setValueInt(((Number) v).intValue());

		else if (v instanceof Double || v instanceof Float)
			setValueDbl(((Number) v).doubleValue());

		else if (v instanceof java.util.Date)
			setValueStr(df.format((java.util.Date) v));

		else if (v instanceof Boolean)
			setValueBool(((Boolean) v).booleanValue());

		else if (v instanceof byte[])
			setValueBin((byte[]) v);

		else
			setValueStr(v.toString());
	}

	/**
	 * Returns the stored array itself, so changes to it change this item.
	 */
	public byte[] getBytes() {
		return value;
	}

	/**
	 * Assumes the value is in encodeBinary form, as setValueBin stores it.
	 */
	public byte[] getValueBin() {
		return Convert.decodeBinary(value);
	}

	public String getValueStr() {
		return Convert.BytesToStr(value);
	}

	public String getValueUStr() {
		return Convert.BytesToUStr(value);
	}

	public int getValueInt() {
		return Convert.BytesToInt(value);

	}

	public double getValueDbl() {
		return Convert.BytesToDbl(value);
	}

	public boolean getValueBool() {
		return Convert.BytesToBool(value);
	}

	public void setBytes(byte[] b) {
		value = b;
	}

	/**
	 * For NUMBER, a precision of 10 or more comes back as a String, otherwise scale decides:
	 * precision 5, scale 2 and "123.45" give Double 123.45, while scale 0 and "42" give Integer
	 * 42. Unparseable dates become the epoch Date(0); an unknown type code returns null.
	 */
	public Object getValueObj() {
		switch (type) {
		case Constants.CHARACTER:
			return getValueStr();
		case Constants.NUMBER:
			if (precision >= 10)
				return getValueStr();
			else if (scale > 0)
				return new Double(getValueDbl());
			else
				return new Integer(getValueInt());
		case Constants.DATE:
			try {
				return df.parse(getValueStr());
			} catch (java.text.ParseException ex) {
				return new java.util.Date(0);
			}
		case Constants.BOOLEAN:
			return new Boolean(getValueBool());
		case Constants.BINARY:
			return getValueBin();
		case Constants.UNICHAR:
			return getValueUStr();
		default:
			return null;
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * Data type codes of a DataItem.
	 */
	public static interface Constants {
		int CHARACTER = 1;
		int NUMBER = 2;
		int DATE = 3;
		int BOOLEAN = 4;
		int BINARY = 5;
		int UNICHAR = 6;
	}
}
