/*
 * Runs a font-picking panel for text: FontEngineWork shows the layout, wires the font list, the OK
 * button and the bold, italic and shadow boxes, and restores the font given to setCurFont.
 * setFontList and setCurFont must be called before FontEngineWork, because it reads both. Picking
 * a row or toggling a box works out a variant filename from the font's plain, bold, italic or
 * bold-italic name, previews it on the sample text and reports it through the change listener; OK
 * reports through the done listener. Each typeface is loaded from the bundled "Fonts/" assets, and
 * from the font storage folder when that load throws. fCurFontIndex gates both callbacks and moves
 * the row highlight in FontAdapter.
 */
package com.brarevo.iwatermark.createtextengine;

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

import com.brarevo.iwatermark.R;
import com.brarevo.iwatermark.createtextengine.Font.FontIs;
import com.brarevo.iwatermark.utils.CommonsLib;

import java.util.ArrayList;

public class FontEngine {
	private ListView flvFonts;
	private Button fbtnOk;
	private TextView ftvLorem;
	private CheckBox fcbBold;
	private CheckBox fcbItalic;
	private CheckBox fcbShadow;
	
	/**
	 * -1 means no font is selected yet, and while it stays -1, fontChanged and the OK button
	 * report nothing. It is set from the list position during restore or from the clicked row id,
	 * which ArrayAdapter makes equal to the position.
	 */
	private long fCurFontIndex = -1;
	
	private Font fCurFont;
	private ArrayList<Font> fFontList;
	private FontAdapter fFontAdapter;
	
	private Context fcContext;
	
	private View fvParent;
	
	/**
	 * Needs fFontList to be set first, since the adapter below always uses it and the restore loop
	 * walks it whenever a current font exists.
	 */
	public void FontEngineWork(Context AContext,View AParent){
		
		fvParent = AParent;
		fcContext = AContext;
		
		RelativeLayout rlTextLayout = (RelativeLayout)fvParent.findViewById(R.id.et_FontLayout);
		rlTextLayout.setVisibility(View.VISIBLE);
		
		ftvLorem = (TextView)AParent.findViewById(R.id.et_tvLorem);
		
		fbtnOk = (Button)AParent.findViewById(R.id.et_btnFontOk);
		fbtnOk.setOnClickListener(FBtnClick);
		
		fcbBold = (CheckBox)AParent.findViewById(R.id.et_cbBold);
		fcbBold.setOnCheckedChangeListener(CheckChanged);
		// Each style box stays disabled until a font is chosen; it is then enabled per font by
		// getHasB, getHasI or, for shadow, always.
		fcbBold.setEnabled(false);
		
		fcbItalic = (CheckBox)AParent.findViewById(R.id.et_cbItalic);
		fcbItalic.setOnCheckedChangeListener(CheckChanged);
		fcbItalic.setEnabled(false);
		
		fcbShadow = (CheckBox)AParent.findViewById(R.id.et_cbShadow);
		fcbShadow.setOnCheckedChangeListener(CheckChanged);
		fcbShadow.setEnabled(false);
		
		// The restored font is matched to a list entry by name only, and the matching position
		// becomes the index used for highlighting and scrolling.
		if(fCurFont != null){
			for(int i=0;i<fFontList.size();i++){
				
				if(fCurFont.getName().equals(fFontList.get(i).getName())){
					fCurFontIndex = i;
					
					// The shadow box is set first: the check listener fired by the boxes below
					// copies it into the font.
					fcbShadow.setEnabled(true);
					fcbShadow.setChecked(fCurFont.isFbHasShadow());
					fcbBold.setEnabled(fCurFont.getHasB());
					fcbItalic.setEnabled(fCurFont.getHasI());
					
					String sFilename;
					// Each setChecked that actually changes a box fires CheckChanged, which
					// refreshes the preview and, with fCurFontIndex already set, reports through
					// fontChanged.
					if(fCurFont.getFontIs()== FontIs.fiBoldItalic){
						fcbBold.setChecked(true);
						fcbItalic.setChecked(true);
						sFilename = fCurFont.getBIName();
					} else if(fCurFont.getFontIs() == FontIs.fiBold) {
						fcbBold.setChecked(true);
						fcbItalic.setChecked(false);
						sFilename = fCurFont.getBName();
					} else if(fCurFont.getFontIs() == FontIs.fiItalic){
						fcbItalic.setChecked(true);
						fcbBold.setChecked(false);
						sFilename = fCurFont.getIName();
					} else {
						fcbItalic.setChecked(false);
						fcbBold.setChecked(false);
						sFilename = fCurFont.getName();
					}
					
					// bundled fonts first, fonts in the font storage otherwise
					Typeface typeface=Typeface.DEFAULT;
					// An asset load that throws, such as for a font not bundled in the app, drops
					// to the storage folder path built from the same filename.
					try{
						typeface=Typeface.createFromAsset(	fcContext.getAssets(),
                				"Fonts/" + sFilename);
                	}
                	catch (Exception e){
                		typeface = Typeface.createFromFile(CommonsLib.getFontStorage()
                				+"/"+sFilename);
                	}
					ftvLorem.setTypeface(typeface);
				}
			}
		}
		
		// The adapter is built after the restore, so its first draw already sees fCurFontIndex and
		// highlights the restored row.
		fFontAdapter = new FontAdapter(fcContext, R.layout.photo_item, fFontList);
		flvFonts = (ListView)AParent.findViewById(R.id.et_lvFontList);
		flvFonts.setAdapter(fFontAdapter);
		flvFonts.setOnItemClickListener(FontClick);
				
		// Scrolls the restored font into view, 20 pixels below the list's top edge.
		if (fCurFontIndex > -1){
			flvFonts.setSelectionFromTop((int)fCurFontIndex,20);
		}		
	}
	
	/**
	 * Keeps the caller's list itself, so the adapter shows that same list object.
	 */
	public void setFontList(ArrayList<Font> AList){
		fFontList = AList;
	}
	
	/**
	 * Keeps the caller's Font object; the handlers below write its shadow flag and FontIs on it in
	 * place.
	 */
	public void setCurFont(Font AFont){
		fCurFont = AFont;
	}
	
	/**
	 * onFontDone receives the filename of the chosen variant and the same Font, with FontIs and
	 * shadow already set from the boxes.
	 */
	public interface onFontDoneListener {
        public void onFontDone(String sRetFilename,Font fFont);
    }

    private onFontDoneListener FOnFontDoneListener;

    public void setOnFontDoneListener(onFontDoneListener AOnFontDoneListener) {

        FOnFontDoneListener = AOnFontDoneListener;
    }
    
    /**
     * onFontChange fires on every preview change once a font is selected, with the same filename
     * and Font as onFontDone would give.
     */
    public interface onFontChangeListener {
        public void onFontChange(String sRetFilename,Font fFont);
    }

    private onFontChangeListener FOnFontChangeListener;

    public void setOnFontChangeListener(onFontChangeListener AOnFontChangeListener) {

    	FOnFontChangeListener = AOnFontChangeListener;
    }
    
    /**
     * All three boxes share this handler, so it reads both style boxes whatever changed: for
     * example, bold and italic both checked pick getBIName, and bold alone picks getBName.
     */
    private CompoundButton.OnCheckedChangeListener CheckChanged = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    
        	String sFilename;
        	
        	if(fcbBold.isChecked() && fcbItalic.isChecked()){
        		sFilename = fCurFont.getBIName();
        	} else if(fcbBold.isChecked()) {
        		sFilename = fCurFont.getBName();
        	} else if(fcbItalic.isChecked()) {
        		sFilename = fCurFont.getIName();
        	} else {
        		sFilename = fCurFont.getName();
        	}
        	
        	fCurFont.setFbHasShadow(fcbShadow.isChecked());
        	
        	Typeface typeface=Typeface.DEFAULT;
        	try{
        		typeface=Typeface.createFromAsset(	fcContext.getAssets(),
                				"Fonts/" + sFilename);
        	}
        	catch (Exception e){
        		typeface = Typeface.createFromFile(CommonsLib.getFontStorage()
                				+"/"+sFilename);
        	}
        	ftvLorem.setTypeface(typeface);
        	
        	fontChanged();
        }
    };
 
    private View.OnClickListener FBtnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Button caller = (Button) v;
           
            // Acts only once a font is selected and a done listener is set, using the same
            // box-to-variant mapping as fontChanged.
            if(caller == fbtnOk){
            	if(fCurFontIndex > -1){
					if(FOnFontDoneListener != null){
						
						String sFileName;
                		if(fcbBold.isChecked() && fcbItalic.isChecked()){
                			sFileName = fCurFont.getBIName();
                			fCurFont.setFontIs(FontIs.fiBoldItalic);
                		} else if(fcbBold.isChecked()) {
                			sFileName = fCurFont.getBName();
                			fCurFont.setFontIs(FontIs.fiBold);
                		} else if(fcbItalic.isChecked()) {
                			sFileName = fCurFont.getIName();
                			fCurFont.setFontIs(FontIs.fiItalic);
                		} else {
                			sFileName = fCurFont.getName();
                			fCurFont.setFontIs(FontIs.fiNone);
                		}
                		
                		fCurFont.setFbHasShadow(fcbShadow.isChecked());
						
                        FOnFontDoneListener.onFontDone(sFileName,fCurFont);				
					
					}
				}
            }
        }
    };
    
    private AdapterView.OnItemClickListener FontClick = new AdapterView.OnItemClickListener(){
 
    	@Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            
            // Bold and italic are cleared while fCurFont still points at the previous font, so any
            // CheckChanged this fires previews and reports that font. The shadow box keeps its
            // state across fonts.
            fcbShadow.setEnabled(true);
            fcbBold.setChecked(false);
            fcbItalic.setChecked(false);
            
            // ArrayAdapter ids equal positions, so this matches the position compared in
            // FontAdapter.getView.
            fCurFontIndex = id;
            
            fCurFont = (Font)fFontAdapter.getItem(position);
            fcbBold.setEnabled(fCurFont.getHasB());
            fcbItalic.setEnabled(fCurFont.getHasI());
            
            // Redraws the rows so the highlight moves to the newly picked position.
            fFontAdapter.notifyDataSetChanged();
            
            String sFileName;
    		// With both style boxes just cleared, this always resolves to the plain getName file.
    		if(fcbBold.isChecked() && fcbItalic.isChecked()){
    			sFileName = fCurFont.getBIName();
    		} else if(fcbBold.isChecked()) {
    			sFileName = fCurFont.getBName();
    		} else if(fcbItalic.isChecked()) {
    			sFileName = fCurFont.getIName();
    		} else {
    			sFileName = fCurFont.getName();
    		}
    		
    		fCurFont.setFbHasShadow(fcbShadow.isChecked());
    		
		    Typeface typeface=Typeface.DEFAULT;
		    try{
            	typeface=Typeface.createFromAsset(	fcContext.getAssets(),
                        "Fonts/" + sFileName);
            }
            catch (Exception e){
            	typeface = Typeface.createFromFile(CommonsLib.getFontStorage()
            			+"/"+sFileName);
            }
            ftvLorem.setTypeface(typeface);
    		
            fontChanged();
         }
     };
 
     /**
      * Each row shows the font name minus its last four characters, drawn in that font's own
      * typeface, and is highlighted when its position equals fCurFontIndex.
      */
     public class FontAdapter extends ArrayAdapter<Font> {
        private ArrayList<Font> FFonts;
        private Context fcContext;
 
        public FontAdapter(Context context, int textViewResourceId,ArrayList<Font> items) {
                super(context, textViewResourceId, items);
                this.FFonts = items;
                this.fcContext = context;
        }
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                boolean bReInflate = false;
                // Recycled rows come from this adapter and already have the image hidden, so only
                // fresh inflations need that step.
                if (v == null) {
                	bReInflate = true;
                }
                if (bReInflate) {
                        LayoutInflater vi = (LayoutInflater)fcContext.getSystemService(
                                        Context.LAYOUT_INFLATER_SERVICE);
                        v = vi.inflate(R.layout.photostore_item, null);
                        ImageView imageView   = (ImageView)v.findViewById(R.id.photo_item_img);
                        imageView.setVisibility(View.GONE);
                }
                Font curfont = FFonts.get(position);
                if (curfont != null) {
                	String sTitle = curfont.getName();
                	TextView tvName = (TextView)v.findViewById(R.id.photo_item_title);
                	// Needs a name of at least four characters: "Serif.ttf" becomes "Serif", and a
                	// shorter name makes substring throw.
                	sTitle = sTitle.substring(0, sTitle.length()-4);
                	tvName.setText(sTitle); 
                	
                	Typeface typeface=Typeface.DEFAULT;
                    try{
                    	typeface=Typeface.createFromAsset(fcContext.getAssets(),
                          "Fonts/" + curfont.getName());
                    }
                    catch (Exception e){
                    	typeface = Typeface.createFromFile(CommonsLib.getFontStorage()
                      			+"/"+curfont.getName());
                    }
                    tvName.setTypeface(typeface);
                }
                
                // The highlight colour follows fCurFontIndex, so rows pick up a new selection only
                // when they are redrawn.
                if(position == fCurFontIndex){
            		v.setBackgroundColor(Color.rgb(87, 115, 154));
            	} else {
            		v.setBackgroundColor(Color.TRANSPARENT);
            	}
                
                return v;
        }
     } 
     
     /**
      * Also writes FontIs onto the shared Font, so a later FontEngineWork with this font restores
      * the same boxes.
      */
     private void fontChanged(){
    	 if (fCurFontIndex > -1) {
					if(FOnFontChangeListener != null){
						String sFileName;
                		if(fcbBold.isChecked() && fcbItalic.isChecked()){
                			sFileName = fCurFont.getBIName();
                			fCurFont.setFontIs(FontIs.fiBoldItalic);
                		} else if(fcbBold.isChecked()) {
                			sFileName = fCurFont.getBName();
                			fCurFont.setFontIs(FontIs.fiBold);
                		} else if(fcbItalic.isChecked()) {
                			sFileName = fCurFont.getIName();
                			fCurFont.setFontIs(FontIs.fiItalic);
                		} else {
                			sFileName = fCurFont.getName();
                			fCurFont.setFontIs(FontIs.fiNone);
                		}
						
                        FOnFontChangeListener.onFontChange(sFileName,fCurFont);				
					}
			}
     }
     
}
