/*
 * Lets the user re-edit a text watermark saved earlier over the selected photo. onCreate loads the
 * saved row named by the "sFileName" extra from the "watermarks" table into the fiCur… fields, or
 * opens WaterMarkTextActivity instead when nothing loads. Every panel (text, font, size, opacity,
 * colour, angle, position), the saved-watermark list and the drag, pinch and turn gestures edit
 * those shared fields and re-lay out the single WMTextView with the same box arithmetic. Saving
 * draws that view into a PNG in watermark storage, writes the fields back to the table and
 * finishes with the file name and a success flag.
 */
package com.melrinix.iwatermark;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.melrinix.iwatermark.createtextengine.AngleEngine;
import com.melrinix.iwatermark.createtextengine.Font;
import com.melrinix.iwatermark.createtextengine.FontEngine;
import com.melrinix.iwatermark.createtextengine.OpacityEngine;
import com.melrinix.iwatermark.createtextengine.PositionEngine;
import com.melrinix.iwatermark.createtextengine.TextEngine;
import com.melrinix.iwatermark.createtextengine.TextSizeEngine;
import com.melrinix.iwatermark.createtextengine.WMTextView;
import com.melrinix.iwatermark.objects.FileData;
import com.melrinix.iwatermark.objects.SelectedImages;
import com.melrinix.iwatermark.utils.CommonsLib;
import com.melrinix.iwatermark.utils.FileFinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import yuku.ambilwarna.AmbilWarnaDialog;

public class WaterMarkEditTextActivity extends AppCompatActivity {

    /**
     * Name of the saved watermark being edited, taken from the intent and then from the row's
     * filename column. SaveWork prefills its name box with it, less the extension, and while it is
     * non-null the first text placement keeps the loaded position as it is.
     */
    String fsEditFileName;
    /**
     * Panels that slide in and out; the flags further down record which of them are showing.
     */
    private RelativeLayout frlPhotoContainer, frlEditContaner,frlListViewContainer, frlEditTextContaner, frlNavigationContainer;
    private ImageView fimgPhoto;
    private Button fbtnEdit, fbtnWaterMarks, fbtnSave, fbtnText, fbtnFont, fbtnSize, fbtnOpacity, fbtnColor, fbtnAngle, fbtnPosition;
    private ListView flvWaterMarks;
    /**
     * The one watermark view. Every layout path rewrites its layout params, padding, gravity and
     * fmRotate matrix, and savePhoto draws it into the saved bitmap.
     */
    private WMTextView ftvWM;
    public WaterMarkEditTextActivity activity;
    private ArrayList<String> falFileNames;
    private WaterMarkAdapter fWaterMarkAdapter;
    /**
     * Lets the pre-draw listener size the photo frame only once, on the first pass after layout.
     */
    private boolean
            fbFirstLoad = true;
    private FrameLayout fflPhotoFrame, fflWMFrame;
    /**
     * Kept as fields, unlike the other panel engines, so a pinch on the watermark can push the new
     * size and angle into an open size or angle panel; each stays null until its panel is first
     * opened.
     */
    private TextSizeEngine fTextSizeEngine = null;
    private AngleEngine fAngleEngine = null;
    /**
     * The adapter paints the row at this index as selected; -1 matches no row.
     */
    private int
            fiCurWMIndex = -1;
    /**
     * Which of the list, options panel and edit panel are showing; onBackPressed and the touch
     * handler read these to close what is open. fbCanDrag is true from a one-finger press until a
     * release.
     */
    private boolean
            fbLvShown = false,
            fbTOptShown = false,
            fbTEdtShown = false,
            fbCanDrag = false;
    /**
     * fiCurObjX/Y is the watermark box's top-left margin inside the photo frame, and is saved as
     * position_x/position_y. fiCurPointX/Y is the last raw touch point of a drag, and the object
     * and photo sizes are taken when a touch starts so each move reuses them.
     */
    private int
            fiCurObjX = 0,
            fiCurObjY = 0,
            fiCurPointX = 0,
            fiCurPointY = 0,
            fiObjWidth = 0,
            fiPhotoWidth = 0,
            fiObjHeight = 0,
            fiPhotoHeight = 0;
    /**
     * True while a two-finger pinch that started more than 10 px apart is in progress.
     */
    private boolean
            fbCanZoom = false;
    /**
     * Finger spacing at pinch start and at the latest move; their ratio scales the text size.
     */
    private float
            ffOldDistance = 0.0f,
            ffNewDistance = 0.0f;
    /**
     * Slope of the line between the two fingers at pinch start; later slopes are compared with it
     * to get the turn.
     */
    private float ffCurSlope = 0.0f;
    /**
     * fdPrevAngle is the rotation already committed, in the view's own degrees without the +180
     * offset; fdPrimeAngle is the turn of the pinch in progress and is added into fdPrevAngle on
     * release.
     */
    private double
            fdPrevAngle = 0,
            fdPrimeAngle = 0;
    /**
     * Text shown in the watermark and saved as text_.
     */
    private String
            fsCurText = "";
    /**
     * Font picked in the font panel or loaded from the row; null keeps the bold default and is
     * saved as the raw form of a new Font.
     */
    private Font
            ffCurFont_ = null;
    private Typeface
            ftfCurFont = Typeface.DEFAULT_BOLD;
    /**
     * fiCurSize is the committed size in sp, and fiTempSize the size during a pinch. fiCurOpacity
     * is the alpha, 0 to 255, that replaces the alpha of fiCurColor whenever the colour is
     * applied. fiCurAngle is the view rotation plus 180, so 180 means unrotated.
     */
    private int
            fiTempSize = 30,
            fiCurSize = 30,
            fiCurOpacity = 255,
            fiCurColor = Color.rgb(255, 0, 0),
            fiCurAngle = 180;
    /**
     * Choice made in the position panel: x and y each take 0, 1 or 2, which the position listener
     * maps to left, centre, right and top, middle, bottom. Saved as coordx/coordy.
     */
    private Point
            fiCurCoord = new Point(0, 0);
    /**
     * True until the first text is placed; without a loaded watermark that first placement shifts
     * the box by its padding so the text itself, not the padded box, lands at the stored position.
     */
    private boolean
            fbFirstText = true;
    /**
     * Alignment picked in the text panel; it decides which side gets the horizontal padding and
     * which gravity the text uses.
     */
    private Paint.Align
            fiCurTextAlign = Paint.Align.LEFT;
    /**
     * Font families for the font panel, built on the first opening of that panel.
     */
    private ArrayList<Font>
            FFontList = null;


    static {
        // Lets AppCompat load vector drawables that are referenced from resources, such as the up
        // arrow tinted in initialResources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_text_watermark);
        //set orientation to portrait if device is in landscape
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //check if file was selected from existing list
        fsEditFileName = getIntent().getStringExtra("sFileName");
        // Stays false unless getTextFile loads at least one row.
        Boolean response = false;

        if(fsEditFileName != null) {
            //if file was selected from existing list display the content in text in the watermark.
            response = getTextFile(fsEditFileName);
        }

        // When no row matched, the new-text screen is started in place of this one.
        if(!response) {
            //if no file was selected or if selected file was not found, redirect to new text
            Intent createIntent = new Intent(this, WaterMarkTextActivity.class);
            // Tells the new-text screen it was opened because no saved watermark could be loaded.
            createIntent.putExtra("fileNotFound", "yes");
            startActivity(createIntent);
            finish();
            // Returning here keeps the view setup below from running in an activity that is
            // already finishing.
            return;
        }

        // Kept in a field; nothing in this file reads it back.
        activity = this;
        //initialize page functions and views
        initialResources();
        controlKeyBoard();

        //immediately open the text input with the loaded text
        Handler handler = new Handler();
        // performClick runs the text branch of FButtonClick, which opens the text panel preloaded
        // with fsCurText. Posting it 200 ms later lets onCreate return and the first layout begin
        // before the panel slides in.
        handler.postDelayed(new Runnable() {
            public void run() {
                fbtnText.performClick();
            }
        }, 200);
    }

    /**
     * Called again by animateShowEditText when an open panel is replaced, to set the same
     * soft-input mode once more.
     */
    private void controlKeyBoard(){
        //keep the keyboard hidden and resize the content when the keyboard displays.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow behaves like back, so it also closes any open panel before it leaves the
        // screen.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        //override back click and hide the edit and list elements if they are visible
        if(fbLvShown || fbTOptShown || fbTEdtShown) {
            if(fbLvShown) hideListView();
            if(fbTOptShown) animateHideEdit();
            if(fbTEdtShown) animateHideEditText();
        } else {
            super.onBackPressed();
        }
    }

    private void initialResources() {
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setSubtitle(R.string.edit_text_normaltitle);
        ab.setDisplayShowHomeEnabled(true);
        // The stock back arrow is tinted with the app's message font colour and set as the up
        // indicator.
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
        upArrow.setColorFilter(getResources().getColor(R.color.upgrademessage_font_color), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        //container where the photo and text are added
        frlPhotoContainer = (RelativeLayout) findViewById(R.id.twm_PhotoContainer);
        // A tap on the photo area outside the watermark closes the saved-watermark list.
        frlPhotoContainer.setOnClickListener(frlPhotoContainerClick);
        //frame layout container of watermark image to be added to the main container
        fflPhotoFrame = (FrameLayout) findViewById(R.id.twm_flPhotoContainer);
        //frame layout container of watermarktext to be added to the main container
        fflWMFrame = (FrameLayout) findViewById(R.id.twm_WMFrame);
        fflWMFrame.setDrawingCacheEnabled(true);
        fflWMFrame.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);

        //get selected photo info
        FileData fData = SelectedImages.getCurrent();
        try {
            //get rotated bitmap of selected photo
            Bitmap b = CommonsLib.getRotatedImage(this, fData.getFsLocalFilePath());
            fimgPhoto = (ImageView)findViewById(R.id.twm_imgPhoto);
            fimgPhoto.setImageBitmap(b);
            //get measurements of the photo
            ViewTreeObserver vto = fimgPhoto.getViewTreeObserver();
            // Measured sizes exist only after layout, so the photo frame is sized in a pre-draw
            // callback. The first pass copies the ImageView's measured width and height to the
            // frame and centres it, so the watermark's margins are counted from the photo's own
            // top-left corner. Returning true lets that draw go ahead.
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (fbFirstLoad) {
                        fbFirstLoad = false;
                        //if view is ready then get the height and width of the selected photo
                        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(frlPhotoContainer.getLayoutParams());
                        rlp.width = fimgPhoto.getMeasuredWidth();
                        rlp.height = fimgPhoto.getMeasuredHeight();
                        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
                        fflPhotoFrame.setLayoutParams(rlp);
                    }
                    return true;
                }
            });
        } catch (NullPointerException npe) {
            //no selected photo, continue without it
            npe.getMessage();
        }
        //get parameters of fflPhotoContainer for adding the WaterMarkTextView
        FrameLayout fl = (FrameLayout)findViewById(R.id.twm_flPhotoContainer);
        // The watermark starts as wrap-content in the top-left corner; its real box is set the
        // first time a text is laid out.
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fl.getLayoutParams());
        flp.setMargins(0, 0, 0, 0);
        flp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        flp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        flp.gravity = Gravity.TOP | Gravity.LEFT;
        //add watermarktextview to the frame layout container of the selected photo
        ftvWM = new WMTextView(this);
        // Starts with the loaded size, font, shadow, colour and opacity, as the font and opacity
        // panels had set them; without a saved row, 30 sp, bold, red.
        ftvWM.setTextSize(TypedValue.COMPLEX_UNIT_SP, fiCurSize);
        try {
            // The style recorded in the Font picks which file is loaded: the bold-italic, bold or
            // italic variant, or the plain family file.
            if (ffCurFont_ != null && !ffCurFont_.getName().isEmpty()) {
                Font.FontIs fIs = ffCurFont_.getFontIs();
                String sFontFile = fIs == Font.FontIs.fiBoldItalic ? ffCurFont_.getBIName() : fIs == Font.FontIs.fiBold
                        ? ffCurFont_.getBName() : fIs == Font.FontIs.fiItalic ? ffCurFont_.getIName() : ffCurFont_.getName();
                try {
                    // Bundled fonts are tried first, in the assets "Fonts" folder; if that throws,
                    // the same file name is loaded from font storage.
                    ftfCurFont = Typeface.createFromAsset(getAssets(), "Fonts/" + sFontFile);
                } catch (Exception e) {
                    ftfCurFont = Typeface.createFromFile(CommonsLib.getFontStorage() + "/" + sFontFile);
                }
                // The shadow alpha is two thirds of the text opacity: an opacity of 255 gives
                // (int)(255 / 1.5) = 170.
                if (ffCurFont_.isFbHasShadow())
                    ftvWM.setShadowLayer(1, 1, 1, Color.argb((int) (fiCurOpacity / 1.5f), 0, 0, 0));
            }
        } catch (Exception e) {
        }
        ftvWM.setTypeface(ftfCurFont);
        // The alpha comes from fiCurOpacity and not from fiCurColor: an opacity of 128 with red
        // gives argb(128, 255, 0, 0).
        ftvWM.setTextColor(Color.argb(fiCurOpacity, Color.red(fiCurColor), Color.green(fiCurColor), Color.blue(fiCurColor)));
        ftvWM.setDrawingCacheEnabled(true);
        ftvWM.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
        fflWMFrame.addView(ftvWM, flp);
        // WMTouch drags, pinches and turns the watermark directly on the photo.
        ftvWM.setOnTouchListener(WMTouch);
        //Navigation bar
        frlNavigationContainer = (RelativeLayout) findViewById(R.id.twm_navigatorContainer);
        //Edit text container
        frlEditTextContaner = (RelativeLayout) findViewById(R.id.twm_EditTextContainer);
        //Edit options container
        frlEditContaner = (RelativeLayout) findViewById(R.id.twm_EditContainer);
        //Navigation bar buttons
        fbtnEdit = (Button) findViewById(R.id.twm_btnEdit) ;
        fbtnEdit.setOnClickListener(FButtonClick);
        fbtnWaterMarks = (Button)findViewById(R.id.twm_btnWaterMarks) ;
        fbtnWaterMarks.setOnClickListener(FButtonClick);
        // The list and save buttons are disabled here and are enabled once a text has been placed,
        // through the text panel or a list entry.
        fbtnWaterMarks.setEnabled(false);
        fbtnSave = (Button)findViewById(R.id.twm_btnSave) ;
        fbtnSave.setOnClickListener(FButtonClick);
        fbtnSave.setEnabled(false);
        //edit buttons
        fbtnText = (Button) findViewById(R.id.twm_btnText) ;
        fbtnText.setOnClickListener(FButtonClick);
        fbtnFont = (Button) findViewById(R.id.twm_btnFont) ;
        fbtnFont.setOnClickListener(FButtonClick);
        fbtnSize = (Button) findViewById(R.id.twm_btnSize) ;
        fbtnSize.setOnClickListener(FButtonClick);
        fbtnOpacity = (Button) findViewById(R.id.twm_btnOpacity) ;
        fbtnOpacity.setOnClickListener(FButtonClick);
        fbtnColor = (Button) findViewById(R.id.twm_btnColor) ;
        fbtnColor.setOnClickListener(FButtonClick);
        fbtnAngle = (Button) findViewById(R.id.twm_btnAngle) ;
        fbtnAngle.setOnClickListener(FButtonClick);
        fbtnPosition = (Button) findViewById(R.id.twm_btnPosition) ;
        fbtnPosition.setOnClickListener(FButtonClick);


        //watermark list view
        falFileNames = getFileList();
        fWaterMarkAdapter = new WaterMarkAdapter(WaterMarkEditTextActivity.this, R.layout.photostore_item, falFileNames);
        frlListViewContainer = (RelativeLayout)findViewById(R.id.twm_ListViewContainer);
        flvWaterMarks = (ListView)findViewById(R.id.twm_lvWaterMarks);
        flvWaterMarks.setAdapter(fWaterMarkAdapter);
        flvWaterMarks.setOnItemClickListener(FLvWaterMarkItemClick);
    }

    /**
     * Builds FFontList from the fonts folder in assets and then from .ttf files in font storage. A
     * name with no "_" becomes a family; a "name_b", "name_i" or "name_bi" file is attached to a
     * family already listed; the names are sorted, so a family comes before its variants.
     */
    private void getCustomFonts() {
        try {
            FFontList = new ArrayList<Font>();

            // Two passes over the same FFontList, first assets and then font storage. Because the
            // list carries over, a variant in storage can join a family from assets; a variant in
            // assets whose family exists only in storage finds nothing to join, since it is
            // handled first.
            for (int k = 0; k < 2; k++) {
                String fontList[];
                if (k == 0) {
                    //get all the fonts inside assets/fonts ex. bold_b, bold_bi, bold_i, ariel
                    fontList = getAssets().list("Fonts");
                } else {
                    //get fonts inside font storage
                    FileFinder finder = new FileFinder(this);
                    FilenameFilter filter = new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            return name.endsWith(".ttf");
                        }
                    };
                    fontList = finder.getFileNames(CommonsLib.getFontStorage(), filter);
                }

                //loops into font list, sorted so that a family comes before its variants
                if (fontList != null) {
                    // Sorting puts "bold.ttf" before "bold_b.ttf", because '.' sorts before '_',
                    // so the family exists before its variants are matched.
                    Arrays.sort(fontList);
                    for (int i = 0; i < fontList.length; i++) {
                        String sFontFile = fontList[i];
                        // Only the first two parts are used: "my_font_b.ttf" is matched against
                        // family "my" with the suffix taken from "font", which becomes an empty
                        // string and matches none of b, i or bi.
                        String[] arrNameParts = sFontFile.split("_");//breaks the file name into its components ex. bold_b.ttf into bold and b.ttf
                        if (arrNameParts.length > 1) {
                        /*if the split string results into 2 elements, check if thier list has other font with the same
                        name as arrNameParts[0] (ex. bold), then set it as either bold, italic and/or bold-italic*/
                            for (int m = 0; m < FFontList.size(); m++) {
                                Font fFont = FFontList.get(m);
                                String sName = fFont.getName();
                                // Family names keep their ".ttf", so the last four characters are
                                // cut off before the comparison: "bold.ttf" becomes "bold".
                                if (sName.substring(0, sName.length() - 4).equals(arrNameParts[0])) //compare name of font with arrNameParts[0]
                                {
                                    //check the properties by excluding the extension. ex. b.ttf to b
                                    String sSuffix = arrNameParts[1].substring(0, arrNameParts[1].length() - 4);
                                    if (sSuffix.equals("b")) {
                                        fFont.setBName(sFontFile);
                                        fFont.setHasB(true);
                                    } else if (sSuffix.equals("i")) {
                                        fFont.setIName(sFontFile);
                                        fFont.setHasI(true);
                                    } else if (sSuffix.equals("bi")) {
                                        // A bold-italic file marks the family as having both bold
                                        // and italic.
                                        fFont.setBIName(sFontFile);
                                        fFont.setHasB(true);
                                        fFont.setHasI(true);
                                    }
                                }
                            }
                        } else {
                            //add a new font entry
                            Font font = new Font();
                            // A name without "_" is a family, and its name keeps the extension,
                            // for example "ariel.ttf".
                            font.setName(arrNameParts[0]);
                            FFontList.add(font);
                        }
                    }
                }

                //sort the list in ascending order
                Collections.sort(FFontList, new Comparator<Font>() {
                    @Override
                    public int compare(Font lhs, Font rhs) {
                        return lhs.getName().compareToIgnoreCase(rhs.getName());
                    }
                });
            }
        } catch (Exception e) {
            // Any failure while building the list, whether a folder listing or a name too short
            // for the substring calls, shows an alert whose OK button closes this screen.
            AlertMe(getString(R.string.Title), getString(R.string.TitleDescription),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
        }
    }

    private void EditWork() {
        // Opening the options panel closes the list; a second press closes the panel.
        if(!fbTOptShown) {
            animateShowEdit();
            hideListView();
        } else {
            animateHideEdit();
        }
    }

    private void WaterMarksWork() {
        // Opens the list and closes the options panel only when the list is hidden; pressing again
        // while it is open does nothing.
        if(!fbLvShown) {
            showListView();
            animateHideEdit();
        }
    }

    private void SaveWork() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.saveas, null);

        AlertDialog.Builder builder =
                new AlertDialog.Builder(this, R.style.AlertDialogTheme);

        builder.setTitle(getString(R.string.savewas_11text));
        builder.setView(layout);

        final AlertDialog alertDialog = builder.create();
        // A tap outside the dialog does not close it, so leaving it needs one of its buttons.
        alertDialog.setCanceledOnTouchOutside(false);

        final EditText edtFilename = (EditText)layout.findViewById(R.id.sa_edtFileName);
        Button btnSave = (Button)layout.findViewById(R.id.as_btnSave);
        Button btnCancel = (Button)layout.findViewById(R.id.as_btnCancel);
        Button btnCancelExit = (Button)layout.findViewById(R.id.as_btnCancelExit);
        if(fsEditFileName != null) {
            // Prefills the loaded name without its extension: "logo.png" becomes "logo", and
            // savePhoto adds ".png" back.
            edtFilename.setText(removeExtension(fsEditFileName));
        }

        // This runs after show(), which comes after the clicker below has been attached, so this
        // listener replaces the clicker on the save button. A blank or all-space name then does
        // nothing and the dialog stays open.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                Button b = (Button) alertDialog.findViewById(R.id.as_btnSave);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(!edtFilename.getText().toString().trim().equals("")) {

                            String sFileName = edtFilename.getText().toString();
                            Intent intent = new Intent();

                            // PNG is lossless, so the quality of 100 has no effect on the output.
                            if(savePhoto(sFileName, 100)) {
                                intent.putExtra(getString(R.string.ButtonSuccess), 1);
                            } else {
                                intent.putExtra(getString(R.string.ButtonSuccess), 0);
                            }
                            alertDialog.dismiss();
                            // The caller gets the name as typed, without ".png", together with
                            // ButtonSuccess set to 1 or 0; the screen finishes either way.
                            intent.putExtra("filename", sFileName);

                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                });
            }
        });

        // The clicker handles cancel, which closes the dialog and keeps editing, and cancel-exit,
        // which closes the dialog and finishes without setting a result.
        View.OnClickListener clicker = new View.OnClickListener() {
            public void onClick(View v) {
                Button caller = (Button) v;
                if (caller == btnSave) {
                    String sFileName = edtFilename.getText().toString();
                    alertDialog.dismiss();
                    Intent intent = new Intent();

                    if (savePhoto(sFileName, 100)) {
                        intent.putExtra(getString(R.string.ButtonSuccess), 1);
                    } else {
                        intent.putExtra(getString(R.string.ButtonSuccess), 0);
                    }

                    intent.putExtra("filename", sFileName);
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (caller == btnCancel) {
                    alertDialog.dismiss();
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                } else if (caller == btnCancelExit) {
                    alertDialog.dismiss();
                    finish();
                }
            }
        };
        // Every way the dialog closes also hides the keyboard opened for the name field.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.d("Text", "Dismiss");
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });
        btnSave.setOnClickListener(clicker);
        btnCancel.setOnClickListener(clicker);
        btnCancelExit.setOnClickListener(clicker);

        alertDialog.show();
    }

    private void prepareFontEngine() {
        //Animate
        if(FFontList == null) getCustomFonts();
        animateHideEdit();
        animateShowEditText();
        //Add Working container to Edit Text frame
        frlEditTextContaner.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.edit_text, frlEditTextContaner);
        //Initialize Edit Text Processor
        final FontEngine fe = new FontEngine();
        // The engine gets the font list and the current font before FontEngineWork builds its
        // views.
        fe.setFontList(FFontList);
        fe.setCurFont(ffCurFont_);
        fe.FontEngineWork(this, frlEditTextContaner) ;
        fe.setOnFontDoneListener(new FontEngine.onFontDoneListener() {
            @Override
            public void onFontDone(String sFontFile, Font AFont) {
                // The done callback only closes the panel, since each pick was already applied
                // live by the change callback.
                animateHideEditText();
            }
        });
        fe.setOnFontChangeListener(new FontEngine.onFontChangeListener() {
            @Override
            public void onFontChange(String sFontFile, Font AFont) {
                try {
                    Typeface fontface = Typeface.DEFAULT;
                    try {
                        // The picked file is loaded from assets first and from font storage if
                        // that throws, as at start-up.
                        fontface = Typeface.createFromAsset(getAssets(), "Fonts/" + sFontFile);
                    } catch (Exception e) {
                        fontface = Typeface.createFromFile(CommonsLib.getFontStorage() + "/"+ sFontFile);
                    }
                    ftvWM.setTypeface(fontface);

                    // Stored so that saving and later opacity changes see the font and its shadow
                    // flag.
                    ffCurFont_ = AFont;
                    // The shadow is added or removed with the font, its alpha following the
                    // current opacity; a font without a shadow flag clears any shadow left by the
                    // previous one.
                    if(ffCurFont_.isFbHasShadow()) {
                        //add or change shadow
                        ftvWM.setShadowLayer(1, 1, 1, Color.argb((int)(fiCurOpacity / 1.5f), 0, 0, 0));
                    } else {
                        ftvWM.setShadowLayer(0, 0, 0, 0);
                    }
                    //finallize measurements of the watermark
                    Paint fmText = new Paint();
                    fmText.setTextSize(ftvWM.getTextSize());
                    fmText.setTypeface(ftvWM.getTypeface());
                    fmText.setTextAlign(fiCurTextAlign);
                    String sContent = ftvWM.getText().toString();
                    int iTextWidth = 0, iTextHeight = 0;
                    String[] arrContent = sContent.split("\n");
                    for(String sLine : arrContent) {
                        int iWidth = (int)fmText.measureText(sLine);
                        iTextWidth = iTextWidth > iWidth ? iTextWidth : iWidth;
                        int iLen = (int)(Math.abs(fmText.ascent()) + Math.abs(fmText.descent()));
                        iTextHeight += iLen;
                    }

                    //size the watermark on the text diagonal so the text fits at any angle
                    int iDiag = (int) Math.sqrt(Math.pow(iTextWidth, 2) + Math.pow(iTextHeight, 2));
                    int iWMWidth = iDiag + ((iDiag - iTextWidth) / 2 + 20) * 2;
                    int iHPad = (iWMWidth - iTextWidth) / 2;
                    int iWMHeight = iWMWidth + 20;
                    int iVPad = iWMHeight / 2 - iTextHeight / 2;

                    // Keeps the box's vertical centre as the text grows or shrinks; X is kept, so
                    // the box grows to the right.
                    fiCurObjY = fiCurObjY - (iWMHeight - ftvWM.getHeight()) / 2;
                    int iMR = 0, iMB = 0;
                    // When the box runs past the photo frame the overhang becomes a negative
                    // margin: X 200 and width 153 in a frame 300 wide give 300 - 353 = -53. The
                    // margin stays 0 while the box fits.
                    if(fiCurObjX + iWMWidth > fflPhotoFrame.getWidth()) {
                        iMR = fflPhotoFrame.getWidth() - (fiCurObjX + iWMWidth);
                        iMR = iMR > 0 ? 0 : iMR;
                    }
                    if(fiCurObjY + iWMHeight > fflPhotoFrame.getHeight()) {
                        iMB = fflPhotoFrame.getHeight() - (fiCurObjY + iWMHeight);
                        iMB = iMB > 0 ? 0 : iMB;
                    }

                    FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
                    flp.setMargins(fiCurObjX, fiCurObjY, iMR, iMB);
                    flp.gravity = Gravity.TOP|Gravity.LEFT;
                    flp.width = iWMWidth;
                    flp.height = iWMHeight;
                    ftvWM.setLayoutParams(flp);
                    // The horizontal padding is put only on the side the text is aligned to;
                    // centred text gets none and relies on centre gravity. The bottom padding of
                    // 20 matches the 20 px added to the height.
                    ftvWM.setPadding((fiCurTextAlign == Paint.Align.LEFT ? iHPad : 0), iVPad,
                            (fiCurTextAlign == Paint.Align.RIGHT ? iHPad : 0), 20);
                    ftvWM.setGravity(Gravity.TOP|(fiCurTextAlign == Paint.Align.LEFT ? Gravity.LEFT :
                            (fiCurTextAlign == Paint.Align.CENTER ? Gravity.CENTER : Gravity.RIGHT)));
                    int iWidth2Move = iWMWidth / 2;
                    int iHeight2Move = iWMHeight / 2;
                    // Rotates about the box centre by the stored angle less its offset: a stored
                    // 225 turns the text 45 degrees.
                    ftvWM.fmRotate.setRotate(fiCurAngle - 180, iWidth2Move, iHeight2Move);
                    ftvWM.invalidate();

                } catch (Exception e) {
                }
            }
        });
    }

    private boolean savePhoto(String aFileName, int aQuality) {
        try {
            // The bitmap is exactly the view's box, so the saved PNG contains the padding around
            // the text as transparent margin and can be rotated without clipping.
            Bitmap bmp = Bitmap.createBitmap(ftvWM.getWidth(), ftvWM.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            ftvWM.draw(c);
            //Save to watermark storage
            String sFileName = CommonsLib.getWMStorage(this) + "/" + aFileName + ".png";
            FileOutputStream out = new FileOutputStream(sFileName);
            bmp.compress(Bitmap.CompressFormat.PNG, aQuality, out);
            out.close();
            // Asks the media scanner to index the new file.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + sFileName)));

            SQLiteDatabase sdb = null;
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = new Date();

                sdb = openOrCreateDatabase("iwatermark", MODE_PRIVATE, null);
                ContentValues insertValues = new ContentValues();
                insertValues.put("filename", aFileName + ".png");
                insertValues.put("position_x", fiCurObjX);
                insertValues.put("position_y", fiCurObjY);
                insertValues.put("reference_width", fimgPhoto.getWidth());
                insertValues.put("reference_height", fimgPhoto.getHeight());
                // Opacity, size, angle and colour are stored as strings; getTextFile reads every
                // column with getString and setEditFileData parses them back.
                insertValues.put("coordx", fiCurCoord.x);
                insertValues.put("coordy", fiCurCoord.y);
                // Marks the row as a text watermark, the type getTextFile and getTextList select.
                insertValues.put("wtype", "1");
                insertValues.put("opacity_", fiCurOpacity + "");
                insertValues.put("size_", fiCurSize + "");
                insertValues.put("angle_", fiCurAngle + "");
                insertValues.put("text_", fsCurText);
                // A null font is saved as a default Font's raw form, so font_ always holds
                // something rawToFont can read back.
                insertValues.put("font_", (ffCurFont_ == null ? new Font() : ffCurFont_).toRaw());
                insertValues.put("color_", fiCurColor + "");
                insertValues.put("date_modified_", dateFormat.format(date));
                // The insert adds the row when the name is new. If it is dropped as a conflict,
                // the update below writes the new values onto the existing row with that file
                // name; after a successful insert the update writes the same values again.
                sdb.insertWithOnConflict("watermarks", null, insertValues, SQLiteDatabase.CONFLICT_IGNORE);

                // The file name is the key of the update's WHERE clause, so it is removed from the
                // values being set.
                insertValues.remove("filename");

                sdb.update("watermarks"
                        ,insertValues
                        ,"filename=?"
                        ,new String[]{ aFileName + ".png" });
            } catch (Exception e) {
                // Once the PNG is written the save counts as a success, even if storing its
                // settings fails.
                return true;
            } finally {
                if(sdb != null)
                    sdb.close();
            }

            return true;
        } catch (Exception e) {
            // Failures while making the bitmap or writing the file report failure, for example a
            // view that has not been laid out and has a width of 0.
            return false;
        }
    }

    private ArrayList<String> getFileList() {

        ArrayList<String> FileList = new ArrayList<String>();

        //Get List of files from watermark storage and to files array
        FileFinder FFinder = new FileFinder(this);
        // The list holds bare file names; callers rebuild full paths against this same storage
        // folder.
        String sPathSD = CommonsLib.getWMStorage(this);
        final File[] sFileNamesSD = FFinder.getFiles(sPathSD, null);

        // When the folder listing returns null, the list stays empty.
        if (sFileNamesSD != null) {
            //Sort by last modified
            Arrays.sort(sFileNamesSD, new Comparator<File>() {
                @Override
                public int compare(File file, File file2) {
                    // Comparing file2 to file sorts by last-modified time, newest first.
                    return Long.valueOf(file2.lastModified()).compareTo(file.lastModified());
                }
            });

            //Build File List from files array
            if (sFileNamesSD.length > 0) {
                for (int m = 0; m < sFileNamesSD.length; m++) {
                    FileList.add(sFileNamesSD[m].getName());
                }
            }
        }

        return FileList;
    }

    /**
     * File names of all text-watermark rows, oldest modified first; on a database error it returns
     * whatever was read before the failure.
     */
    private ArrayList<String> getTextList() {
        ArrayList<String> FileList = new ArrayList<String>();
        SQLiteDatabase sdb = null;
        try {
            sdb = openOrCreateDatabase("iwatermark", MODE_PRIVATE, null);

            String squery = "SELECT * FROM watermarks WHERE wtype = 1 ORDER BY date_modified_";
            Cursor c = sdb.rawQuery(squery, null);
            while(c.moveToNext()) {
                FileList.add(c.getString(c.getColumnIndex("filename")));
            }
        } catch (Exception e) {
            e.getMessage();
        } finally {
            if (sdb != null)
                sdb.close();
        }
        return FileList;
    }

    private class WaterMarkAdapter extends ArrayAdapter<String> {
        /**
         * The same list object the adapter was built with, which is also the activity's
         * falFileNames, so a removal here changes both the rows shown and what an item click
         * reads.
         */
        public ArrayList<String> falFileNames;

        public WaterMarkAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
            super(context, textViewResourceId, items);
            falFileNames = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            boolean bReInflate = false;
            // A recycled row whose background is a ColorDrawable, as setBackgroundColor leaves on
            // the highlighted row, is inflated afresh so the highlight is not carried over to
            // another item.
            if (v == null) bReInflate = true;
            if (!bReInflate) {
                if (v.getBackground() instanceof ColorDrawable) {
                    bReInflate = true;
                }
            }
            if (bReInflate) {
                LayoutInflater vi = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.photostore_item, null);
            }
            String sFileName = falFileNames.get(position);
            if (sFileName != null) {
                ImageView imgDelete = (ImageView) v.findViewById(R.id.photo_item_img_delete);
                imgDelete.setTag(sFileName);
                imgDelete.setImageResource(R.drawable.minus);

                ImageView imgEdit = (ImageView) v.findViewById(R.id.photo_item_img_edit);
                imgEdit.setTag(sFileName);
                imgEdit.setImageResource(R.drawable.edit);
                // The large right padding keeps the edit icon away from the row's right edge.
                imgEdit.setPadding(0, 10, 200, 10);

                // The position is captured when the row is bound, and the delete confirmation
                // removes the entry at that index.
                final int fPos = position;
                imgDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final int fIPos = fPos;
                        final String sFileName = falFileNames.get(fPos);

                        // Two-button confirmation: the positive button deletes and the negative
                        // one only closes the dialog.
                        AlertMe(getString(R.string.deletewatermarkboxtitle), String.format(getString(R.string.deletewatermarkboxmessage), sFileName), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                File f = new File(CommonsLib.getWMStorage(WaterMarkEditTextActivity.this) + "/" + sFileName);
                                // The file is deleted, the media scanner is told, and the row is
                                // removed only when the file still exists; otherwise the list is
                                // left unchanged.
                                if (f.exists()) {
                                    f.delete();
                                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + f.getAbsolutePath())));
                                    fWaterMarkAdapter.falFileNames.remove(fIPos);
                                    fWaterMarkAdapter.notifyDataSetChanged();
                                }
                            }
                        }, null);
                        // Runs as soon as the dialog is shown, before the user answers.
                        fWaterMarkAdapter.notifyDataSetChanged();
                    }
                });
                TextView tvTitle = (TextView) v.findViewById(R.id.photo_item_title);
                // Shows the name without its four-character extension: "logo.png" becomes "logo".
                tvTitle.setText(sFileName.substring(0, sFileName.length() - 4));

            }

            //check if item is current selected
            if (position == fiCurWMIndex) {
                v.setBackgroundColor(0xFF657383);
            }

            return v;
        }
    }

    private void hideListView() {
        // The flag is changed together with the visibility so onBackPressed and the touch handler
        // see the current state.
        fbLvShown = false;
        animateHideWM(frlListViewContainer);
    }

    private void showListView() {
        fbLvShown = true;
        animateShowWM(frlListViewContainer);
    }

    /**
     * The listener is put on the negative button, so it runs when the single OK button is pressed.
     */
    public void AlertMe(String aTitle, String aAlert, DialogInterface.OnClickListener aListener) {
        AlertDialog.Builder ab2 = new AlertDialog.Builder(this);
        ab2.setTitle(aTitle);
        ab2.setMessage(aAlert);
        ab2.setNegativeButton(getString(R.string.picktextpanelok), aListener);
        ab2.show();
    }

    public void AlertMe(String aTitle, String aAlert, DialogInterface.OnClickListener aListenerPos,
                        DialogInterface.OnClickListener aListenerNeg) {
        AlertDialog.Builder ab2 = new AlertDialog.Builder(this);
        ab2.setTitle(aTitle);
        ab2.setMessage(aAlert);
        // The positive button carries the action and the negative one cancels; a null listener
        // only closes the dialog.
        ab2.setPositiveButton(getString(R.string.deletewatermarkboxok), aListenerPos);
        ab2.setNegativeButton(getString(R.string.deletewatermarkboxcancel), aListenerNeg);
        ab2.show();
    }

    /**
     * Tells an open size or angle panel whether a pinch currently owns the value; engines whose
     * panel was never opened are null and skipped.
     */
    private void setTouchOwned(boolean aOwned) {
        if(fTextSizeEngine != null)
            fTextSizeEngine.setTouchOwned(aOwned);
        if(fAngleEngine != null)
            fAngleEngine.setTouchOwned(aOwned);
    }

    /**
     * Distance between the first two pointers: fingers at (0, 0) and (30, 40) are 50 apart. It
     * needs at least two pointers, which holds on the pointer-down and pinch-move paths that call
     * it.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void animateShowWM(View v) {
        Animation slideToTop = AnimationUtils.loadAnimation(this, R.anim.slidetotop);
        v.startAnimation(slideToTop);
        // The view is made visible right after the slide starts, so it appears as it slides in.
        v.setVisibility(View.VISIBLE);
    }

    private void animateHideWM(View v) {
        Animation slideToBottom = AnimationUtils.loadAnimation(this, R.anim.slidetobottom);
        v.startAnimation(slideToBottom);
        v.setVisibility(View.GONE);
    }

    private void animateHideEdit() {
        fbTOptShown = false;
        // The list and the options panel share these slide animations; only the flag differs.
        animateHideWM(frlEditContaner);
    }

    private void animateShowEdit() {
        fbTOptShown = true;
        animateShowWM(frlEditContaner);
    }

    private void animateShowEditText() {

        // When a panel is already open it is slid out and the keyboard mode reset first, so the
        // new panel slides in afresh.
        if(fbTEdtShown) {
            animateHideEditText();
            controlKeyBoard();
        }

        fbTEdtShown = true;
        Animation slideInLeft = AnimationUtils.loadAnimation(this, R.anim.slidein_right);
        frlEditTextContaner.startAnimation(slideInLeft);
        frlEditTextContaner.setVisibility(View.VISIBLE);
    }

    private void animateHideEditText() {
        fbTEdtShown = false;
        Animation slideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slideout_left);
        frlEditTextContaner.startAnimation(slideOutLeft);
        frlEditTextContaner.setVisibility(View.GONE);
    }

    private void animateNavigator(boolean bHideNavigator) {
        // Animates only on a real change of visibility, so the stream of move events during a drag
        // starts the hide animation once.
        if(bHideNavigator && frlNavigationContainer.getVisibility() == View.VISIBLE) {
            Animation slideToBottom = AnimationUtils.loadAnimation(this, R.anim.slidetobottom);
            frlNavigationContainer.startAnimation(slideToBottom);
            frlNavigationContainer.setVisibility(View.GONE);
        } else if(!bHideNavigator && frlNavigationContainer.getVisibility() == View.GONE) {
            Animation slideToTop = AnimationUtils.loadAnimation(this, R.anim.slidetotop);
            frlNavigationContainer.startAnimation(slideToTop);
            frlNavigationContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();
        // Acts only on release or move events while an EditText has focus, skipping web views.
        if (v != null &&
                (ev.getAction() == MotionEvent.ACTION_UP
                        || ev.getAction() == MotionEvent.ACTION_MOVE) &&
                v instanceof EditText &&
                !v.getClass().getName().startsWith("android.webkit.")) {
            int scrcoords[] = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Converts the raw point into the coordinates of the field's parent: a field at screen
            // x 100 with left 20, touched at raw x 90, gives 90 + 20 - 100 = 10, which is less
            // than 20 and so outside.
            float x = ev.getRawX() + v.getLeft() - scrcoords[0];
            float y = ev.getRawY() + v.getTop() - scrcoords[1];

            // A touch outside the focused field hides the keyboard.
            if (x < v.getLeft() || x > v.getRight() || y < v.getTop()
                    || y > v.getBottom())
                ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(getWindow().getDecorView()
                                .getApplicationWindowToken(), 0);
        }
        // The event always goes on to normal dispatch, so the touch still reaches its view.
        return super.dispatchTouchEvent(ev);
    }

    private boolean getTextFile(String filename) {

        // Becomes true once any row has been turned into editor state.
        Boolean response = false;
        //Prepare variables
        SQLiteDatabase sdb = null;
        Cursor c;

        String squery = "";
        String filenameCol = "filename";
        String[] selArgs = {filename};
        JSONObject dataJson = new JSONObject();

        try {
            sdb = openOrCreateDatabase("iwatermark", MODE_PRIVATE, null);
            squery= "SELECT * FROM watermarks WHERE filename =? and wtype = 1 OR wtype IS NULL ORDER BY date_modified_";
            c = sdb.rawQuery(squery, selArgs);
            // Each row is copied into the same JSON object and applied; a later row overwrites the
            // fields set by an earlier one.
            while (c.moveToNext()) {
                c.getString(c.getColumnIndex(filenameCol));

                try {
                    // Null columns become empty strings, which setEditFileData treats as "keep the
                    // current value".
                    dataJson.put(filenameCol, c.getString(c.getColumnIndex(filenameCol)) == null ? "" : c.getString(c.getColumnIndex(filenameCol)));
                    dataJson.put("positionx", c.getString(c.getColumnIndex("position_x")) == null ? "" : c.getString(c.getColumnIndex("position_x")));
                    dataJson.put("positiony", c.getString(c.getColumnIndex("position_y")) == null ? "" : c.getString(c.getColumnIndex("position_y")));
                    dataJson.put("coordx", c.getString(c.getColumnIndex("coordx")) == null ? "" : c.getString(c.getColumnIndex("coordx")));
                    dataJson.put("coordy", c.getString(c.getColumnIndex("coordy")) == null ? "" : c.getString(c.getColumnIndex("coordy")));
                    dataJson.put("width", c.getString(c.getColumnIndex("reference_width")) == null ? "" : c.getString(c.getColumnIndex("reference_width")));
                    dataJson.put("height", c.getString(c.getColumnIndex("reference_height")) == null ? "" : c.getString(c.getColumnIndex("reference_height")));
                    dataJson.put("opacity", c.getString(c.getColumnIndex("opacity_")) == null ? "" : c.getString(c.getColumnIndex("opacity_")));
                    dataJson.put("size", c.getString(c.getColumnIndex("size_")) == null ? "" : c.getString(c.getColumnIndex("size_")));
                    dataJson.put("angle", c.getString(c.getColumnIndex("angle_")) == null ? "" : c.getString(c.getColumnIndex("angle_")));
                    dataJson.put("text",  c.getString(c.getColumnIndex("text_")) == null ? "" : c.getString(c.getColumnIndex("text_")));
                    dataJson.put("font",  c.getString(c.getColumnIndex("font_")) == null ? "" : c.getString(c.getColumnIndex("font_")));
                    dataJson.put("color",  c.getString(c.getColumnIndex("color_")) == null ? "" : c.getString(c.getColumnIndex("color_")));

                    // A value that fails Integer.parseInt escapes the JSONException handler and
                    // ends the loop at the outer catch, so response stays false unless an earlier
                    // row already loaded.
                    setEditFileData(dataJson);
                    response = true;
                } catch (JSONException e) {
                   e.printStackTrace();
                }
            }
            // The cursor is closed here only when the loop ends normally.
            c.close();

        } catch (Exception e) {
            e.getMessage();
        } finally {
            if(sdb != null)
                sdb.close();
        }

        return response;
    }

    private void setEditFileData(JSONObject rowJson) {
        // Every field is read as a string; an empty string leaves the matching field at its
        // default or at the value from an earlier row.
        String filename, positionx,positiony,coordx, coordy,width, height,opacity, size, angle, text, font, color;

        try {
            filename = rowJson.get("filename").toString();
            positionx = rowJson.get("positionx").toString();
            positiony = rowJson.get("positiony").toString();
            coordx = rowJson.get("coordx").toString();
            coordy = rowJson.get("coordy").toString();
            width = rowJson.get("width").toString();
            height = rowJson.get("height").toString();
            opacity = rowJson.get("opacity").toString();
            size = rowJson.get("size").toString();
            angle = rowJson.get("angle").toString();
            text = rowJson.get("text").toString();
            font = rowJson.get("font").toString();
            color = rowJson.get("color").toString();

            if(!positionx.isEmpty())
                fiCurObjX = Integer.parseInt(positionx);
            if(!positiony.isEmpty())
                fiCurObjY = Integer.parseInt(positiony);
            if(!coordx.isEmpty()) {
                fiCurCoord.x = Integer.parseInt(coordx);
            }
            if(!coordy.isEmpty())
                fiCurCoord.y = Integer.parseInt(coordy);
            //the reference size is read but not applied
            if(!width.isEmpty()) {
            }
            if(!height.isEmpty()){
            }
            // The row's own file name, with its extension, replaces the name passed in the intent.
            if(!filename.isEmpty()) fsEditFileName = filename;
            if(!opacity.isEmpty()) fiCurOpacity = Integer.parseInt(opacity);
            if(!size.isEmpty()) fiCurSize = Integer.parseInt(size);
            // The stored angle keeps the +180 offset used by fiCurAngle, so 180 means no rotation;
            // the rotation itself is the base that a two-finger turn adds to.
            if(!angle.isEmpty()) fiCurAngle = Integer.parseInt(angle);
            fdPrevAngle = fiCurAngle - 180;
            if(!text.isEmpty()) fsCurText = text;

            if(!font.isEmpty()) {
                ffCurFont_ = new Font();
                // The font column holds the JSON raw form written by Font.toRaw in savePhoto, and
                // rawToFont rebuilds the Font from it.
                ffCurFont_ = ffCurFont_.rawToFont(new JSONObject(font));
            }

            // Colours are stored as signed ARGB integers: red saved from Color.rgb(255, 0, 0)
            // reads back from "-65536".
            if(!color.isEmpty()) fiCurColor = Integer.parseInt(color);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String removeExtension(String filename) {
        String response = filename;
        // Cuts at the last dot, and only when a dot exists after the first character: "a.b.png"
        // becomes "a.b", while ".png" and "logo" are returned unchanged.
        if(filename.indexOf(".") > 0) {
            response = filename.substring(0, filename.lastIndexOf("."));
        }
        return response;
    }

    /**
     * Buttons are told apart by identity, and each branch opens the matching panel or dialog.
     */
    private View.OnClickListener FButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button caller = (Button) v;

            if (caller == fbtnEdit) {
                EditWork();
            } else if (caller == fbtnWaterMarks) {
                WaterMarksWork();
            } else if (caller == fbtnSave) {
                SaveWork();
            } else if (caller == fbtnText) {
                //Animate
                animateHideEdit();
                animateShowEditText();
                //Add Working container to Edit Text frame
                frlEditTextContaner.removeAllViews();
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                inflater.inflate(R.layout.edit_text, frlEditTextContaner);
                //Initialize Edit Text Processor
                final TextEngine te = new TextEngine();
                te.TextEngineWork(WaterMarkEditTextActivity.this, frlEditTextContaner) ;
                // The editor starts with the current text and alignment, so editing the loaded
                // watermark continues from its saved text.
                te.setText(fsCurText);
                te.setTextAlignment(fiCurTextAlign);
                te.setOnTextDoneListener(new TextEngine.onTextDoneListener() {
                    @Override
                    public void onTextDone(final String AText) {
                        //Animate
                        animateHideEditText();

                        // A blank or whitespace-only text closes the panel and leaves the
                        // watermark unchanged.
                        if(!AText.trim().equals("")) {

                            //post to UI-Thread
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //Hide keyboard
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                                    // The keyboard opened for the editor's field is hidden before
                                    // the layout is redone.
                                    imm.hideSoftInputFromWindow(te.fedtText.getWindowToken(), 0);
                                    //Finallize measurements of the watermark
                                    Paint fmText = new Paint();
                                    // The new text is measured with the view's current size and
                                    // typeface, before it is set on the view.
                                    fmText.setTextSize(ftvWM.getTextSize());
                                    fmText.setTypeface(ftvWM.getTypeface());
                                    fmText.setTextAlign(fiCurTextAlign);
                                    int iTextWidth = 0, iTextHeight = 0;
                                    String[] arrContent = AText.split("\n");
                                    for(String sLine : arrContent) {
                                        int iWidth = (int)fmText.measureText(sLine);
                                        iTextWidth = iTextWidth > iWidth ? iTextWidth : iWidth;
                                        int iLen = (int)(Math.abs(fmText.ascent()) + Math.abs(fmText.descent()));
                                        iTextHeight += iLen;
                                    }

                                    //size the watermark on the text diagonal so the text fits at any angle
                                    int iDiag = (int) Math.sqrt(Math.pow(iTextWidth, 2) + Math.pow(iTextHeight, 2));
                                    int iWMWidth = iDiag + ((iDiag - iTextWidth) / 2 + 20) * 2;
                                    int iHPad = (iWMWidth - iTextWidth) / 2;
                                    int iWMHeight = iWMWidth + 20;
                                    int iVPad = iWMHeight / 2 - iTextHeight / 2;

                                    // On the first text the origin moves left by iHPad and up by
                                    // iVPad, so the glyphs start where fiCurObjX/Y pointed, unless
                                    // a saved watermark was loaded: its position is already the
                                    // box's top-left. Later texts only re-centre vertically on the
                                    // old box: if the old box was 153 high and the new one 173, Y
                                    // moves up by (173 - 153) / 2 = 10.
                                    if (fbFirstText) {
                                        fbFirstText = false;
                                        if (fsEditFileName == null) {
                                            fiCurObjX = fiCurObjX - iHPad;
                                            fiCurObjY = fiCurObjY - iVPad;
                                        }
                                    } else {
                                        fiCurObjY = fiCurObjY - (iWMHeight - ftvWM.getHeight()) / 2;
                                    }

                                    int iMR = 0, iMB = 0;
                                    if (fiCurObjX + iWMWidth > fflPhotoFrame.getWidth()) {
                                        iMR = fflPhotoFrame.getWidth() - (fiCurObjX + iWMWidth);
                                        iMR = iMR > 0 ? 0 : iMR;
                                    }
                                    if (fiCurObjY + iWMHeight > fflPhotoFrame.getHeight()) {
                                        iMB = fflPhotoFrame.getHeight() - (fiCurObjY + iWMHeight);
                                        iMB = iMB > 0 ? 0 : iMB;
                                    }

                                    FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                                            fflPhotoFrame.getLayoutParams());
                                    flp.setMargins(fiCurObjX, fiCurObjY, iMR, iMB);
                                    flp.gravity = Gravity.TOP | Gravity.LEFT;
                                    flp.width = iWMWidth;
                                    flp.height = iWMHeight;
                                    ftvWM.setLayoutParams(flp);
                                    ftvWM.setPadding((fiCurTextAlign == Paint.Align.LEFT ? iHPad : 0),
                                            iVPad,
                                            (fiCurTextAlign == Paint.Align.RIGHT ? iHPad : 0), 20);
                                    ftvWM.setGravity(Gravity.TOP|(fiCurTextAlign == Paint.Align.LEFT ? Gravity.LEFT :
                                            (fiCurTextAlign == Paint.Align.CENTER ? Gravity.CENTER : Gravity.RIGHT)));
                                    // The text is set only after the box, padding and gravity are
                                    // in place, and fsCurText is updated with it so saving uses
                                    // it.
                                    ftvWM.setText(AText);
                                    fsCurText = AText;
                                    int iWidth2Move = iWMWidth / 2;
                                    int iHeight2Move = iWMHeight / 2;
                                    ftvWM.fmRotate.setRotate(fiCurAngle - 180, iWidth2Move, iHeight2Move);
                                    ftvWM.invalidate();
                                    //enabling other buttons
                                    fbtnWaterMarks.setEnabled(true);
                                    fbtnFont.setEnabled(true);
                                    fbtnSize.setEnabled(true);
                                    fbtnOpacity.setEnabled(true);
                                    fbtnColor.setEnabled(true);
                                    fbtnAngle.setEnabled(true);
                                    fbtnPosition.setEnabled(true);
                                    fbtnSave.setEnabled(true);
                                }
                            });
                        }
                    }
                });
                te.setOnAlignListener(new TextEngine.onAlignListener() {
                    @Override
                    public void onAlign(Paint.Align AAlign) {
                        // Only stored here; it takes effect at the next layout, through the
                        // padding and gravity.
                        fiCurTextAlign = AAlign;
                    }
                });
            } else if (caller == fbtnFont) {
               prepareFontEngine();
            } else if (caller == fbtnSize) {
                //Animate
                animateHideEdit();
                animateShowEditText();
                //Add Working container to Edit Text frame
                frlEditTextContaner.removeAllViews();
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                inflater.inflate(R.layout.edit_text, frlEditTextContaner);
                //Initialize Edit Text Processor
                fTextSizeEngine = new TextSizeEngine();
                fTextSizeEngine.TextSizeEngineWork(WaterMarkEditTextActivity.this, frlEditTextContaner);
                fTextSizeEngine.setTextSize(fiCurSize);
                fTextSizeEngine.setOnSizeDoneListener(new TextSizeEngine.onSizeDoneListener() {
                    @Override
                    public void onSizeDone() {
                        //Animate
                        animateHideEditText();
                    }
                });
                fTextSizeEngine.setOnSizeChangeListener(new TextSizeEngine.onSizeChangeListener() {
                    @Override
                    public void onSizeChange(int ANewSize) {
                        //Finallize measurements of the watermark
                        fiCurSize = ANewSize;
                        ftvWM.setTextSize(TypedValue.COMPLEX_UNIT_SP, ANewSize);
                        // Unlike the font path, the top-left stays fixed here, so the box grows to
                        // the right and downward.
                        int iX = fiCurObjX, iY = fiCurObjY;
                        String sContent = ftvWM.getText().toString();
                        Paint fmText = new Paint();
                        fmText.setTextSize(ftvWM.getTextSize());
                        fmText.setTypeface(ftvWM.getTypeface());
                        fmText.setTextAlign(fiCurTextAlign);
                        int iTextWidth = 0, iTextHeight = 0;
                        String[] arrContent = sContent.split("\n");
                        for(String sLine : arrContent) {
                            int iWidth = (int)fmText.measureText(sLine);
                            iTextWidth = iTextWidth > iWidth ? iTextWidth : iWidth;
                            int iLen = (int)(Math.abs(fmText.ascent()) + Math.abs(fmText.descent()));
                            iTextHeight += iLen;
                        }

                        //size the watermark on the text diagonal so the text fits at any angle
                        int iDiag = (int) Math.sqrt(Math.pow(iTextWidth, 2) + Math.pow(iTextHeight, 2));
                        int iWMWidth = iDiag + ((iDiag - iTextWidth) / 2 + 20) * 2;
                        int iHPad = (iWMWidth - iTextWidth) / 2;
                        int iWMHeight = iWMWidth + 20;
                        int iVPad = iWMHeight / 2 - iTextHeight / 2;

                        int iMR = 0, iMB = 0;
                        if(iX + iWMWidth > fflPhotoFrame.getWidth()) {
                            iMR = fflPhotoFrame.getWidth() - (iX + iWMWidth);
                            iMR = iMR > 0 ? 0 : iMR;
                        }
                        if(iY + iWMHeight > fflPhotoFrame.getHeight()) {
                            iMB = fflPhotoFrame.getHeight() - (iY + iWMHeight);
                            iMB = iMB > 0 ? 0 : iMB;
                        }

                        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
                        flp.setMargins(iX, iY, iMR, iMB);
                        flp.gravity = Gravity.TOP|Gravity.LEFT;
                        flp.width = iWMWidth;
                        flp.height = iWMHeight;
                        ftvWM.setLayoutParams(flp);
                        ftvWM.setPadding((fiCurTextAlign == Paint.Align.LEFT ? iHPad : 0), iVPad,
                                (fiCurTextAlign == Paint.Align.RIGHT ? iHPad : 0), 20);
                        ftvWM.setGravity(Gravity.TOP|(fiCurTextAlign == Paint.Align.LEFT ? Gravity.LEFT :
                                (fiCurTextAlign == Paint.Align.CENTER ? Gravity.CENTER : Gravity.RIGHT)));
                        int iWidth2Move = iWMWidth / 2;
                        int iHeight2Move = iWMHeight / 2;
                        ftvWM.fmRotate.setRotate(fiCurAngle - 180, iWidth2Move, iHeight2Move);
                        ftvWM.invalidate();
                    }
                });
            } else if (caller == fbtnOpacity) {
                //Animate
                animateHideEdit();
                animateShowEditText();
                //Add Working container to Edit Text frame
                frlEditTextContaner.removeAllViews();
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                inflater.inflate(R.layout.edit_text, frlEditTextContaner);
                //Initialize Edit Text Processor
                final OpacityEngine oe = new OpacityEngine();
                oe.OpacityEngineWork(WaterMarkEditTextActivity.this, frlEditTextContaner);
                // The panel starts at the current opacity, 0 to 255.
                oe.setOpacity(fiCurOpacity);
                oe.setOnOpacityDoneListener(new OpacityEngine.onOpacityDoneListener() {
                    @Override
                    public void onOpacityDone() {
                        //Animate
                        animateHideEditText();
                    }
                });
                oe.setOnOpacityChangeListener(new OpacityEngine.onOpacityChangeListener() {
                    @Override
                    public void onOpacityChange(int ANewOpacity) {
                        // The shadow alpha follows the new opacity, as the text colour does.
                        if (ffCurFont_ != null && ffCurFont_.isFbHasShadow()) {
                            ftvWM.setShadowLayer(1, 1, 1, Color.argb((int) (ANewOpacity / 1.5f), 0, 0, 0));
                        }
                        ftvWM.setTextColor(Color.argb(ANewOpacity,
                                Color.red(fiCurColor),
                                Color.green(fiCurColor),
                                Color.blue(fiCurColor)));
                        // Stored after applying, so later colour and font changes reuse it.
                        fiCurOpacity = ANewOpacity;
                    }
                });
            } else if (caller == fbtnColor) {
                //Animate
                animateHideEdit();
                //Start the color dialog box
                AmbilWarnaDialog dialog = new AmbilWarnaDialog(WaterMarkEditTextActivity.this, fiCurColor,
                        new AmbilWarnaDialog.OnAmbilWarnaListener() {
                            @Override
                            public void onCancel(AmbilWarnaDialog dialog) {
                            }

                            @Override
                            public void onOk(AmbilWarnaDialog dialog, int color) {
                                // The picked colour is shown at the opacity in force, which is
                                // what is saved with it.
                                ftvWM.setTextColor(Color.argb(fiCurOpacity, Color.red(color), Color.green(color), Color.blue(color)));
                                // Stored with its own alpha, which every later use replaces with
                                // fiCurOpacity.
                                fiCurColor = color;
                            }
                        });
                dialog.show();
            } else if (caller == fbtnAngle) {
                //Animate
                animateHideEdit();
                animateShowEditText();
                //Add Working container to Edit Text frame
                frlEditTextContaner.removeAllViews();
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                inflater.inflate(R.layout.edit_text, frlEditTextContaner);
                //Initialize Edit Text Processor
                fAngleEngine = new AngleEngine();
                fAngleEngine.AngleEngineWork(WaterMarkEditTextActivity.this, frlEditTextContaner);
                // The panel is given the offset value, so 180 means upright.
                fAngleEngine.setAngle(fiCurAngle);
                fAngleEngine.setOnAngleChangeListener(new AngleEngine.onAngleChangeListener() {
                    @Override
                    public void onAngleChange(int ANewAngle) {
                        // The pivot is the centre of the view's current box.
                        int iWidth2Move = ftvWM.getWidth() / 2;
                        int iHeight2Move = ftvWM.getHeight() / 2;
                        ftvWM.fmRotate.setRotate(ANewAngle, iWidth2Move, iHeight2Move);
                        ftvWM.invalidate();
                        // Stores the offset form and sets the rotation base, so a later pinch
                        // turns on from this angle and does not jump back.
                        fiCurAngle = ANewAngle + 180;
                        fdPrevAngle = ANewAngle;
                    }
                });
                fAngleEngine.setOnAngleDoneListener(new AngleEngine.onAngleDoneListener() {
                    @Override
                    public void onAngleDone() {
                        //Animate
                        animateHideEditText();
                    }
                });
            } else if (caller == fbtnPosition) {
                //Animate
                animateHideEdit();
                animateShowEditText();
                //Add Working container to Edit Text frame
                frlEditTextContaner.removeAllViews();
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                inflater.inflate(R.layout.edit_text, frlEditTextContaner);
                //Initialize Edit Text Processor
                final PositionEngine poe = new PositionEngine();
                poe.PositionEngineWork(WaterMarkEditTextActivity.this, frlEditTextContaner);
                // The engine receives the same Point object that the change listener's switches
                // read below.
                poe.setCoord(fiCurCoord);
                poe.setOnPositionChangeListener(new PositionEngine.onPositionChangeListener() {
                    @Override
                    public void onPositionChange(Point newCoord) {
                        try {
                            //Finallize measurements of the watermark
                            Paint fmText = new Paint();
                            fmText.setTextSize(ftvWM.getTextSize());
                            fmText.setTypeface(ftvWM.getTypeface());
                            fmText.setTextAlign(fiCurTextAlign);
                            String sContent = ftvWM.getText().toString();

                            int iTextWidth = 0, iTextHeight = 0;
                            String[] arrContent = sContent.split("\n");
                            for (String sLine : arrContent) {
                                int iWidth = (int) fmText.measureText(sLine);
                                iTextWidth = iTextWidth > iWidth ? iTextWidth : iWidth;
                                int iLen = (int) (Math.abs(fmText.ascent()) + Math.abs(fmText.descent()));
                                iTextHeight += iLen;
                            }

                            int iDiag = (int) Math.sqrt(Math.pow(iTextWidth, 2) +
                                    Math.pow(iTextHeight, 2));

                            //bounding box of the text rotated around its origin
                            double angle = (fiCurAngle - 180) * (Math.PI / 180);
                            double sina = Math.sin(angle);
                            double cosa = Math.cos(angle);
                            double x1 = iTextWidth * cosa, y1 = iTextWidth * sina;
                            double x2 = -sina * iTextHeight, y2 = iTextHeight * cosa;
                            double x3 = iTextWidth * cosa - iTextHeight * sina,
                                    y3 = iTextWidth * sina + iTextHeight * cosa;
                            double minX = Math.min(Math.min(0.0, x1), Math.min(x2, x3));
                            double maxX = Math.max(Math.max(0.0, x1), Math.max(x2, x3));
                            double minY = Math.min(Math.min(0.0, y1), Math.min(y2, y3));
                            double maxY = Math.max(Math.max(0.0, y1), Math.max(y2, y3));

                            int iRotateWidth = (int) (maxX - minX);
                            int iRotateHeight = (int) (maxY - minY);

                            int iWMWidth = iDiag + ((iDiag - iTextWidth) / 2 + 20) * 2;
                            int iHPad = (iWMWidth - iTextWidth) / 2;
                            // iVPad is based on the box height, as in the other layout paths.
                            int iVPad = (iWMWidth + 20) / 2 - iTextHeight / 2;
                            int iWMHeight = iWMWidth + 20;

                            // 0 puts the text's left edge at the photo's left edge, 1 centres the
                            // box, and 2 puts the text's right edge at the right. For a text 100
                            // wide at 0 degrees with iHPad 26, case 0 gives X = -26 and case 2
                            // gives X = photoWidth - 153 + 26.
                            switch (fiCurCoord.x) {
                                case 0:
                                    fiCurObjX = 0 - iHPad - (iTextWidth - iRotateWidth) / 2;
                                    break;
                                case 1:
                                    fiCurObjX = fimgPhoto.getWidth() / 2 - iWMWidth / 2;
                                    break;
                                case 2:
                                    fiCurObjX = fimgPhoto.getWidth() - iWMWidth + iHPad + (iTextWidth - iRotateWidth) / 2;
                                    break;
                            }
                            // The same rule applies vertically. With a box 173 high and text 40
                            // high at 0 degrees, case 0 gives Y = -(133 / 2) = -66, so the text
                            // top meets the photo top; case 2 gives photoHeight - 107, so the text
                            // bottom lands within a pixel of the photo bottom.
                            switch (fiCurCoord.y) {
                                case 0:
                                    fiCurObjY = 0 - (iWMHeight - iRotateHeight) / 2;
                                    break;
                                case 1:
                                    fiCurObjY = fimgPhoto.getHeight() / 2 - iWMHeight / 2;
                                    break;
                                case 2:
                                    fiCurObjY = fimgPhoto.getHeight() - iWMHeight + (iWMHeight - iRotateHeight)/2;
                                    break;
                            }

                            int iMR = 0, iMB = 0;
                            if (fiCurObjX + iWMWidth > fflPhotoFrame.getWidth()) {
                                iMR = fflPhotoFrame.getWidth() - (fiCurObjX + iWMWidth);
                                iMR = iMR > 0 ? 0 : iMR;
                            }
                            if (fiCurObjY + iWMHeight > fflPhotoFrame.getHeight()) {
                                iMB = fflPhotoFrame.getHeight() - (fiCurObjY + iWMHeight);
                                iMB = iMB > 0 ? 0 : iMB;
                            }
                            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
                            flp.setMargins(fiCurObjX, fiCurObjY, iMR, iMB);
                            flp.gravity = Gravity.TOP | Gravity.LEFT;
                            flp.width = iWMWidth;
                            flp.height = iWMHeight;
                            ftvWM.setLayoutParams(flp);
                            ftvWM.setPadding((fiCurTextAlign == Paint.Align.LEFT ? iHPad : 0), iVPad,
                                    (fiCurTextAlign == Paint.Align.RIGHT ? iHPad : 0), 20);
                            ftvWM.setGravity(Gravity.TOP | (fiCurTextAlign == Paint.Align.LEFT ? Gravity.LEFT :
                                    (fiCurTextAlign == Paint.Align.CENTER ? Gravity.CENTER : Gravity.RIGHT)));
                            int iWidth2Move = iWMWidth / 2;
                            int iHeight2Move = iWMHeight / 2;
                            ftvWM.fmRotate.setRotate(fiCurAngle - 180, iWidth2Move, iHeight2Move);
                            ftvWM.invalidate();
                        } catch (Exception e) {

                        }
                    }
                });
                poe.setOnPositionDoneListener(new PositionEngine.onPositionDoneListener() {
                    @Override
                    public void onPositionDone() {
                        //Animate
                        animateHideEditText();
                    }
                });
            }
        }
    };

    private AdapterView.OnItemClickListener FLvWaterMarkItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list entry, a file name from watermark storage, becomes the watermark text as it
            // stands.
            String stext = falFileNames.get(position);

            animateHideEditText();
            //Finallize measurements of the watermark
            Paint fmText = new Paint();
            fmText.setTextSize(ftvWM.getTextSize());
            fmText.setTypeface(ftvWM.getTypeface());
            fmText.setTextAlign(fiCurTextAlign);
            int iTextWidth = 0, iTextHeight = 0;
            String[] arrContent = stext.split("\n");
            for(String sLine : arrContent) {
                int iWidth = (int)fmText.measureText(sLine);
                iTextWidth = iTextWidth > iWidth ? iTextWidth : iWidth;
                int iLen = (int)(Math.abs(fmText.ascent()) + Math.abs(fmText.descent()));
                iTextHeight += iLen;
            }

            //size the watermark on the text diagonal so the text fits at any angle
            int iDiag = (int) Math.sqrt(Math.pow(iTextWidth, 2) + Math.pow(iTextHeight, 2));
            int iWMWidth = iDiag + ((iDiag - iTextWidth) / 2 + 20) * 2;
            int iHPad = (iWMWidth - iTextWidth) / 2;
            int iWMHeight = iWMWidth + 20;
            int iVPad = iWMHeight / 2 - iTextHeight / 2;

            // Unlike the text panel, the first placement here always shifts the box by its
            // padding, whether or not a saved watermark was loaded.
            if(fbFirstText) {
                fbFirstText = false;
                fiCurObjX = fiCurObjX - iHPad;
                fiCurObjY = fiCurObjY - iVPad;
            } else {
                fiCurObjY = fiCurObjY - (iWMHeight - ftvWM.getHeight()) / 2;
            }

            int iMR = 0, iMB = 0;
            if(fiCurObjX + iWMWidth > fflPhotoFrame.getWidth()) {
                iMR = fflPhotoFrame.getWidth() - (fiCurObjX + iWMWidth);
                iMR = iMR > 0 ? 0 : iMR;
            }
            if(fiCurObjY + iWMHeight > fflPhotoFrame.getHeight()) {
                iMB = fflPhotoFrame.getHeight() - (fiCurObjY + iWMHeight);
                iMB = iMB > 0 ? 0 : iMB;
            }

            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
            flp.setMargins(fiCurObjX, fiCurObjY, iMR, iMB);
            flp.gravity = Gravity.TOP|Gravity.LEFT;
            flp.width = iWMWidth;
            flp.height = iWMHeight;
            ftvWM.setLayoutParams(flp);
            ftvWM.setPadding((fiCurTextAlign == Paint.Align.LEFT ? iHPad : 0), iVPad,
                    (fiCurTextAlign == Paint.Align.RIGHT ? iHPad : 0), 20);
            ftvWM.setGravity(Gravity.TOP|(fiCurTextAlign == Paint.Align.LEFT ? Gravity.LEFT :
                    (fiCurTextAlign == Paint.Align.CENTER ? Gravity.CENTER : Gravity.RIGHT)));
            ftvWM.setText(stext);
            fsCurText = stext;
            int iWidth2Move = iWMWidth / 2;
            int iHeight2Move = iWMHeight / 2;
            ftvWM.fmRotate.setRotate(fiCurAngle - 180, iWidth2Move, iHeight2Move);
            ftvWM.invalidate();
            // Placing a text from the list unlocks the other panels and saving, as a typed text
            // does.
            fbtnFont.setEnabled(true);
            fbtnSize.setEnabled(true);
            fbtnOpacity.setEnabled(true);
            fbtnColor.setEnabled(true);
            fbtnAngle.setEnabled(true);
            fbtnPosition.setEnabled(true);
            fbtnSave.setEnabled(true);

        }
    };

    private View.OnClickListener frlPhotoContainerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(fbLvShown) hideListView();
        }
    };

    /**
     * Always returns true so the watermark receives every event of a gesture, including the second
     * finger and the moves that follow.
     */
    private View.OnTouchListener WMTouch = new View.OnTouchListener(){
        @Override
        public boolean onTouch(View view, MotionEvent e) {

            switch (e.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:

                    // A touch on the watermark closes the list and the options panel first.
                    if(fbLvShown) hideListView();
                    if(fbTOptShown) animateHideEdit();

                    fbCanDrag = true;
                    fiCurPointX = (int) e.getRawX();
                    fiCurPointY = (int) e.getRawY();
                    // Frame and watermark sizes are taken once at touch start and reused by each
                    // drag move.
                    fiPhotoWidth = fflPhotoFrame.getWidth();
                    fiObjWidth = ftvWM.getWidth();
                    fiPhotoHeight = fflPhotoFrame.getHeight();
                    fiObjHeight = ftvWM.getHeight();
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if(fbLvShown) hideListView();

                    ffOldDistance = spacing(e);
                    // Fingers that land 10 px apart or closer do not start a pinch, which keeps
                    // the spacing ratio away from tiny divisors.
                    if (ffOldDistance > 10f) {
                        fiCurPointX = (int) e.getRawX();
                        fiCurPointY = (int) e.getRawY();
                        fiPhotoWidth = fflPhotoFrame.getWidth();
                        fiObjWidth = ftvWM.getWidth();
                        fiPhotoHeight = fflPhotoFrame.getHeight();
                        fiObjHeight = ftvWM.getHeight();
                        fbCanZoom = true;
                        fbCanDrag = false;
                        // The pinch works on fiTempSize starting from the committed size, and the
                        // release commits it.
                        fiTempSize = fiCurSize;
                        setTouchOwned(true);
                        // Slope of the line through the two fingers at pinch start.
                        ffCurSlope = (e.getY(1) - e.getY(0))/(e.getX(1)-e.getX(0));
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    // Any release brings back the navigation bar that a drag hid.
                    animateNavigator(false);
                    fbCanDrag = false;
                    // Releasing any finger ends both drag and pinch; the size of a pinch is
                    // committed (a plain drag or tap keeps the current size) and the turn so far
                    // is added into fdPrevAngle.
                    if (fbCanZoom)
                        fiCurSize = fiTempSize;
                    fbCanZoom = false;
                    setTouchOwned(false);
                    fdPrevAngle += fdPrimeAngle;
                    fdPrimeAngle = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (fbCanDrag)
                    {
                        animateNavigator(true);

                        // Moves by the change since the last raw point: a finger going from x 300
                        // to 312 moves the box 12 px to the right.
                        int iDiffX = (int) e.getRawX() - fiCurPointX;
                        int iDiffY = (int) e.getRawY() - fiCurPointY;
                        fiCurPointX = (int) e.getRawX();
                        fiCurPointY = (int) e.getRawY();

                        fiCurObjX = fiCurObjX + iDiffX;
                        fiCurObjY = fiCurObjY + iDiffY;

                        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
                        // The right and bottom margins are the space left beside the box and may
                        // go negative when the box hangs past the frame.
                        flp.setMargins(fiCurObjX,
                                fiCurObjY,
                                fiPhotoWidth - (fiCurObjX + fiObjWidth),
                                fiPhotoHeight - (fiCurObjY + fiObjHeight));
                        flp.gravity = Gravity.TOP|Gravity.LEFT;
                        flp.width = fiObjWidth;
                        flp.height = fiObjHeight;
                        ftvWM.setLayoutParams(flp);
                        ftvWM.invalidate();
                    } else if (fbCanZoom) {
                        ffNewDistance = spacing(e);
                        if (ffNewDistance > 10f) {
                            //Zoom
                            float scale = (ffNewDistance / ffOldDistance) * 30;
                            int iAddScale = (int)scale - 30;
                            // Capped at 100 sp; a size of 0 or below is not applied, and the last
                            // in-range size stays pending for the release.
                            int iCurSize = (fiCurSize + iAddScale >  100 ?
                                    100 : fiCurSize + iAddScale);
                            // Only an in-range size is kept for the release to commit.
                            if (iCurSize > 0 && iCurSize <= 100)
                            {
                                fiTempSize = iCurSize;
                                if(fTextSizeEngine != null)
                                     fTextSizeEngine.setTextSize(fiTempSize);
                                ftvWM.setTextSize(TypedValue.COMPLEX_UNIT_SP, fiTempSize);
                                int iX = fiCurObjX, iY = fiCurObjY;
                                String sContent = ftvWM.getText().toString();
                                Paint fmText = new Paint();
                                fmText.setTextSize(ftvWM.getTextSize());
                                fmText.setTypeface(ftvWM.getTypeface());
                                fmText.setTextAlign(fiCurTextAlign);
                                int iTextWidth = 0, iTextHeight = 0;
                                String[] arrContent = sContent.split("\n");
                                for(String sLine : arrContent) {
                                    int iWidth = (int)fmText.measureText(sLine);
                                    iTextWidth = iTextWidth > iWidth ? iTextWidth : iWidth;
                                    int iLen = (int)(Math.abs(fmText.ascent()) + Math.abs(fmText.descent()));
                                    iTextHeight += iLen;
                                }

                                //size the watermark on the text diagonal so the text fits at any angle
                                int iDiag = (int) Math.sqrt(Math.pow(iTextWidth, 2) + Math.pow(iTextHeight, 2));
                                int iWMWidth = iDiag + ((iDiag - iTextWidth) / 2 + 20) * 2;
                                int iHPad = (iWMWidth - iTextWidth) / 2;
                                int iVPad = (iWMWidth + 20) / 2 - iTextHeight / 2;
                                int iWMHeight = iWMWidth + 20;

                                // The new box size is kept so the pivot below and the next drag
                                // use it.
                                fiObjWidth = iWMWidth;
                                fiObjHeight = iWMHeight;

                                int iMR = 0, iMB = 0;
                                if(iX + iWMWidth > fflPhotoFrame.getWidth()) {
                                    iMR = fflPhotoFrame.getWidth() - (iX + iWMWidth);
                                    iMR = iMR > 0 ? 0 : iMR;
                                }
                                if(iY + iWMHeight > fflPhotoFrame.getHeight()) {
                                    iMB = fflPhotoFrame.getHeight() - (iY + iWMHeight);
                                    iMB = iMB > 0 ? 0 : iMB;
                                }

                                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
                                flp.setMargins(iX, iY, iMR, iMB);
                                flp.gravity = Gravity.TOP|Gravity.LEFT;
                                flp.width = iWMWidth;
                                flp.height = iWMHeight;
                                ftvWM.setLayoutParams(flp);
                                ftvWM.setPadding((fiCurTextAlign == Paint.Align.LEFT ? iHPad : 0), iVPad,
                                        (fiCurTextAlign == Paint.Align.RIGHT ? iHPad : 0), 20);
                                ftvWM.setGravity(Gravity.TOP|(fiCurTextAlign == Paint.Align.LEFT ? Gravity.LEFT :
                                        (fiCurTextAlign == Paint.Align.CENTER ? Gravity.CENTER : Gravity.RIGHT)));
                            }
                            // The turn comes from the two slopes through the tangent-difference
                            // identity, tan(a - b) = (m2 - m1) / (1 + m1 m2).
                            float newSlope = (e.getY(1) - e.getY(0))/(e.getX(1)-e.getX(0));
                            double angle = Math.atan((newSlope-ffCurSlope)/(1+ffCurSlope*newSlope));
                            angle *= 360/Math.PI;
                            fdPrimeAngle = angle;
                            // A negative turn is mapped into the positive range: -20 becomes 340.
                            if(fdPrimeAngle < 0) {
                                fdPrimeAngle += 360;
                            }

                            // Adds the turn to the committed base and maps the result into -179 to
                            // 180: a base of 90 and a turn of 120 give 210, which becomes -150.
                            int iCurAngle = (int)(fdPrevAngle + fdPrimeAngle);
                            iCurAngle %= 360;
                            if(iCurAngle > 180) {
                                iCurAngle = iCurAngle - 360;
                            }

                            int iWidth2Move = fiObjWidth / 2;
                            int iHeight2Move = fiObjHeight / 2;
                            ftvWM.fmRotate.setRotate(iCurAngle, iWidth2Move, iHeight2Move);
                            ftvWM.invalidate();
                            // Stored with the +180 offset, so -150 is kept as 30 and saved in that
                            // form.
                            fiCurAngle = iCurAngle + 180;

                            // Keeps an open angle panel showing the value the gesture sets.
                            if(fAngleEngine != null)
                                fAngleEngine.setAngle(fiCurAngle);
                        }
                    }
                    break;
            }
            return true;
        }
    };
}
