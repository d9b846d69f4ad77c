package com.draleza.remote;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The TCAMap is a HashMap that is used to store details about 
 * Inputs & Outputs for the component.
 * <p>
 * This exists to store the key and value pairs that have been passed
 * from the TCA side. It stores all the values as Strings, however it also
 * stores information about the type, length and precision of the original value.
 */
public class TCAMap extends HashMap
{
	class Item implements Cloneable {
		private int type;
		private int prec;
		private int scale;
		private String value;
		
		public Item(int t, int p, int s) {
			this.type = t;
			this.prec = p;
			this.scale = s;
			clearValue();
		}
		
		public String toString() {
			return value;
		}
		
		public String getValue() {
			return value;
		}
		
		public void setValue(String s) {
			value = s;
		}
		
		public void clearValue() {
			switch (type) {
			case NUM_TYPE :
			case BOOL_TYPE :
				setValue("0"); break;
			case DATE_TYPE :
				setValue("19010101"); break;
			default :
				setValue("");
			}
		}
		
		public Object clone() throws CloneNotSupportedException {
			Item i = (Item)super.clone();
			i.setValue(new String(getValue()));
			return i;
		}
	}
	
	private SimpleDateFormat tcaDateFormat = new SimpleDateFormat("yyyyMMdd");
	static final String NULL_DATE = "00000000";
	private Object[] keys;
	private int items;
	private Logger l = Logger.getReference();
	
	/* Package defines for various data types
	 */
	static final int CHAR_TYPE = 1;
	static final int NUM_TYPE  = 2;
	static final int DATE_TYPE = 3;
	static final int BOOL_TYPE = 4;
    static final int BIN_TYPE  = 5;
	
	/*
	 * Construct with the passed named parameters held in the
	 * name string.  This string has the format:
	 * 
	 * count;key;type;prec;scale; ...
	 * 
	 * where 'count' indicates the number of keys specified e.g.:
	 * 
	 * 4;flight_number;2;4;0;status;1;20;0;invoice_no;2;6;0;invoice_date;3;8;0
	 * 
	 * In this case there are four keys, and then for each key, there is the
	 * type, followed by the prec and then the scale.
	 */

	TCAMap(String desc) {
		StringTokenizer st = new StringTokenizer(desc, ";");
		
		items = Integer.parseInt(st.nextToken());
		keys = new Object[items];
		
		for (int i = 0; i < items; i++) {
			String name = st.nextToken().toLowerCase();

			/* Store the 'name' and set the default value.
			 */
			Item o = new Item(
				Integer.parseInt(st.nextToken()),
				Integer.parseInt(st.nextToken()),
				Integer.parseInt(st.nextToken())
			);
			
			keys[i] = name;
			o.clearValue();
			l.log(Logger.DEBUG, "TCAMap: Adding " + name + " as " + o.type);
			super.put(name, o);
		}
	}
	
	/**
	 * Create a copy of this Object with all the values.
	 * @return Object A copy of this object
	 */
	public Object clone()
	{
		try {
			Object o = super.clone();
			Iterator i = ((TCAMap)o).entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry m = (Map.Entry)i.next();
				m.setValue(((Item)m.getValue()).clone());
			}				
			return o;
		} catch (CloneNotSupportedException e) {
			l.log(Logger.ERROR, "Help! Error cloning TCAMap");
		}
		
		return null;
	}
	
	public boolean getBoolean(Object k) {
		if (getInt(k) == 0)
			return false;
		else
			return true;
	}
	
	public int getInt(Object k) {
		return Integer.parseInt(getString(k));
	}
	
	public double getDouble(Object k) {
		return Double.parseDouble(getString(k));
	}
	
	public Date getDate(Object k) {
		String s = getString(k);
		if (s.equals(NULL_DATE))
			return null;
		
		try {
			return tcaDateFormat.parse(s);
		} catch (ParseException e) {
			l.log(Logger.ERROR, "Failed to parse " + s + " as date.");
		}	
		return null;
	}
	
	public String getString(Object k) {
		return ((Item)get(k)).value;
	}
	
	public String getString(int i) {
		return ((Item)get(i)).value;
	}
	
	public void putBoolean(Object k, boolean b) {
		if (b)
			putInt(k, 1);
		else
			putInt(k, 0);
	}
	
	public void putInt(Object k, int i) {
		putString(k, Integer.toString(i));
	}
	
	public void putDouble(Object k, double d) {
		putString(k, Double.toString(d));
	}
	
	public void putDate(Object k, Date d) {
		if (d == null) {
			putString(k, NULL_DATE);
			return;
		}
		putString(k, tcaDateFormat.format(d));
	}
	
	public void putString(Object k, String s) {
		Item v = (Item)get(k);
		if (s.length() == 0)
			v.clearValue();
		else
			v.value = s;
		put(k, v);
	}
	
	public void putString(int i, String s) {
		Item v = (Item)get(i);
		if (s.length() == 0)
			v.clearValue();
		else
			v.value = s;
		put(i, v);
	}
	
	/**
	 * Return whether the key currently exists in this map.  Note
	 * that the parameter can be any object, but will be converted
	 * to a string when performing the check using a toString()
	 * method, and converting to lower case. 
	 * 
	 * @param k Object The key to check for
	 * @return boolean True if the key exists, false if not.
	 */
	public boolean containsKey(Object k) {
		return super.containsKey(k.toString().toLowerCase());
	}
	
	public Object get(Object k) {
		return super.get(k.toString().toLowerCase());
	}
	
	public Object put(Object ko, Object v) {
		if (!(v instanceof Item))
			throw new UnsupportedOperationException("TCAMap only holds 'Item' types");

		String k = ko.toString().toLowerCase();
		if (containsKey(k)) {
			l.log(Logger.DEBUG, "TCAMap: Setting " + k + " to [" + v + "]");
			return super.put(k, v);
		} else {
			throw new UnsupportedOperationException("Parameter " + k + " not allowed");
		}
	}
	
    public Object remove(Object k) {
		throw new UnsupportedOperationException();
	}
	
	public void putAll(Map t) {
		throw new UnsupportedOperationException();
	}

	public void clear() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Set all of the values in this map back to their default state,
	 * just like it was just created. This allows for the same object to
	 * be re-used in a component.
	 */
	void clearValues() {
		Iterator i = keySet().iterator();
		while (i.hasNext()) {
			Object k = i.next();
			Item v = (Item)get(k);
			v.clearValue();
		}
	}
	
	Object put(int i, Object v) {
		return put(keys[i], v);
	}
	
	Object get(int i) {
		return get(keys[i]);
	}
	
	/**
	 * Return the total length of the buffer required to hold all the
	 * current key/values.
	 */
	public int recordLength() {
		int ret = 0;
		for (int i = 0; i < items; i++) {
			ret += getString(i).length() + 1;
		}
		return ret;
	}
}
