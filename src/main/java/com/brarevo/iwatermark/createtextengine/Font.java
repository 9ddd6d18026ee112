/*
 * Holds a font description (a base name, bold, italic and bold-italic variant names, bold and
 * italic availability flags, the chosen style and a shadow flag) and writes it out as JSON text.
 * The setters and getters are plain field access without checks.
 */
package com.brarevo.iwatermark.createtextengine;

import org.json.JSONObject;

public class Font 
{
	private String fsName    = "";
	private String fsBName   = "";
	private String fsIName   = "";
	private String fsBIName  = "";
	private boolean fbHasB   = false;
	private boolean fbHasI   = false;
	private boolean fbHasShadow = false;
	
	private FontIs fIs = FontIs.fiNone;
	
	/**
	 * toRaw stores the style by ordinal, so reordering these constants changes the meaning of
	 * saved text; fiNone is written as 3.
	 */
	public enum FontIs{fiBold,fiItalic,fiBoldItalic,fiNone};
			
	public Font(){}	
	public void setName(String AfsName)
	{
		fsName = AfsName;
	}
	public void setBName(String ABName)
	{
		fsBName = ABName;
	}
	public void setIName(String AIName)
	{
		fsIName = AIName;
	}
	public void setBIName(String ABIName)
	{
		fsBIName = ABIName;
	}
	public void setHasB(boolean AHasB)
	{
		fbHasB = AHasB;
	}
	public void setHasI(boolean AHasI)
	{
		fbHasI = AHasI;
	}
	public void setFontIs(FontIs AFontIs)
	{
		fIs = AFontIs;
	}
	public void setFbHasShadow(boolean fbHasShadow) {
		this.fbHasShadow = fbHasShadow;
	}
	public String getName()
	{
		return fsName;
	}
	public String getBName()
	{
		return fsBName;
	}
	public String getIName()
	{
		return fsIName;
	}
	public String getBIName()
	{
		return fsBIName;
	}
	public boolean getHasB()
	{
		return fbHasB;
	}
	public boolean getHasI()
	{
		return fbHasI;
	}
	public FontIs getFontIs()
	{
		return fIs;
	}
	public boolean isFbHasShadow() {
		return fbHasShadow;
	}
	/*以下为源生与json对象的数据互换部分*/
	public String toRaw()
	{
		// All fields sit under one "font" key. Flags are the strings "1"/"0" and the style is its
		// ordinal as a string, not JSON booleans or numbers.
		JSONObject root  = new JSONObject();
		JSONObject child = new JSONObject();
		String TempString = "";
		try
		{
			child.put("name",       fsName);
			child.put("bname",      fsBName);
			child.put("iname",      fsIName);
			child.put("biname",     fsBIName);
			child.put("hasB",       fbHasB?"1":"0");
			child.put("hasI",       fbHasI?"1":"0");
			child.put("fontIs",     fIs.ordinal() + "");
			child.put("hasShadow", fbHasShadow?"1":"0");
			root.put("font",        child);
			TempString = root.toString();
			return TempString;
		}
		catch(Exception e){}
		// Reached only when a put throws; the exception is swallowed and TempString is returned at
		// its initial value.
		return TempString;
	}
}
