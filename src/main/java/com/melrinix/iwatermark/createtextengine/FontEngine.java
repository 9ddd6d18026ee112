/*
 * Runs a font picker inside a parent view. setFontList, and optionally setCurFont, must be called
 * before FontEngineWork, which uses the list to build the adapter and preselects the current font
 * by matching name. A row tap or a bold, italic or shadow toggle picks the variant file name and
 * calls fontChanged. fontChanged records the style on the current font and notifies the change
 * listener. OK does the same work but notifies the done listener. Typefaces are first looked up
 * under the assets "Fonts/" folder and then in the font storage directory.
 */
package com.melrinix.iwatermark.createtextengine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrinix.iwatermark.R;
import com.melrinix.iwatermark.utils.CommonsLib;

import java.util.ArrayList;

public class FontEngine {

	private TextView ftvLorem;
	private Button fbtnOk;
	private CheckBox fcbBold;
	private CheckBox fcbItalic;
	private CheckBox fcbShadow;
	
	/**
	 * Selected row, or -1 for none; OK and fontChanged do nothing while it is -1, and getView
	 * compares it with each row position to highlight that row.
	 */
	private long fCurFontIndex = -1;
	
	private View fvParent;
	
	private ArrayList<Font> fFontList;
	/**
	 * After a row tap this is the list element itself, so style and shadow changes are written
	 * into fFontList.
	 */
	private Font fCurFont;
	
	private FontAdapter fFontAdapter;
	private ListView flvFonts;
	
	private Context fcContext;
	
	private onFontChangeListener FOnFontChangeListener;
	private onFontDoneListener FOnFontDoneListener;
	
	/**
	 * Shared by all three boxes. Both bold and italic checked gives the bold-italic file, bold
	 * alone gives the bold file, italic alone gives the italic file, and neither gives the regular
	 * file. The shadow box is copied into the font before fontChanged runs.
	 */
	private CompoundButton.OnCheckedChangeListener CheckChanged = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
		
			String sFilename;
			if (fcbBold.isChecked() && fcbItalic.isChecked()) {
				sFilename = fCurFont.getBIName();
			}
			else
			if (fcbBold.isChecked()) {
				sFilename = fCurFont.getBName();
				
			} else
			if (fcbItalic.isChecked()) {
				sFilename = fCurFont.getIName();

			} else {
				sFilename = fCurFont.getName();
			}
			
			fCurFont.setFbHasShadow(fcbShadow.isChecked());
			
			@SuppressWarnings("unused")
			Typeface typeface = Typeface.DEFAULT;
			
			// bundled fonts live in the assets, user fonts in the font storage
			try {
				typeface = Typeface.createFromAsset(fcContext.getAssets(), "Fonts/" + sFilename);
			} catch (Exception e){
				typeface = Typeface.createFromFile(CommonsLib.getFontStorage() + "/" + sFilename);
			}

			fontChanged();
		}
	};

	private View.OnClickListener FBtnClick = new View.OnClickListener() {
		public void onClick(View v) {
			Button caller = (Button) v;
			
			
			if (caller == fbtnOk)
			{
				// OK is ignored until a row has been selected or preselected.
				if (fCurFontIndex > -1)
				{
					if (FOnFontDoneListener != null)
					{
						String sFileName;
						if (fcbBold.isChecked() && fcbItalic.isChecked()) {
							sFileName = fCurFont.getBIName();
							fCurFont.setFontIs(Font.FontIs.fiBoldItalic);
						}
						else
						if (fcbBold.isChecked()) {
							sFileName = fCurFont.getBName();
							fCurFont.setFontIs(Font.FontIs.fiBold);
							
						} else
						if (fcbItalic.isChecked()) {
							sFileName = fCurFont.getIName();
							fCurFont.setFontIs(Font.FontIs.fiItalic);

						} else {
							sFileName = fCurFont.getName();
							fCurFont.setFontIs(Font.FontIs.fiNone);
						}
						
						// The box states are written into fCurFont before the listener gets it, so
						// the done listener always sees the final style and shadow.
						if (fcbShadow.isChecked())
							fCurFont.setFbHasShadow(true);
						else
							fCurFont.setFbHasShadow(false);
						
						
						FOnFontDoneListener.onFontDone(sFileName, fCurFont);
					}
				}
			}
		}
	};

	private AdapterView.OnItemClickListener FontClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// If bold or italic was checked, clearing it here fires CheckChanged while fCurFont
			// and fCurFontIndex still point to the previous row, so that font gets the report.
			fcbShadow.setEnabled(true);
			
			fcbBold.setChecked(false);
			fcbItalic.setChecked(false);

			// ArrayAdapter uses the position as the item id, so this matches the position test in
			// getView.
			fCurFontIndex = id;
			fCurFont = fFontAdapter.getItem(position);
			
			// A box can only be ticked when the font has that variant.
			fcbBold.setEnabled(fCurFont.getHasB());
			fcbItalic.setEnabled(fCurFont.getHasI());
			
			// Redraws the rows so the highlight moves to the new selection.
			fFontAdapter.notifyDataSetChanged();
			
			String sFileName;
			// Both boxes were just cleared, so this always picks the regular file name.
			if (fcbBold.isChecked() && fcbItalic.isChecked()) {
				sFileName = fCurFont.getBIName();
			}
			else
			if (fcbBold.isChecked()) {
				sFileName = fCurFont.getBName();
				
			} else
			if (fcbItalic.isChecked()) {
				sFileName = fCurFont.getIName();

			} else {
				sFileName = fCurFont.getName();
			}
			
			fCurFont.setFbHasShadow(fcbShadow.isChecked());
			
			@SuppressWarnings("unused")
			Typeface typeface = Typeface.DEFAULT;

			try {
				typeface = Typeface.createFromAsset(fcContext.getAssets(), "Fonts/" + sFileName);
			} catch (Exception e){
				typeface = Typeface.createFromFile(CommonsLib.getFontStorage() + "/" + sFileName);
			}
			
			fontChanged();			
		}
	};

	
	/**
	 * Rows use the photostore_item layout with its delete and edit icons hidden.
	 */
	public class FontAdapter extends ArrayAdapter<Font> {

		private ArrayList<Font> FFonts;
		private Context fcContext;
		
		public FontAdapter(Context context, int textViewResourceId,
				ArrayList<Font> items) {
			super(context, textViewResourceId, items);
			this.FFonts = items;
			fcContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			boolean bReInflate = false;
			
			// Icons are hidden only on inflate; a recycled row already has them hidden.
			if (v == null) 
				bReInflate = true;
			
			if (bReInflate) {
				LayoutInflater vi = (LayoutInflater)fcContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.photostore_item, null);
				
				ImageView imgDeleteView = (ImageView) v.findViewById(R.id.photo_item_img_delete);
				imgDeleteView.setVisibility(View.GONE);
				
				ImageView imgEditView = (ImageView) v.findViewById(R.id.photo_item_img_edit);
				imgEditView.setVisibility(View.GONE);

			}
			
			Font font = FFonts.get(position);
			
			if (font != null) {
				
				Typeface typeface = Typeface.DEFAULT;
				
				// The title drops the last four characters, e.g. "Sans.ttf" becomes "Sans", so
				// names must be at least four characters long.
				String sTitle = font.getName();
				
				TextView tvTitle = (TextView) v.findViewById(R.id.photo_item_title);
				
				// strip the file extension
				sTitle = sTitle.substring(0, sTitle.length() - 4);
				
				tvTitle.setText(sTitle);
				
				try {
					typeface = Typeface.createFromAsset(fcContext.getAssets(), "Fonts/" + font.getName());
				} catch (Exception e){
					typeface = Typeface.createFromFile(CommonsLib.getFontStorage() + "/" + font.getName());
				}
				tvTitle.setTypeface(typeface);

			}
			
			// Both branches set a colour, so a recycled row never keeps an old highlight.
			if (position == fCurFontIndex) {
				v.setBackgroundColor(Color.rgb(87, 115, 154));
			} else {
				v.setBackgroundColor(Color.TRANSPARENT);
			}
			
			return v;
		}
		
	}
	
	/**
	 * Shows the panel and binds the boxes disabled, then restores the current font if one was set.
	 * The adapter and item listener are attached last.
	 */
	public void FontEngineWork (Context AContext, View AParent) {
		
		fvParent = AParent;
		fcContext = AContext;
		
		RelativeLayout rlFont = (RelativeLayout) fvParent.findViewById(R.id.et_FontLayout);
		rlFont.setVisibility(View.VISIBLE);
		
		ftvLorem = (TextView) AParent.findViewById(R.id.et_tvLorem);
		
		fbtnOk = (Button) AParent.findViewById(R.id.et_btnFontOk);
		fbtnOk.setOnClickListener(FBtnClick);
		
		fcbBold = (CheckBox) AParent.findViewById(R.id.et_cbBold);
		fcbBold.setOnCheckedChangeListener(CheckChanged);
		fcbBold.setEnabled(false);
		
		fcbItalic = (CheckBox) AParent.findViewById(R.id.et_cbItalic);
		fcbItalic.setOnCheckedChangeListener(CheckChanged);
		fcbItalic.setEnabled(false);
		
		fcbShadow = (CheckBox) AParent.findViewById(R.id.et_cbShadow);
        fcbShadow.setOnCheckedChangeListener(CheckChanged);
		fcbShadow.setEnabled(false);
		
		if (fCurFont != null) {
			String sFilename;

			// The loop does not stop at a match, so with duplicate names the last matching index
			// wins. fCurFont stays the object given to setCurFont, not the list element.
			for (int i = 0; i < fFontList.size(); i++) {
				if (fCurFont.getName().equals(fFontList.get(i).getName())) {
					
					fCurFontIndex = i;
					
					// The shadow box is set first: the check listener fired by the boxes below
					// copies it into the font.
					fcbShadow.setEnabled(true);
					fcbShadow.setChecked(fCurFont.isFbHasShadow());
					fcbBold.setEnabled(fCurFont.getHasB());
					fcbItalic.setEnabled(fCurFont.getHasI());

					// Each setChecked that changes a box fires CheckChanged, and fontChanged
					// rewrites fontIs from the boxes because fCurFontIndex is already set. For
					// fiBoldItalic, the style is fiBold after the first call and fiBoldItalic
					// after the second.
					if (fCurFont.getFontIs() == Font.FontIs.fiBoldItalic) {
						fcbBold.setChecked(true);
						fcbItalic.setChecked(true);
						sFilename = fCurFont.getBIName();
					}
					else
					if (fCurFont.getFontIs() == Font.FontIs.fiBold) {
						fcbBold.setChecked(true);
						fcbItalic.setChecked(false);
						sFilename = fCurFont.getBName();
						
					} else
					if (fCurFont.getFontIs() == Font.FontIs.fiItalic) {
						fcbItalic.setChecked(true);
						fcbBold.setChecked(false);
						sFilename = fCurFont.getIName();

					} else {
						fcbItalic.setChecked(false);
						fcbBold.setChecked(false);
						sFilename = fCurFont.getName();
					}
					
					@SuppressWarnings("unused")
					Typeface typeface = Typeface.DEFAULT;
					
					try {
						typeface = Typeface.createFromAsset(fcContext.getAssets(), "Fonts/" + sFilename);
					} catch (Exception e){
						typeface = Typeface.createFromFile(CommonsLib.getFontStorage() + "/" + sFilename);
					}
				}
			}
		}
		
		fFontAdapter = new FontAdapter(fcContext, R.layout.photo_item, fFontList);
		
		flvFonts = (ListView) AParent.findViewById(R.id.et_lvFontList);
		flvFonts.setAdapter(fFontAdapter);
		
		flvFonts.setOnItemClickListener(FontClick);
		
		// Scrolls so the preselected row sits 20 pixels below the top of the list.
		if (fCurFontIndex > -1)
			flvFonts.setSelectionFromTop((int)fCurFontIndex,20);
	}

	public void setFontList(ArrayList<Font> AList) {
		fFontList = AList;
	}

	public void setCurFont(Font AFont) {
		fCurFont = AFont;
	}
	
	public void setOnFontDoneListener(onFontDoneListener AOnFontDoneListener) {
		FOnFontDoneListener = AOnFontDoneListener;
	}
	
	public void setOnFontChangeListener(onFontChangeListener AOnFontChangeListener) {
		FOnFontChangeListener = AOnFontChangeListener;
	}
	
	public interface onFontChangeListener {
		public void onFontChange(String AsFont, Font AFont);
	}
	
	public interface onFontDoneListener {
		public void onFontDone(String AsFont, Font AFont);
	}
	
	/**
	 * Does nothing unless a row is selected and a change listener is set, so fontIs is only
	 * updated from the boxes in that case.
	 */
	private void fontChanged() {
		
		if (fCurFontIndex > -1)
			if (FOnFontChangeListener != null) {
				String sFileName;
				if (fcbBold.isChecked() && fcbItalic.isChecked()) {
					sFileName = fCurFont.getBIName();
					fCurFont.setFontIs(Font.FontIs.fiBoldItalic);
				}
				else
				if (fcbBold.isChecked()) {
					sFileName = fCurFont.getBName();
					fCurFont.setFontIs(Font.FontIs.fiBold);
					
				} else
				if (fcbItalic.isChecked()) {
					sFileName = fCurFont.getIName();
					fCurFont.setFontIs(Font.FontIs.fiItalic);
	
				} else {
					sFileName = fCurFont.getName();
					fCurFont.setFontIs(Font.FontIs.fiNone);
				}				
				
				FOnFontChangeListener.onFontChange(sFileName, fCurFont);
			}
	}
}
