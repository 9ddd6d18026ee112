/*
 * Describes a font family as file names for its regular, bold, italic and bold-italic variants,
 * plus flags for which variants exist, the chosen style and shadow. toRaw writes these as a JSON
 * string nested under a "font" key, storing booleans as "1"/"0" and the style as its enum ordinal.
 * rawToFont reads the same layout back, writing the values into the receiver and also into a new
 * Font that it returns.
 */
package com.melrinix.iwatermark.createtextengine;

import org.json.JSONObject;

public class Font {

	/**
	 * toRaw stores the ordinal, so the order is part of the saved format: fiBold=0, fiItalic=1,
	 * fiBoldItalic=2, fiNone=3.
	 */
	public enum FontIs {
		fiBold,
		fiItalic,
		fiBoldItalic,
		fiNone}
	
	private String fsName = "";
	
	private String fsBName = "";
	private String fsIName = "";
	private String fsBIName = "";
	
	private boolean fbHasB = false;
	private boolean fbHasI = false;
	private boolean fbHasShadow = false;
	
	private Font.FontIs fIs = Font.FontIs.fiNone;
	
	public Font() {}
	
	public void setName(String AfsName) {
		fsName = AfsName;
	}
	
	public void setBName(String ABName) {
		fsBName = ABName;
	}
	
	public void setIName(String AIName) {
		fsIName = AIName;
	}
	
	public void setBIName(String ABIName) {
		fsBIName = ABIName;
	}
	
	public void setHasB(boolean AHasB) {
		fbHasB = AHasB;
	}
	
	public void setHasI(boolean AHasI) {
		fbHasI = AHasI;
	}
	
	public void setFontIs(FontIs AFontIs) {
		fIs = AFontIs;
	}

    public void setFbHasShadow(boolean fbHasShadow) {
        this.fbHasShadow = fbHasShadow;
    }

    public String getName() {
		return fsName;
	}
	
	public String getBName() {
		return fsBName;
	}
	
	public String getIName()  {
		return fsIName;
	}
	
	public String getBIName() {
		return fsBIName;
	}
	
	public boolean getHasB() {
		return fbHasB;
	}
	
	public boolean getHasI() {
		return fbHasI;
	}
	
	public FontIs getFontIs() {
		return fIs;
	}
	
	public boolean isFbHasShadow() {
		return fbHasShadow;
	}

	/**
	 * A default font gives
	 * {"font":{"name":"",...,"hasB":"0","hasI":"0","fontIs":"3","hasShadow":"0"}}; if any put
	 * throws, the result stays "".
	 */
	public String toRaw() {
		JSONObject json = new JSONObject();
		JSONObject jsonFont = new JSONObject();
		
		String result = "";
	
		try {
			jsonFont.put("name", fsName);
			jsonFont.put("bname", fsBName);
			jsonFont.put("iname", fsIName);
			jsonFont.put("biname", fsBIName);
			jsonFont.put("hasB", fbHasB?"1":"0");
			jsonFont.put("hasI", fbHasI?"1":"0");

			// The digits contain no format specifier, so String.format returns them unchanged,
			// e.g. "2" for fiBoldItalic.
			jsonFont.put("fontIs", String.format("" + fIs.ordinal()));
			jsonFont.put("hasShadow", fbHasShadow?"1":"0");

			json.put("font", jsonFont);
		
			result = json.toString();
		} catch (Exception e)
		{}
	
		return result;
	}

	/**
	 * All reads happen before any setter on respFont, so a missing key, a non-numeric fontIs or an
	 * out-of-range fontIs returns a default Font. In that case the receiver keeps whichever fields
	 * were already read.
	 */
	public Font rawToFont(JSONObject ARawFont)
	{
	
		Font respFont = new Font();
	
		try {
			// Re-parses the value's string form, so "font" must hold a JSON object or a string of
			// one.
			JSONObject jsonFont = new JSONObject(ARawFont.get("font").toString());

			fsName = jsonFont.get("name").toString();
			fsBName = jsonFont.get("bname").toString();
			fsIName = jsonFont.get("iname").toString();
			fsBIName = jsonFont.get("biname").toString();
			// Only the exact string "1" counts as true; "true" or "0" read as false.
			fbHasB = "1".equals(jsonFont.get("hasB").toString());
			fbHasI = "1".equals(jsonFont.get("hasI").toString());

			fIs = Font.FontIs.values()[Integer.parseInt(jsonFont.get("fontIs").toString())];
			fbHasShadow = "1".equals(jsonFont.get("hasShadow").toString());

			respFont.setName(fsName);
			respFont.setBName(fsBName);
			respFont.setIName(fsIName);
			respFont.setBIName(fsBIName);
			respFont.setHasB(fbHasB);
			respFont.setHasI(fbHasI);
			respFont.setFontIs(fIs);
		    respFont.setFbHasShadow(fbHasShadow);
		} catch (Exception e)
		{}
	
		return respFont;
	}
}
