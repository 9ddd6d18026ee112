/*
 * Lets the user compose a text watermark over the currently selected photo, then save it as a PNG
 * file plus a database row holding its settings. One WMTextView, ftvWM, sits over a frame sized to
 * the photo. The toolbar buttons open editing panels whose listeners write shared fields such as
 * fiCurSize, fiCurAngle, fiCurOpacity and fiCurObjX/Y, and then recompute the view's square box,
 * padding and rotation. Touches on the view drag it, pinch-scale it and twist it using the same
 * fields. Saved text watermarks are listed from storage and the database, and can be reused,
 * edited or deleted.
 */
package com.melrinix.iwatermark;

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
import android.graphics.Paint.Align;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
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
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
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
import android.widget.Toast;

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
import com.melrinix.iwatermark.utils.Dialog;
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

import yuku.ambilwarna.AmbilWarnaDialog;
import yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener;

public class WaterMarkTextActivity extends AppCompatActivity {
    /**
     * Multiplier from degrees to radians, used only by the position handler before it calls sin
     * and cos; 90 degrees becomes about 1.5708.
     */
    private static final double DEG2RAD = Math.PI / 180;

    static {
        // Runs once when the class loads, before any instance inflates its layout, so vector
        // drawables referenced from resources can be used through AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Set to this in onCreate and passed to the editing engines as their host activity; it stays
     * null before that.
     */
    public WaterMarkTextActivity activity;

    /**
     * Backs flvWaterMarks and holds the same list object as falFileNames, so clearing and
     * refilling that list in onActivityResult changes what the adapter shows.
     */
    private WaterMarkAdapter fWaterMarkAdapter;
    /**
     * Names of saved text watermark PNG files, newest file first, as built by getFileList; the
     * adapter, its row handlers and the item click all index into this one list.
     */
    private ArrayList<String> falFileNames;

    private Button fbtnEdit;
    private Button fbtnWaterMarks;
    private Button fbtnSave;
    private Button fbtnText;
    private Button fbtnFont;
    private Button fbtnSize;
    private Button fbtnOpacity;
    private Button fbtnColor;
    private Button fbtnAngle;
    private Button fbtnPosition;

    private RelativeLayout frlListViewContainer;
    private RelativeLayout frlEditContaner;
    private RelativeLayout frlEditTextContaner;
    private RelativeLayout frlNavigationContainer;
    private RelativeLayout frlPhotoContainer;

    private ListView flvWaterMarks;
    private ImageView fimgPhoto;
    private WMTextView ftvWM;

    private FrameLayout fflPhotoFrame;
    private FrameLayout fflWMFrame;
    /**
     * Request code for the edit screen launched from a list row; onActivityResult reloads the list
     * only for this code together with RESULT_OK.
     */
    private final int RC_EDIT = 1003;
    /**
     * Guards the pre-draw listener so the photo frame is resized to the image on the first draw
     * pass only, even though the listener stays registered.
     */
    private boolean fbFirstLoad = true;

    /**
     * Kept only once a size or angle panel has been opened, so pinch gestures can push the live
     * size and angle back into the open slider; both stay null until first use.
     */
    private TextSizeEngine fTextSizeEngine = null;
    private AngleEngine fAngleEngine = null;

    /**
     * Row that getView paints with the highlight colour; -1 matches no row.
     */
    private int fiCurWMIndex = -1;
    /**
     * Visibility flags for the watermark list, the styling toolbar and the editing panel area;
     * onBackPressed and the touch handler read them to close whatever is open.
     */
    private boolean fbLvShown = false;
    private boolean fbTOptShown = false;
    private boolean fbTEdtShown = false;
    /**
     * True between a single-finger down and the lift; a second finger far enough away clears it,
     * so move events scale and rotate instead of dragging.
     */
    private boolean fbCanDrag = false;

    /**
     * Left and top margins of ftvWM inside the photo frame, in pixels. They can go negative,
     * because the padded square box is larger than the visible text it holds.
     */
    private int fiCurObjX = 0;
    private int fiCurObjY = 0;
    /**
     * Last raw screen coordinates of the touch, so each move adds only the change since the
     * previous event.
     */
    private int fiCurPointX = 0;
    private int fiCurPointY = 0;
    /**
     * Frame and view sizes captured when a touch starts; the drag keeps the view at these sizes
     * and derives the right and bottom margins from them.
     */
    private int fiObjWidth = 0;
    private int fiPhotoWidth = 0;

    private int fiObjHeight = 0;
    private int fiPhotoHeight = 0;

    /**
     * Pinch state: ffOldDistance is the finger spacing when the second finger went down and serves
     * as the scale divisor, and ffCurSlope is the slope of the line between the fingers at that
     * moment, against which each move measures the turn.
     */
    private boolean fbCanZoom = false;
    private float ffOldDistance = 0;
    private float ffNewDistance = 0;
    private float ffCurSlope = 0;
    /**
     * fdPrevAngle is the rotation in degrees committed by earlier gestures or by the angle slider;
     * fdPrimeAngle is the extra turn of the gesture in progress, which is added to fdPrevAngle
     * when the fingers lift.
     */
    private double fdPrevAngle = 0;
    private double fdPrimeAngle = 0;
    /**
     * Text last applied to the watermark; it seeds the text panel and is written to the database
     * on save.
     */
    private String fsCurText = "";
    /**
     * Null until a font is picked. Its shadow flag decides whether a shadow is drawn on font and
     * opacity changes, and on save a new Font() is stored in its place while it is still null.
     */
    private Font ffCurFont_ = null;
    private Typeface ftfCurFont = Typeface.DEFAULT_BOLD;
    /**
     * Size previewed during a pinch; fiCurSize, in sp and starting at 30, is the committed size
     * that each new pinch scales from.
     */
    private int fiTempSize = 30;
    private int fiCurSize = 30;
    /**
     * Alpha from 0 to 255 applied to the text colour, and scaled down for the shadow.
     */
    private int fiCurOpacity = 255;
    private int fiCurColor = Color.rgb(255, 0, 0);
    /**
     * Stored as the rotation plus 180, so the starting 180 means no rotation. Every layout pass
     * rotates by fiCurAngle - 180, so a slider rotation of 30 degrees is stored as 210.
     */
    private int fiCurAngle = 180;
    /**
     * Grid cell chosen in the position panel; on each axis the handler places 0 at the start edge
     * of the photo, 1 in the middle and 2 at the end edge. It is saved as coordx and coordy.
     */
    private Point fiCurCoord = new Point(0, 0);
    /**
     * True until text is first applied; that first pass shifts the box by its padding, so the text
     * itself, not the padded box, lands at the stored position.
     */
    private boolean fbFirstText = true;
    /**
     * Alignment chosen in the text panel; in every layout pass it decides which side gets
     * horizontal padding and which gravity the view uses.
     */
    private Paint.Align fiCurTextAlign = Align.LEFT;
    /**
     * Built lazily by getCustomFonts on the first font button press, then reused for later
     * presses.
     */
    private ArrayList<Font> FFontList = null;

    /**
     * Last dialog shown by either AlertMe overload, kept so onDestroy can dismiss it.
     */
    private AlertDialog alertMeDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_watermark);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        this.activity = this;
        // Only the value yes, in any letter case, shows the not-found message; a missing extra or
        // any other value shows nothing.
        String editErrorResponse = getIntent().getStringExtra("fileNotFound");
        if (editErrorResponse != null) {
            if (editErrorResponse.equalsIgnoreCase("yes")) {
                Toast.makeText(getApplicationContext(), R.string.edittext_filenotfound_errormessage,
                        Toast.LENGTH_SHORT).show();
            }
        }

        // initialResources has to run before the delayed click below, because it creates fbtnText
        // and attaches its listener.
        initialResources();
        controlKeyBoard();

        // Opens the text panel 200 ms after creation, as if the user had tapped Text, so a new
        // session starts at text entry.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fbtnText.performClick();
            }
        }, 200);
    }

    private void controlKeyBoard() {
        // Starts with the soft keyboard hidden and resizes the window when the keyboard does
        // appear, so the bottom editing panels stay above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The action bar's up arrow takes the same path as the back key, closing an open panel
        // before leaving.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        // Back first closes every open list, toolbar or panel and stays on this screen; the
        // activity finishes only when none of them is open.
        if (fbLvShown || fbTOptShown || fbTEdtShown) {
            if (fbLvShown)
                hideListView();
            if (fbTOptShown)
                animateHideEdit();
            if (fbTEdtShown)
                animateHideEditText();
            return;
        }
        super.onBackPressed();
    }

    private void initialResources() {
        // Requires the theme to supply an action bar; getSupportActionBar returns null otherwise.
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setSubtitle(R.string.main_0ip_ld_bbrnormaltitle);
        ab.setDisplayShowHomeEnabled(true);

        frlPhotoContainer = (RelativeLayout) findViewById(R.id.twm_PhotoContainer);
        frlPhotoContainer.setOnClickListener(frlPhotoContainerClick);
        fflPhotoFrame = (FrameLayout) findViewById(R.id.twm_flPhotoContainer);
        fflWMFrame = (FrameLayout) findViewById(R.id.twm_WMFrame);
        fflWMFrame.setDrawingCacheEnabled(true);
        fflWMFrame.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);

        // The photo is decoded with its rotation applied by CommonsLib.getRotatedImage, from the
        // local path of the current selection.
        FileData fData = SelectedImages.getCurrent();
        Bitmap b;
        try {
            b = CommonsLib.getRotatedImage(this, fData.getFsLocalFilePath());
            fimgPhoto = (ImageView) findViewById(R.id.twm_imgPhoto);
            fimgPhoto.setImageBitmap(b);
            ViewTreeObserver vto = fimgPhoto.getViewTreeObserver();
            // The image view's size is known only after it has been measured, so the first
            // pre-draw pass copies its measured width and height onto the photo frame and centres
            // it. The frame whose bounds limit the watermark then matches the displayed photo, and
            // returning true lets the draw continue.
            vto.addOnPreDrawListener(new OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    if (fbFirstLoad) {
                        fbFirstLoad = false;
                        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                                frlPhotoContainer.getLayoutParams());
                        rlp.width = fimgPhoto.getMeasuredWidth();
                        rlp.height = fimgPhoto.getMeasuredHeight();
                        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
                        fflPhotoFrame.setLayoutParams(rlp);

                    }
                    return true;
                }
            });
        } catch (NullPointerException e) {
            e.getMessage();
        }

        // fl is the same view as fflPhotoFrame; its layout params are only copied as a starting
        // point for the watermark view, then reset to wrap content at the top left.
        FrameLayout fl = (FrameLayout) findViewById(R.id.twm_flPhotoContainer);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fl.getLayoutParams());
        flp.setMargins(0, 0, 0, 0);
        flp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        flp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        flp.gravity = Gravity.TOP | Gravity.LEFT;
        // The only watermark view. Its first size, typeface and colour come from the field
        // defaults, and every later edit changes this view in place.
        ftvWM = new WMTextView(this);
        ftvWM.setTextSize(TypedValue.COMPLEX_UNIT_SP, fiCurSize);
        ftvWM.setTypeface(ftfCurFont);
        ftvWM.setTextColor(fiCurColor);
        ftvWM.setDrawingCacheEnabled(true);
        ftvWM.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
        fflWMFrame.addView(ftvWM, flp);
        // Touches on the watermark drive dragging, pinch sizing and two-finger rotation through
        // WMTouch.
        ftvWM.setOnTouchListener(WMTouch);

        frlNavigationContainer = (RelativeLayout) findViewById(R.id.twm_navigatorContainer);
        frlEditTextContaner = (RelativeLayout) findViewById(R.id.twm_EditTextContainer);
        frlEditContaner = (RelativeLayout) findViewById(R.id.twm_EditContainer);
        fbtnEdit = (Button) findViewById(R.id.twm_btnEdit);
        fbtnEdit.setOnClickListener(FButtonClick);
        fbtnWaterMarks = (Button) findViewById(R.id.twm_btnWaterMarks);
        fbtnWaterMarks.setOnClickListener(FButtonClick);
        fbtnSave = (Button) findViewById(R.id.twm_btnSave);
        fbtnSave.setOnClickListener(FButtonClick);
        // Save and every styling button start disabled; they are enabled together once text is
        // applied, either from the text panel or by picking a saved watermark.
        fbtnSave.setEnabled(false);

        fbtnText = (Button) findViewById(R.id.twm_btnText);
        fbtnText.setOnClickListener(FButtonClick);
        fbtnFont = (Button) findViewById(R.id.twm_btnFont);
        fbtnFont.setEnabled(false);
        fbtnFont.setOnClickListener(FButtonClick);
        fbtnSize = (Button) findViewById(R.id.twm_btnSize);
        fbtnSize.setEnabled(false);
        fbtnSize.setOnClickListener(FButtonClick);
        fbtnOpacity = (Button) findViewById(R.id.twm_btnOpacity);
        fbtnOpacity.setEnabled(false);
        fbtnOpacity.setOnClickListener(FButtonClick);
        fbtnColor = (Button) findViewById(R.id.twm_btnColor);
        fbtnColor.setEnabled(false);
        fbtnColor.setOnClickListener(FButtonClick);
        fbtnAngle = (Button) findViewById(R.id.twm_btnAngle);
        fbtnAngle.setEnabled(false);
        fbtnAngle.setOnClickListener(FButtonClick);
        fbtnPosition = (Button) findViewById(R.id.twm_btnPosition);
        fbtnPosition.setEnabled(false);
        fbtnPosition.setOnClickListener(FButtonClick);

        // The saved watermark list is read here from storage and the database, and reloaded only
        // after the edit screen returns RESULT_OK.
        falFileNames = getFileList();
        fWaterMarkAdapter = new WaterMarkAdapter(this, R.layout.photostore_item, falFileNames);
        frlListViewContainer = (RelativeLayout) findViewById(R.id.twm_ListViewContainer);
        flvWaterMarks = (ListView) findViewById(R.id.twm_lvWaterMarks);
        flvWaterMarks.setAdapter(fWaterMarkAdapter);
        flvWaterMarks.setOnItemClickListener(FLvWaterMarkItemClick);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Refills the existing list object instead of replacing it, because the adapter holds that
        // same object.
        if ((requestCode == RC_EDIT) && (resultCode == RESULT_OK)) {
            falFileNames.clear();
            falFileNames.addAll(getFileList());
            fWaterMarkAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Builds FFontList from two sources in turn: fonts bundled in the app's Fonts asset folder,
     * then .ttf files in CommonsLib.getFontStorage(). A file name without an underscore starts a
     * new family whose name keeps its extension. A name such as Family_b.ttf, Family_i.ttf or
     * Family_bi.ttf marks the bold, italic or bold italic variant of a listed family whose name,
     * minus its last four characters, is Family. Any exception shows an alert whose button closes
     * the activity.
     */
    private void getCustomFonts() {
        try {
            FFontList = new ArrayList<Font>();
            for (int k = 0; k < 2; k++) {
                String[] fontList;
                if (k == 0)
                    fontList = getAssets().list("Fonts");
                else {
                    FileFinder finder = new FileFinder(this);
                    FilenameFilter filter = new FilenameFilter() {

                        @Override
                        public boolean accept(File dir, String filename) {
                            return filename.endsWith(".ttf");
                        }
                    };
                    fontList = finder.getFileNames(CommonsLib.getFontStorage(), filter);
                }
                if (fontList != null) {
                    Arrays.sort(fontList);	// a family before its variants
                    // The sort works because a dot sorts before an underscore, so Family.ttf comes
                    // ahead of Family_b.ttf and the family already exists when its variants are
                    // reached.
                    for (int i = 0; i < fontList.length; i++) {
                        String sFontFile = fontList[i];
                        // Only the first two parts are used: Family_b.ttf splits into Family and
                        // b.ttf, and cutting four characters from b.ttf leaves b. A variant whose
                        // family was not listed earlier is dropped, and a suffix other than b, i
                        // or bi is ignored.
                        String[] arrNameParts = sFontFile.split("_");
                        if (arrNameParts.length > 1) {
                            // Every listed family whose cut name equals the prefix is updated, so
                            // a family present both as an asset and in storage gets the variant on
                            // both entries.
                            for (int m = 0; m < FFontList.size(); m++) {
                                Font fFont = FFontList.get(m);
                                String sName = fFont.getName();
                                if (sName.substring(0, sName.length() - 4).equals(arrNameParts[0])) {
                                    String sSuffix = arrNameParts[1].substring(0, arrNameParts[1].length() - 4);
                                    if (sSuffix.equals("b")) {
                                        fFont.setBName(sFontFile);
                                        fFont.setHasB(true);
                                    } else if (sSuffix.equals("i")) {
                                        fFont.setIName(sFontFile);
                                        fFont.setHasI(true);
                                    } else if (sSuffix.equals("bi")) {
                                        fFont.setBIName(sFontFile);
                                        fFont.setHasB(true);
                                        fFont.setHasI(true);
                                    }
                                }
                            }
                        } else {
                            // The whole file name, extension included, becomes the family name;
                            // the variant match above depends on this by cutting off the last four
                            // characters.
                            Font font = new Font();
                            font.setName(arrNameParts[0]);
                            FFontList.add(font);
                        }
                    }
                }
                // Re-sorted after each source, ignoring case, so families added from storage after
                // the asset pass also end up in alphabetical order.
                Collections.sort(FFontList, new Comparator<Font>() {
                    @Override
                    public int compare(Font lhs, Font rhs) {
                        return lhs.getName().compareToIgnoreCase(rhs.getName());
                    }
                });
            }
        } catch (Exception e) {
            AlertMe(getString(R.string.Title), getString(R.string.TitleDescription),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            WaterMarkTextActivity.this.finish();
                        }
                    });
        }
    }

    /**
     * Dispatches by comparing the clicked button with the fields, so it only handles the buttons
     * wired in initialResources. The editing branches follow one pattern: close the toolbar, slide
     * in the panel area, replace its content with a fresh edit_text layout, and hand that
     * container to a new engine whose listeners write back into this activity's fields.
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

                animateHideEdit();
                animateShowEditText();
                frlEditTextContaner.removeAllViews();
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(R.layout.edit_text, frlEditTextContaner);

                // The panel is seeded with the current text and alignment, so reopening it edits
                // what is on screen.
                TextEngine te = new TextEngine();
                te.TextEngineWork(activity, frlEditTextContaner);
                te.setText(fsCurText);
                te.setTextAlignment(fiCurTextAlign);
                te.setOnTextDoneListener(new TextEngine.onTextDoneListener() {
                    @Override
                    public void onTextDone(String AText) {

                        // The panel closes first; blank or whitespace-only text leaves the
                        // watermark, its position and the buttons unchanged.
                        animateHideEditText();
                        final String sText = AText;
                        if (!sText.trim().equals("")) {
                            // The layout work is posted to the UI thread, where changes to views
                            // have to happen.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    // Hides the keyboard opened for the panel's text field, using
                                    // that field's window token.
                                    imm.hideSoftInputFromWindow(te.fedtText.getWindowToken(), 0);

                                    // Measures the text with the view's own size and typeface: the
                                    // width is the widest line, the height is one ascent plus
                                    // descent per line. For one line of 300 by 40 pixels the
                                    // diagonal is 302, and adding (1 + 20) * 2 gives a 344 square
                                    // box with iPaddingLR 22. iHeight becomes 364 after the 20
                                    // pixel bottom pad, and iPaddingT is 182 - 20 = 162.
                                    Paint paint = new Paint();
                                    paint.setTextSize(ftvWM.getTextSize());
                                    paint.setTypeface(ftvWM.getTypeface());
                                    paint.setTextAlign(fiCurTextAlign);
                                    String[] lines = sText.split("\n");
                                    int iTextWidth = 0;
                                    int iTextHeight = 0;
                                    for (String line : lines) {
                                        int iLineWidth = (int) paint.measureText(line);
                                        iTextWidth = iTextWidth > iLineWidth ? iTextWidth : iLineWidth;
                                        iTextHeight += (int) (Math.abs(paint.ascent()) + Math.abs(paint.descent()));
                                    }
                                    // The side of the square is the text's diagonal plus margin. A
                                    // rectangle turned about its centre to any angle stays inside
                                    // a circle of that diameter, so rotating the box does not clip
                                    // the text.
                                    int iWidth = (int) Math.sqrt(Math.pow(iTextWidth, 2) + Math.pow(iTextHeight, 2));
                                    iWidth += ((iWidth - iTextWidth) / 2 + 20) * 2;
                                    int iHeight = iWidth;
                                    int iPaddingLR = (iWidth - iTextWidth) / 2;
                                    int iPaddingB = 20;
                                    iHeight += iPaddingB;
                                    int iPaddingT = iHeight / 2 - iTextHeight / 2;

                                    // The first application moves the box up and left by its
                                    // padding, so the text starts where the box origin was; with
                                    // the example paddings, 0,0 becomes -22,-162. Later passes
                                    // shift up by half the change in height to keep the vertical
                                    // centre, so growing from 364 to 404 moves the box up 20.
                                    if (fbFirstText) {
                                        fbFirstText = false;
                                        fiCurObjX -= iPaddingLR;
                                        fiCurObjY -= iPaddingT;
                                    } else {
                                        fiCurObjY -= (iHeight - ftvWM.getHeight()) / 2;
                                    }

                                    // When the box runs past the frame's right or bottom edge, the
                                    // matching margin goes negative by the overshoot, so left
                                    // margin plus width plus right margin equals the frame size.
                                    // With frame width 1000, left 800 and width 344, the right
                                    // margin is -144; otherwise it stays 0.
                                    int iMR = 0;
                                    int iMB = 0;
                                    if (fiCurObjX + iWidth > fflPhotoFrame.getWidth()) {
                                        iMR = fflPhotoFrame.getWidth() - (fiCurObjX + iWidth);
                                    }
                                    if (fiCurObjY + iHeight > fflPhotoFrame.getHeight()) {
                                        iMB = fflPhotoFrame.getHeight() - (fiCurObjY + iHeight);
                                    }

                                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
                                    lp.setMargins(fiCurObjX, fiCurObjY, iMR, iMB);
                                    lp.gravity = Gravity.TOP | Gravity.LEFT;
                                    lp.width = iWidth;
                                    lp.height = iHeight;
                                    ftvWM.setLayoutParams(lp);

                                    // Only the side the text is aligned to gets iPaddingLR;
                                    // centred text gets no horizontal padding and is placed by
                                    // Gravity.CENTER instead. The top padding centres the text
                                    // block vertically in the box.
                                    ftvWM.setPadding(
                                            fiCurTextAlign != Align.LEFT ? 0 : iPaddingLR,
                                            iPaddingT,
                                            fiCurTextAlign != Align.RIGHT ? 0 : iPaddingLR,
                                            iPaddingB);
                                    ftvWM.setGravity(Gravity.TOP |
                                            (fiCurTextAlign == Align.LEFT ? Gravity.LEFT : fiCurTextAlign == Align.CENTER ? Gravity.CENTER : Gravity.RIGHT));
                                    ftvWM.setText(sText);
                                    fsCurText = sText;

                                    // Rotation pivots on the centre of the new box and uses the
                                    // stored angle minus 180; with fiCurAngle 210, the example
                                    // text turns 30 degrees about 172,182.
                                    int ix = iWidth / 2;
                                    int iy = iHeight / 2;
                                    ftvWM.fmRotate.setRotate(fiCurAngle - 180, ix, iy);

                                    ftvWM.invalidate();
                                    // Enabling these buttons here is what allows styling and
                                    // saving to start once the watermark has text.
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
                // Alignment changes only update the field; the view picks them up on the next text
                // done, size, font, position or pinch pass.
                te.setOnAlignListener(new TextEngine.onAlignListener() {
                    @Override
                    public void onAlign(Align AAlign) {
                        fiCurTextAlign = AAlign;
                    }
                });
            } else if (caller == fbtnFont) {

                // Loading the font list and setting up its panel are handled in prepareFontEngine.
                prepareFontEngine();
            } else if (caller == fbtnSize) {

                animateHideEdit();
                animateShowEditText();
                frlEditTextContaner.removeAllViews();
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(R.layout.edit_text, frlEditTextContaner);

                // Unlike the other panels' engines, this one is kept in a field, so pinching can
                // move its slider while it is open.
                fTextSizeEngine = new TextSizeEngine();
                fTextSizeEngine.TextSizeEngineWork(activity, frlEditTextContaner);
                fTextSizeEngine.setTextSize(fiCurSize);
                fTextSizeEngine.setOnSizeDoneListener(new TextSizeEngine.onSizeDoneListener() {
                    @Override
                    public void onSizeDone() {

                        animateHideEditText();
                    }
                });
                fTextSizeEngine.setOnSizeChangeListener(new TextSizeEngine.onSizeChangeListener() {
                    @Override
                    public void onSizeChange(int ANewSize) {

                        // Each slider step commits the size at once and repeats the text handler's
                        // sizing. fiCurObjX and fiCurObjY are left alone, so the box grows and
                        // shrinks from its top-left corner.
                        fiCurSize = ANewSize;
                        ftvWM.setTextSize(TypedValue.COMPLEX_UNIT_SP, ANewSize);

                        String sContent = ftvWM.getText().toString();

                        Paint paint = new Paint();
                        paint.setTextSize(ftvWM.getTextSize());
                        paint.setTypeface(ftvWM.getTypeface());
                        paint.setTextAlign(fiCurTextAlign);
                        String[] lines = sContent.split("\n");
                        int iTextWidth = 0;
                        int iTextHeight = 0;
                        for (String line : lines) {
                            int iLineWidth = (int) paint.measureText(line);
                            iTextWidth = iTextWidth > iLineWidth ? iTextWidth : iLineWidth;
                            iTextHeight += (int) (Math.abs(paint.ascent()) + Math.abs(paint.descent()));
                        }
                        int iWidth = (int) Math.sqrt(Math.pow(iTextWidth, 2) + Math.pow(iTextHeight, 2));
                        iWidth += ((iWidth - iTextWidth) / 2 + 20) * 2;
                        int iHeight = iWidth;
                        int iPaddingLR = (iWidth - iTextWidth) / 2;
                        int iPaddingB = 20;
                        iHeight += iPaddingB;
                        int iPaddingT = iHeight / 2 - iTextHeight / 2;

                        int iMR = 0;
                        int iMB = 0;
                        if (fiCurObjX + iWidth > fflPhotoFrame.getWidth()) {
                            iMR = fflPhotoFrame.getWidth() - (fiCurObjX + iWidth);
                        }
                        if (fiCurObjY + iHeight > fflPhotoFrame.getHeight()) {
                            iMB = fflPhotoFrame.getHeight() - (fiCurObjY + iHeight);
                        }

                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
                        lp.setMargins(fiCurObjX, fiCurObjY, iMR, iMB);
                        lp.gravity = Gravity.TOP | Gravity.LEFT;
                        lp.width = iWidth;
                        lp.height = iHeight;
                        ftvWM.setLayoutParams(lp);

                        ftvWM.setPadding(
                                fiCurTextAlign != Align.LEFT ? 0 : iPaddingLR,
                                iPaddingT,
                                fiCurTextAlign != Align.RIGHT ? 0 : iPaddingLR,
                                iPaddingB);
                        ftvWM.setGravity(Gravity.TOP |
                                (fiCurTextAlign == Align.LEFT ? Gravity.LEFT : fiCurTextAlign == Align.CENTER ? Gravity.CENTER : Gravity.RIGHT));

                        int ix = iWidth / 2;
                        int iy = iHeight / 2;
                        ftvWM.fmRotate.setRotate(fiCurAngle - 180, ix, iy);

                        ftvWM.invalidate();
                    }
                });

            } else if (caller == fbtnOpacity) {

                animateHideEdit();
                animateShowEditText();
                frlEditTextContaner.removeAllViews();
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(R.layout.edit_text, frlEditTextContaner);

                // This engine stays local, so pinch gestures never reach it; only the size and
                // angle engines are kept in fields.
                OpacityEngine oe = new OpacityEngine();
                oe.OpacityEngineWork(activity, frlEditTextContaner);
                oe.setOpacity(fiCurOpacity);
                oe.setOnOpacityDoneListener(new OpacityEngine.onOpacityDoneListener() {
                    @Override
                    public void onOpacityDone() {

                        animateHideEditText();
                    }
                });
                oe.setOnOpacityChangeListener(new OpacityEngine.onOpacityChangeListener() {
                    @Override
                    public void onOpacityChange(int ANewOpacity) {

                        // The shadow follows the new opacity, as the text colour does.
                        if ((ffCurFont_ != null) && (ffCurFont_.isFbHasShadow())) {
                            ftvWM.setShadowLayer(1, 1, 1,
                                    Color.argb((int) (ANewOpacity / 1.5f), 0, 0, 0));
                        }
                        // Only the alpha changes, and the red, green and blue of fiCurColor are
                        // kept. For a font with a shadow, opacity 255 gives a shadow alpha of 170.
                        ftvWM.setTextColor(Color.argb(ANewOpacity, Color.red(fiCurColor),
                                Color.green(fiCurColor), Color.blue(fiCurColor)));
                        fiCurOpacity = ANewOpacity;
                    }
                });

            } else if (caller == fbtnColor) {

                animateHideEdit();
                AmbilWarnaDialog dialog = new AmbilWarnaDialog(WaterMarkTextActivity.this,
                        fiCurColor, new OnAmbilWarnaListener() {
                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        // color is the new selected color, shown at the opacity in force

                        ftvWM.setTextColor(Color.argb(fiCurOpacity, Color.red(color), Color.green(color), Color.blue(color)));
                        // Stored as picked; later opacity changes use only its red, green and
                        // blue.
                        fiCurColor = color;
                    }

                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {
                        // nothing to do.
                    }
                });
                dialog.show();
            } else if (caller == fbtnAngle) {

                animateHideEdit();
                animateShowEditText();
                frlEditTextContaner.removeAllViews();
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(R.layout.edit_text, frlEditTextContaner);

                // Kept in a field so a pinch twist can update this slider. It is given fiCurAngle
                // in its stored plus-180 form, while its change callback reports the rotation
                // itself, which is why 180 is added back below.
                fAngleEngine = new AngleEngine();
                fAngleEngine.AngleEngineWork(activity, frlEditTextContaner);
                fAngleEngine.setAngle(fiCurAngle);
                fAngleEngine.setOnAngleChangeListener(new AngleEngine.onAngleChangeListener() {
                    @Override
                    public void onAngleChange(int ANewAngle) {

                        // The slider value is applied directly as the rotation, pivoting on the
                        // view's current centre. It is copied to fdPrevAngle so a later two-finger
                        // twist continues from it; a value of -45 is stored in fiCurAngle as 135.
                        int ix = ftvWM.getWidth() / 2;
                        int iy = ftvWM.getHeight() / 2;
                        ftvWM.fmRotate.setRotate(ANewAngle, ix, iy);

                        ftvWM.invalidate();

                        fiCurAngle = ANewAngle + 180;
                        fdPrevAngle = ANewAngle;
                    }
                });
                fAngleEngine.setOnAngleDoneListener(new AngleEngine.onAngleDoneListener() {
                    @Override
                    public void onAngleDone() {

                        animateHideEditText();
                    }
                });
            } else if (caller == fbtnPosition) {

                animateHideEdit();
                animateShowEditText();
                frlEditTextContaner.removeAllViews();
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(R.layout.edit_text, frlEditTextContaner);

                PositionEngine poe = new PositionEngine();
                poe.PositionEngineWork(activity, frlEditTextContaner);
                // The engine is given fiCurAngle's companion fiCurCoord; the change handler below
                // reads fiCurCoord, not its newCoord argument, to choose the cell.
                poe.setCoord(fiCurCoord);
                poe.setOnPositionChangeListener(new PositionEngine.onPositionChangeListener() {
                    @Override
                    public void onPositionChange(Point newCoord) {
                        try {
                            Paint paint = new Paint();
                            paint.setTextSize(ftvWM.getTextSize());
                            paint.setTypeface(ftvWM.getTypeface());
                            paint.setTextAlign(fiCurTextAlign);
                            String[] lines = ftvWM.getText().toString().split("\n");
                            int iTextWidth = 0;
                            int iTextHeight = 0;
                            for (String line : lines) {
                                int iLineWidth = (int) paint.measureText(line);
                                iTextWidth = iTextWidth > iLineWidth ? iTextWidth : iLineWidth;
                                iTextHeight += (int) (Math.abs(paint.ascent()) + Math.abs(paint.descent()));
                            }
                            // Sizing matches the text handler; iPaddingT counts the 20px bottom
                            // padding that is added to iHeight.
                            int iWidth = (int) Math.sqrt(Math.pow(iTextWidth, 2) + Math.pow(iTextHeight, 2));
                            iWidth = iWidth + ((iWidth - iTextWidth) / 2 + 20) * 2;
                            int iHeight = iWidth;
                            int iPaddingLR = (iWidth - iTextWidth) / 2;
                            int iPaddingB = 20;
                            int iPaddingT = (iHeight + iPaddingB) / 2 - iTextHeight / 2;
                            iHeight += iPaddingB;
                            // iTotalAngle is the actual rotation in degrees, and its sine and
                            // cosine rotate the corners of the text rectangle about its own
                            // origin.
                            int iTotalAngle = fiCurAngle - 180;
                            double fRAngle = iTotalAngle * DEG2RAD;
                            double dSin = 0, dCos = 0;
                            try {
                                dSin = Math.sin(fRAngle);
                                dCos = Math.cos(fRAngle);
                            } catch (Exception e) {
                                return;
                            }

                            // corners of the text box rotated around its origin
                            double x1 = iTextWidth * dCos;
                            double y1 = iTextWidth * dSin;
                            double x2 = iTextHeight * -dSin;
                            double y2 = iTextHeight * dCos;
                            double x3 = iTextWidth * dCos - iTextHeight * dSin;
                            double y3 = iTextWidth * dSin + iTextHeight * dCos;
                            try {
                                double minx = Math.min(Math.min(0, x1), Math.min(x2, x3));
                                double maxx = Math.max(Math.max(0, x1), Math.max(x2, x3));
                                double miny = Math.min(Math.min(0, y1), Math.min(y2, y3));
                                double maxy = Math.max(Math.max(0, y1), Math.max(y2, y3));

                                // iAW and iAH are the width and height of the rotated text's
                                // bounding box. At angle 0 they equal the text's own 300 by 40; at
                                // 90 degrees they swap to about 40 by 300.
                                int iAW = (int) (maxx - minx);
                                int iAH = (int) (maxy - miny);

                                // Column 0 puts the rotated text against the photo's left edge, 1
                                // centres the box, and 2 puts the text against the right edge; any
                                // other value keeps the previous fiCurObjX. At angle 0 with the
                                // example box, column 0 gives -22, so left-aligned text starts at
                                // x 0, and column 2 gives photo width - 344 + 22, which ends the
                                // text at the photo's right edge.
                                switch (fiCurCoord.x) {
                                    case 0:
                                        fiCurObjX = -iPaddingLR - ((iTextWidth - iAW) / 2);
                                        break;
                                    case 1:
                                        fiCurObjX = fimgPhoto.getWidth() / 2 - iWidth / 2;
                                        break;
                                    case 2:
                                        fiCurObjX = fimgPhoto.getWidth() - iWidth + iPaddingLR + ((iTextWidth - iAW) / 2);
                                        break;

                                }
                                // Rows work the same way vertically. Row 0 with no rotation gives
                                // -(364 - 40) / 2 = -162, so with top padding 162 the text's top
                                // meets the photo's top; row 2 mirrors this at the bottom, putting
                                // the text's bottom at the photo's height.
                                switch (fiCurCoord.y) {
                                    case 0:
                                        fiCurObjY = -(iHeight - iAH) / 2;
                                        break;
                                    case 1:
                                        fiCurObjY = fimgPhoto.getHeight() / 2 - iHeight / 2;
                                        break;
                                    case 2:
                                        fiCurObjY = fimgPhoto.getHeight() - iHeight + (iHeight - iAH) / 2;
                                        break;
                                }

                                int iMR = 0;
                                int iMB = 0;
                                if (fiCurObjX + iWidth > fflPhotoFrame.getWidth()) {
                                    iMR = fflPhotoFrame.getWidth() - (fiCurObjX + iWidth);
                                }
                                if (fiCurObjY + iHeight > fflPhotoFrame.getHeight()) {
                                    iMB = fflPhotoFrame.getHeight() - (fiCurObjY + iHeight);
                                }

                                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
                                lp.setMargins(fiCurObjX, fiCurObjY, iMR, iMB);
                                lp.gravity = Gravity.TOP | Gravity.LEFT;
                                lp.width = iWidth;
                                lp.height = iHeight;
                                ftvWM.setLayoutParams(lp);

                                ftvWM.setPadding(
                                        fiCurTextAlign != Align.LEFT ? 0 : iPaddingLR,
                                        iPaddingT,
                                        fiCurTextAlign != Align.RIGHT ? 0 : iPaddingLR,
                                        iPaddingB);
                                ftvWM.setGravity(Gravity.TOP |
                                        (fiCurTextAlign == Align.LEFT ? Gravity.LEFT : fiCurTextAlign == Align.CENTER ? Gravity.CENTER : Gravity.RIGHT));

                                int ix = iWidth / 2;
                                int iy = iHeight / 2;
                                ftvWM.fmRotate.setRotate(fiCurAngle - 180, ix, iy);

                                ftvWM.invalidate();
                            } catch (Exception e) {
                            }
                        } catch (Exception e) {
                        }
                    }
                });
                poe.setOnPositionDoneListener(new PositionEngine.onPositionDoneListener() {
                    @Override
                    public void onPositionDone() {
                        animateHideEditText();
                    }
                });
            }
        }
    };

    /**
     * Picking a row copies the list entry at that position into the watermark as its text. It is
     * laid out exactly as the text panel's done handler does, including the first-time padding
     * shift, and then styling and saving are enabled.
     */
    private AdapterView.OnItemClickListener FLvWaterMarkItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            final String stext = falFileNames.get(position);
            // Any open editing panel is closed; this handler leaves the list itself open.
            animateHideEditText();
            Paint paint = new Paint();
            paint.setTextSize(ftvWM.getTextSize());
            paint.setTypeface(ftvWM.getTypeface());
            paint.setTextAlign(fiCurTextAlign);
            String[] lines = stext.split("\n");
            int iTextWidth = 0;
            int iTextHeight = 0;
            for (String line : lines) {
                int iLineWidth = (int) paint.measureText(line);
                iTextWidth = iTextWidth > iLineWidth ? iTextWidth : iLineWidth;
                iTextHeight += (int) (Math.abs(paint.ascent()) + Math.abs(paint.descent()));
            }
            int iWidth = (int) Math.sqrt(Math.pow(iTextWidth, 2) + Math.pow(iTextHeight, 2));
            iWidth += ((iWidth - iTextWidth) / 2 + 20) * 2;
            int iHeight = iWidth;
            int iPaddingLR = (iWidth - iTextWidth) / 2;
            int iPaddingB = 20;
            iHeight += iPaddingB;
            int iPaddingT = iHeight / 2 - iTextHeight / 2;

            if (fbFirstText) {
                fbFirstText = false;
                fiCurObjX -= iPaddingLR;
                fiCurObjY -= iPaddingT;
            } else {
                fiCurObjY -= (iHeight - ftvWM.getHeight()) / 2;
            }

            int iMR = 0;
            int iMB = 0;
            if (fiCurObjX + iWidth > fflPhotoFrame.getWidth()) {
                iMR = fflPhotoFrame.getWidth() - (fiCurObjX + iWidth);
            }
            if (fiCurObjY + iHeight > fflPhotoFrame.getHeight()) {
                iMB = fflPhotoFrame.getHeight() - (fiCurObjY + iHeight);
            }

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
            lp.setMargins(fiCurObjX, fiCurObjY, iMR, iMB);
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.width = iWidth;
            lp.height = iHeight;
            ftvWM.setLayoutParams(lp);

            ftvWM.setPadding(
                    fiCurTextAlign != Align.LEFT ? 0 : iPaddingLR,
                    iPaddingT,
                    fiCurTextAlign != Align.RIGHT ? 0 : iPaddingLR,
                    iPaddingB);
            ftvWM.setGravity(Gravity.TOP |
                    (fiCurTextAlign == Align.LEFT ? Gravity.LEFT : fiCurTextAlign == Align.CENTER ? Gravity.CENTER : Gravity.RIGHT));
            ftvWM.setText(stext);
            fsCurText = stext;

            int ix = iWidth / 2;
            int iy = iHeight / 2;
            ftvWM.fmRotate.setRotate(fiCurAngle - 180, ix, iy);

            ftvWM.invalidate();
            fbtnFont.setEnabled(true);
            fbtnSize.setEnabled(true);
            fbtnOpacity.setEnabled(true);
            fbtnColor.setEnabled(true);
            fbtnAngle.setEnabled(true);
            fbtnPosition.setEnabled(true);
            fbtnSave.setEnabled(true);
        }
    };

    /**
     * Tapping the photo area closes only the list, and only when it is open; other panels stay as
     * they are.
     */
    private View.OnClickListener frlPhotoContainerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (fbLvShown)
                hideListView();
        }
    };

    /**
     * Toggles the styling toolbar. Opening it also hides the list, so the two are not shown
     * together through this path.
     */
    private void EditWork() {
        if (!fbTOptShown) {
            animateShowEdit();
            hideListView();
        } else {
            animateHideEdit();
        }
    }

    /**
     * Opens the list only while it is closed and has entries; an empty list shows a toast instead,
     * and pressing again while the list is open does nothing.
     */
    private void WaterMarksWork() {
        if (!fbLvShown) {
            if (falFileNames.size() > 0) {
                showListView();
                animateHideEdit();
            } else {
                Toast.makeText(getApplicationContext(), "No Text Watermark Found", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Asks for a file name in a dialog, saves through savePhoto, and finishes with RESULT_OK plus
     * a ButtonSuccess extra of 1 or 0 and the entered name. Cancel closes the dialog and keeps
     * editing, while the cancel-exit button closes both the dialog and the activity without
     * setting a result. Touching outside does not dismiss the dialog.
     */
    private void SaveWork() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.saveas, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(getString(R.string.savewas_11text));
        builder.setView(layout);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);

        EditText edtFilename;
        edtFilename = (EditText) layout.findViewById(R.id.sa_edtFileName);
        Button btnSave = (Button) layout.findViewById(R.id.as_btnSave);
        Button btnCancel = (Button) layout.findViewById(R.id.as_btnCancel);
        Button btnCancelExit = (Button) layout.findViewById(R.id.as_btnCancelExit);

        // onShow runs after show(), so this listener is attached last and replaces the shared
        // clicker on the dialog's save button. A blank or whitespace-only name therefore returns
        // with the dialog still open.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                Button b = (Button) alertDialog.findViewById(R.id.as_btnSave);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (edtFilename.getText().toString().trim().equals("")) return;

                        String sFileName = edtFilename.getText().toString();
                        Intent intent = new Intent();
                        if (savePhoto(sFileName, 100)) {
                            intent.putExtra(getString(R.string.ButtonSuccess), 1);
                        } else {
                            intent.putExtra(getString(R.string.ButtonSuccess), 0);
                        }
                        alertDialog.dismiss();
                        intent.putExtra("filename", sFileName);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }
        });

        // Shared handler for the three dialog buttons, told apart by comparing the view with each
        // button.
        View.OnClickListener clicker = new View.OnClickListener() {
            @Override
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
                    // Cancel also forces the keyboard hidden when returning to the editor.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                } else if (caller == btnCancelExit) {
                    alertDialog.dismiss();
                    finish();
                }
            }
        };
        // Runs on every dismissal, including the ones just before finishing, and resets the window
        // to keep the keyboard hidden.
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

    /**
     * Loads the font list on first use, then opens the font panel with the current font
     * preselected. Each font change loads the typeface, applies or clears the shadow according to
     * the Font's flag, and lays the box out again around its vertical centre.
     */
    private void prepareFontEngine() {
        if (FFontList == null)
            getCustomFonts();
        animateHideEdit();
        animateShowEditText();
        frlEditTextContaner.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.edit_text, frlEditTextContaner);

        FontEngine fe = new FontEngine();
        fe.setFontList(FFontList);
        fe.setCurFont(ffCurFont_);
        fe.FontEngineWork(this, frlEditTextContaner);
        fe.setOnFontDoneListener(new FontEngine.onFontDoneListener() {
            @Override
            public void onFontDone(String sFontFile, Font AFont) {
                animateHideEditText();
            }
        });
        fe.setOnFontChangeListener(new FontEngine.onFontChangeListener() {
            @Override
            public void onFontChange(String sFontFile, Font AFont) {
                try {
                    Typeface tp = Typeface.DEFAULT;
                    try {
                        // The asset folder is tried first; if that throws, the same file name is
                        // loaded from font storage, matching the two sources that getCustomFonts
                        // reads.
                        tp = Typeface.createFromAsset(getAssets(), "Fonts/" + sFontFile);

                    } catch (Exception e) {
                        tp = Typeface.createFromFile(CommonsLib.getFontStorage() + "/" + sFontFile);

                    }
                    ftvWM.setTypeface(tp);
                    ffCurFont_ = AFont;
                    // Shadow alpha follows the opacity divided by 1.5, as in the opacity handler;
                    // a font without a shadow clears any shadow left by the previous one.
                    if (ffCurFont_.isFbHasShadow()) {
                        ftvWM.setShadowLayer(1, 1, 1,
                                Color.argb((int) (fiCurOpacity / 1.5f), 0, 0, 0));
                    } else {
                        ftvWM.setShadowLayer(0, 0, 0, 0);
                    }

                    Paint paint = new Paint();
                    paint.setTextSize(ftvWM.getTextSize());
                    paint.setTypeface(ftvWM.getTypeface());
                    paint.setTextAlign(fiCurTextAlign);
                    String[] lines = ftvWM.getText().toString().split("\n");
                    int iTextWidth = 0;
                    int iTextHeight = 0;
                    for (String line : lines) {
                        int iLineWidth = (int) paint.measureText(line);
                        iTextWidth = iTextWidth > iLineWidth ? iTextWidth : iLineWidth;
                        iTextHeight += (int) (Math.abs(paint.ascent()) + Math.abs(paint.descent()));
                    }
                    int iWidth = (int) Math.sqrt(Math.pow(iTextWidth, 2) + Math.pow(iTextHeight, 2));
                    iWidth += ((iWidth - iTextWidth) / 2 + 20) * 2;
                    int iHeight = iWidth;
                    int iPaddingLR = (iWidth - iTextWidth) / 2;
                    int iPaddingB = 20;
                    iHeight += iPaddingB;
                    int iPaddingT = iHeight / 2 - iTextHeight / 2;

                    // Shifts the box up by half the height change, so a font with taller lines
                    // grows around the same vertical centre; unlike the text handler, there is no
                    // first-time shift here.
                    fiCurObjY -= (iHeight - ftvWM.getHeight()) / 2;

                    int iMR = 0;
                    int iMB = 0;
                    if (fiCurObjX + iWidth > fflPhotoFrame.getWidth()) {
                        iMR = fflPhotoFrame.getWidth() - (fiCurObjX + iWidth);
                    }
                    if (fiCurObjY + iHeight > fflPhotoFrame.getHeight()) {
                        iMB = fflPhotoFrame.getHeight() - (fiCurObjY + iHeight);
                    }

                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
                    lp.setMargins(fiCurObjX, fiCurObjY, iMR, iMB);
                    lp.gravity = Gravity.TOP | Gravity.LEFT;
                    lp.width = iWidth;
                    lp.height = iHeight;
                    ftvWM.setLayoutParams(lp);

                    ftvWM.setPadding(
                            fiCurTextAlign != Align.LEFT ? 0 : iPaddingLR,
                            iPaddingT,
                            fiCurTextAlign != Align.RIGHT ? 0 : iPaddingLR,
                            iPaddingB);
                    ftvWM.setGravity(Gravity.TOP |
                            (fiCurTextAlign == Align.LEFT ? Gravity.LEFT : fiCurTextAlign == Align.CENTER ? Gravity.CENTER : Gravity.RIGHT));

                    int ix = iWidth / 2;
                    int iy = iHeight / 2;
                    ftvWM.fmRotate.setRotate(fiCurAngle - 180, ix, iy);

                    ftvWM.invalidate();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Draws ftvWM into an ARGB bitmap of its current width and height and writes it as
     * aFileName.png in watermark storage, then records its settings in the watermarks table of the
     * iwatermark database. If the view has not been laid out, its width is 0 and createBitmap
     * throws, so false is returned. PNG is lossless, so aQuality has no effect on the output.
     */
    private boolean savePhoto(String aFileName, int aQuality) {
        boolean result = false;
        try {
            Bitmap bmp = Bitmap.createBitmap(ftvWM.getWidth(), ftvWM.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            ftvWM.draw(c);
            String sFileName = CommonsLib.getWMStorage(this) + "/" + aFileName + ".png";

            FileOutputStream out = new FileOutputStream(sFileName);
            bmp.compress(Bitmap.CompressFormat.PNG, aQuality, out);
            out.close();
            // Asks the media scanner to index the new file by its file URI.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + sFileName)));

            SQLiteDatabase sdb = null;
            try {
                // The timestamp is stored as text in a sortable year-first format; getTextList
                // orders rows by it.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = new Date();
                sdb = openOrCreateDatabase("iwatermark", Context.MODE_PRIVATE, null);
                ContentValues insertValues = new ContentValues();
                insertValues.put("filename", aFileName + ".png");
                // Position is stored together with the photo size it was measured against,
                // followed by the grid cell, style and text; opacity, size, angle and colour are
                // stored as strings.
                insertValues.put("position_x", fiCurObjX);
                insertValues.put("position_y", fiCurObjY);
                insertValues.put("reference_width", fimgPhoto.getWidth());
                insertValues.put("reference_height", fimgPhoto.getHeight());
                insertValues.put("coordx", fiCurCoord.x);
                insertValues.put("coordy", fiCurCoord.y);
                // wtype 1 marks a text watermark; getTextList selects rows with 1 or with no type.
                insertValues.put("wtype", "1");
                insertValues.put("opacity_", fiCurOpacity + "");
                insertValues.put("size_", "" + fiCurSize);
                insertValues.put("angle_", "" + fiCurAngle);
                insertValues.put("text_", fsCurText);
                insertValues.put("font_", (ffCurFont_ == null ? new Font() : ffCurFont_).toRaw());
                insertValues.put("color_", "" + fiCurColor);
                insertValues.put("date_modified_", dateFormat.format(date));
                // The insert is skipped on a conflict. The update that follows rewrites every
                // column except filename for rows with this name, so saving again under an
                // existing name replaces its settings and date.
                sdb.insertWithOnConflict("watermarks", null, insertValues, SQLiteDatabase.CONFLICT_IGNORE);

                insertValues.remove("filename");
                sdb.update("watermarks", insertValues, "filename=?", new String[]{aFileName + ".png"});
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
                result = true;
            } finally {
                if (sdb != null) {
                    sdb.close();
                    sdb = null;
                }
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Lists the files in watermark storage, newest first by modification time, and keeps only
     * names that getTextList also returns, so files without a text row are left out. The order
     * follows the files, not the database. A name present twice in the table is added twice, and a
     * null listing gives an empty list.
     */
    private ArrayList<String> getFileList() {
        ArrayList<String> FileList = new ArrayList<String>();
        FileFinder FFinder = new FileFinder(this);

        String sPathSD = CommonsLib.getWMStorage(this);
        File[] sFileNamesSD = FFinder.getFiles(sPathSD, null);
        ArrayList<String> sSelFileNamesSD = new ArrayList<String>();

        ArrayList<String> sTextWMNamesDB = getTextList();

        if (sFileNamesSD != null) {
            Arrays.sort(sFileNamesSD, new Comparator<File>() {
                public int compare(File object1, File object2) {
                    return Long.valueOf(object2.lastModified())
                            .compareTo(object1.lastModified());
                }
            });

            for (int n = 0; n < sFileNamesSD.length; n++) {
                if (sTextWMNamesDB.size() > 0) {
                    for (int i = 0; i < sTextWMNamesDB.size(); i++) {
                        if (sTextWMNamesDB.get(i).equals(sFileNamesSD[n].getName())) {
                            sSelFileNamesSD.add(sFileNamesSD[n].getName());
                        }
                    }
                }
            }
            if (sSelFileNamesSD.size() > 0) {
                for (int m = 0; m < sSelFileNamesSD.size(); m++) {
                    FileList.add(sSelFileNamesSD.get(m));
                }
            }
        }
        return FileList;
    }

    /**
     * Reads the file names of rows with wtype 1 or null from the watermarks table. Any exception,
     * such as the table not existing yet, returns whatever was read so far, which is empty if
     * nothing was; the database is closed in every case.
     */
    private ArrayList<String> getTextList() {
        ArrayList<String> FileList = new ArrayList<String>();

        SQLiteDatabase sdb = null;
        try {
            sdb = openOrCreateDatabase("iwatermark", Context.MODE_PRIVATE, null);
            String squery = "SELECT * FROM watermarks WHERE wtype = 1 OR wtype IS NULL ORDER BY date_modified_";
            Cursor c = sdb.rawQuery(squery, null);
            while (c.moveToNext()) {
                FileList.add(c.getString(c.getColumnIndex("filename")));
            }
            c.close();
        } catch (Exception e) {
            e.getMessage();
        } finally {
            if (sdb != null) {
                sdb.close();
                sdb = null;
            }
        }
        return FileList;
    }

    private void hideListView() {
        // Keeps fbLvShown in step with the list's visibility, so back and touch handling know
        // whether to close it.
        fbLvShown = false;
        animateHideWM(frlListViewContainer);
    }

    private void showListView() {
        fbLvShown = true;
        animateShowWM(frlListViewContainer);
    }

    /**
     * Each row shows a saved name without its last four characters, with delete and edit icons
     * tagged with the file name.
     */
    private class WaterMarkAdapter extends ArrayAdapter<String> {

        /**
         * The same object as the activity's falFileNames, handed in through the constructor, so a
         * removal here also removes from that list.
         */
        public ArrayList<String> falFileNames;

        public WaterMarkAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
            super(context, textViewResourceId, items);
            this.falFileNames = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            // A recycled row whose background is a ColorDrawable, which setBackgroundColor below
            // leaves on a highlighted row, is inflated anew so the highlight does not carry over
            // to another position.
            boolean bReInflate = false;
            if (v == null) {
                bReInflate = true;
            } else {
                if (v.getBackground() instanceof ColorDrawable) {
                    bReInflate = true;
                }
            }
            if (bReInflate) {
                LayoutInflater vi = (LayoutInflater) WaterMarkTextActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

                // The position captured here is the one the row was bound at; the delete and edit
                // handlers read the list at that index when clicked.
                final int fPos = position;
                imgDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final int fIPos = fPos;
                        final String sFileName = falFileNames.get(fPos);
                        // Deletion needs confirmation. Only the positive button deletes, and only
                        // if the file still exists; the file is then rescanned and its entry
                        // removed from the list by position.
                        AlertMe(getString(R.string.deletewatermarkboxtitle), String.format(
                                getString(R.string.deletewatermarkboxmessage), sFileName),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        File f = new File(CommonsLib.getWMStorage(WaterMarkTextActivity.this) + "/" + sFileName);
                                        if (f.exists()) {
                                            f.delete();
                                            sendBroadcast(new Intent(
                                                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                                                    .parse("file://"
                                                            + f.getAbsolutePath())));
                                            fWaterMarkAdapter.falFileNames.remove(fIPos);
                                            fWaterMarkAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }, null);
                        fWaterMarkAdapter.notifyDataSetChanged();
                    }
                });
                imgEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final int fIPos = fPos;
                        final String sFileName = falFileNames.get(fPos);
                        // Opens WaterMarkEditTextActivity on the chosen file; RC_EDIT makes
                        // onActivityResult reload the list when it returns OK.
                        Intent intent = new Intent(WaterMarkTextActivity.this, WaterMarkEditTextActivity.class);
                        intent.putExtra("sFileName", sFileName);
                        WaterMarkTextActivity.this.startActivityForResult(intent, RC_EDIT);
                    }
                });
                TextView tvTitle = (TextView) v.findViewById(R.id.photo_item_title);
                // Drops the last four characters, the .png extension that savePhoto adds, for
                // display.
                tvTitle.setText(sFileName.substring(0, sFileName.length() - 4));
            }

            if (position == fiCurWMIndex) {
                // A fixed highlight colour for the row at fiCurWMIndex.
                v.setBackgroundColor(0xFF657383);
            }
            return v;
        }
    }

    /**
     * One-button alert whose negative button is labelled picktextpanelok and runs aListener. A
     * BadTokenException, thrown when the activity's window can no longer host a dialog, is printed
     * instead of crashing.
     */
    public void AlertMe(String aTitle, String aAlert, DialogInterface.OnClickListener aListener) {
        AlertDialog.Builder ab2 = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        ab2.setTitle(aTitle);
        ab2.setMessage(aAlert);
        ab2.setNegativeButton(getString(R.string.picktextpanelok), aListener);
        try {
            alertMeDialog = ab2.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirm and cancel alert used for deletion; a null aListenerNeg lets the cancel button just
     * close it. It is stored in alertMeDialog, as in the one-button form.
     */
    public void AlertMe(String aTitle, String aAlert, DialogInterface.OnClickListener aListenerPos, DialogInterface.OnClickListener aListenerNeg) {
        AlertDialog.Builder ab2 = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        ab2.setTitle(aTitle);
        ab2.setMessage(aAlert);
        ab2.setPositiveButton(getString(R.string.deletewatermarkboxok), aListenerPos);
        ab2.setNegativeButton(getString(R.string.deletewatermarkboxcancel), aListenerNeg);
        try {
            alertMeDialog = ab2.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * One finger drags the watermark by moving its margins. A second finger more than 10 pixels
     * from the first switches to a pinch, which scales the text size and turns the view by the
     * change in angle of the line between the fingers. Every event returns true so the view keeps
     * receiving the gesture.
     */
    private OnTouchListener WMTouch = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Masking with ACTION_MASK strips the pointer index from multi-touch actions, so
            // ACTION_POINTER_DOWN and ACTION_POINTER_UP match their cases.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN: {
                    if (fbLvShown)
                        hideListView();

                    if (fbTOptShown)
                        animateHideEdit();

                    // Records the start point and both sizes; the drag keeps using these sizes for
                    // the whole gesture.
                    fbCanDrag = true;
                    fiCurPointX = (int) event.getRawX();
                    fiCurPointY = (int) event.getRawY();
                    fiPhotoWidth = fflPhotoFrame.getWidth();
                    fiObjWidth = ftvWM.getWidth();
                    fiPhotoHeight = fflPhotoFrame.getHeight();
                    fiObjHeight = ftvWM.getHeight();
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP: {
                    // Lifting a second finger or the last one ends both drag and pinch, so a pinch
                    // that drops to one finger does not resume dragging. The navigator hidden
                    // during the drag comes back.
                    animateNavigator(false);
                    fbCanDrag = false;
                    // Commits the size previewed during the pinch; a plain drag or tap keeps the
                    // current size.
                    if (fbCanZoom)
                        fiCurSize = fiTempSize;
                    fbCanZoom = false;
                    setTouchOwned(false);
                    // Folds this gesture's turn into the committed angle. fdPrevAngle itself is
                    // not wrapped; the modulo on the next move keeps the applied angle in range.
                    fdPrevAngle = fdPrevAngle + fdPrimeAngle;
                    fdPrimeAngle = 0;
                    break;
                }

                case MotionEvent.ACTION_POINTER_DOWN: {
                    if (fbLvShown)
                        hideListView();

                    // The spacing becomes the scale divisor, so fingers 10 pixels apart or closer
                    // do not start a pinch, and the drag state from the first finger stays.
                    ffOldDistance = spacing(event);
                    if (ffOldDistance > 10f) {
                        fiCurPointX = (int) event.getRawX();
                        fiCurPointY = (int) event.getRawY();
                        fiPhotoWidth = fflPhotoFrame.getWidth();
                        fiObjWidth = ftvWM.getWidth();
                        fiPhotoHeight = fflPhotoFrame.getHeight();
                        fiObjHeight = ftvWM.getHeight();
                        fbCanZoom = true;
                        fbCanDrag = false;
                        fiTempSize = fiCurSize;
                        setTouchOwned(true);

                        // Slope of the line from the first finger to the second; each move
                        // compares against it to find how far the pair has turned.
                        ffCurSlope = (event.getY(1) - event.getY(0)) / (event.getX(1) - event.getX(0));
                    }

                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    if (fbCanDrag) {

                        // Hides the navigator while dragging; animateNavigator animates only on an
                        // actual visibility change, so repeated moves do not restart it.
                        animateNavigator(true);

                        // Moves by the raw screen change since the last event, then sets the right
                        // and bottom margins so that left plus width plus right still equals the
                        // frame size captured at the start. With frame 1000 and object 344 moved
                        // to left 700, the right margin is -44.
                        int iDiffX = (int) event.getRawX() - fiCurPointX;
                        int iDiffY = (int) event.getRawY() - fiCurPointY;
                        fiCurPointX = (int) event.getRawX();
                        fiCurPointY = (int) event.getRawY();
                        fiCurObjX += iDiffX;
                        fiCurObjY += iDiffY;
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                fflPhotoFrame.getLayoutParams());
                        lp.setMargins(fiCurObjX, fiCurObjY, fiPhotoWidth - (fiCurObjX + fiObjWidth),
                                fiPhotoHeight - (fiCurObjY + fiObjHeight));
                        lp.gravity = Gravity.TOP | Gravity.LEFT;
                        lp.width = fiObjWidth;
                        lp.height = fiObjHeight;
                        ftvWM.setLayoutParams(lp);
                        ftvWM.invalidate();
                        return true;
                    } else {
                        if (fbCanZoom) {
                            ffNewDistance = spacing(event);
                            if (ffNewDistance > 10f) {
                                // Scale is relative to the starting spacing in steps of 30.
                                // Spreading from 200 to 300 pixels gives 30 * 1.5 - 30 = 15, so
                                // from size 30 the preview is 45; pinching in to 100 pixels gives
                                // -15 and a preview of 15.
                                int iAddScale = (int) (30 * (ffNewDistance / ffOldDistance)) - 30;
                                // Capped at 100 and applied, and kept in fiTempSize, only while
                                // above 0. fiCurSize stays unchanged until the fingers lift, so
                                // each pinch scales from the size at its start.
                                int iTempSize = fiCurSize + iAddScale > 100 ? 100 : fiCurSize + iAddScale;
                                if ((iTempSize > 0) && (iTempSize <= 100)) {
                                    fiTempSize = iTempSize;
                                    // Keeps the size slider in step while a size panel has been
                                    // opened.
                                    if (fTextSizeEngine != null)
                                        fTextSizeEngine.setTextSize(fiTempSize);
                                    ftvWM.setTextSize(TypedValue.COMPLEX_UNIT_SP, fiTempSize);
                                    String sContent = ftvWM.getText().toString();

                                    Paint paint = new Paint();
                                    paint.setTextSize(ftvWM.getTextSize());
                                    paint.setTypeface(ftvWM.getTypeface());
                                    paint.setTextAlign(fiCurTextAlign);
                                    String[] lines = sContent.split("\n");
                                    int iTextWidth = 0;
                                    int iTextHeight = 0;
                                    for (String line : lines) {
                                        int iLineWidth = (int) paint.measureText(line);
                                        iTextWidth = iTextWidth > iLineWidth ? iTextWidth : iLineWidth;
                                        iTextHeight += (int) (Math.abs(paint.ascent()) + Math.abs(paint.descent()));
                                    }
                                    // Same sizing as the text handler; iPaddingT counts iPaddingB,
                                    // which is added to iHeight.
                                    int iWidth = (int) Math.sqrt(Math.pow(iTextWidth, 2) + Math.pow(iTextHeight, 2));
                                    iWidth += ((iWidth - iTextWidth) / 2 + 20) * 2;
                                    int iHeight = iWidth;
                                    int iPaddingLR = (iWidth - iTextWidth) / 2;
                                    int iPaddingB = 20;
                                    int iPaddingT = (iHeight + iPaddingB) / 2 - iTextHeight / 2;
                                    iHeight += iPaddingB;
                                    // The drag sizes are updated to the new box, so the rotation
                                    // pivot below uses its centre.
                                    fiObjWidth = iWidth;
                                    fiObjHeight = iHeight;

                                    int iMR = 0;
                                    int iMB = 0;
                                    if (fiCurObjX + iWidth > fflPhotoFrame.getWidth()) {
                                        iMR = fflPhotoFrame.getWidth() - (fiCurObjX + iWidth);
                                    }
                                    if (fiCurObjY + iHeight > fflPhotoFrame.getHeight()) {
                                        iMB = fflPhotoFrame.getHeight() - (fiCurObjY + iHeight);
                                    }

                                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
                                    lp.setMargins(fiCurObjX, fiCurObjY, iMR, iMB);
                                    lp.gravity = Gravity.TOP | Gravity.LEFT;
                                    lp.width = iWidth;
                                    lp.height = iHeight;
                                    ftvWM.setLayoutParams(lp);

                                    ftvWM.setPadding(
                                            fiCurTextAlign != Align.LEFT ? 0 : iPaddingLR,
                                            iPaddingT,
                                            fiCurTextAlign != Align.RIGHT ? 0 : iPaddingLR,
                                            iPaddingB);
                                    ftvWM.setGravity(Gravity.TOP |
                                            (fiCurTextAlign == Align.LEFT ? Gravity.LEFT : fiCurTextAlign == Align.CENTER ? Gravity.CENTER : Gravity.RIGHT));
                                }
                                // The tangent of the turn between two lines is (m2 - m1) / (1 + m1
                                // * m2), so atan gives the change in angle since the pinch began,
                                // between -90 and 90 degrees.
                                float newSlope = (event.getY(1) - event.getY(0)) / (event.getX(1) - event.getX(0));
                                double slopes = (newSlope - ffCurSlope) / (1 + (ffCurSlope * newSlope));
                                double angleR = Math.atan(slopes);

                                // radians to degrees, doubled
                                fdPrimeAngle = (angleR * 114.59155902616465);
                                // Negative turns are moved into 0 to 360 before the committed
                                // angle is added.
                                if (fdPrimeAngle < 0)
                                    fdPrimeAngle += 360;
                                // The int cast applies to the sum, which is then taken % 360, and
                                // results above 180 are shifted down by 360: a committed 170 plus
                                // a turn of 30 gives 200, which becomes -160.
                                int iNewAngle = (int) (fdPrevAngle + fdPrimeAngle) % 360 > 180
                                        ? (int) (fdPrevAngle + fdPrimeAngle) % 360 - 360
                                        : (int) (fdPrevAngle + fdPrimeAngle) % 360;

                                int ix = fiObjWidth / 2;
                                int iy = fiObjHeight / 2;
                                ftvWM.fmRotate.setRotate(iNewAngle, ix, iy);

                                ftvWM.invalidate();
                                // Stored plus 180 as everywhere else, and pushed to the angle
                                // slider if one has been opened.
                                fiCurAngle = iNewAngle + 180;
                                if (fAngleEngine != null)
                                    fAngleEngine.setAngle(fiCurAngle);

                            }

                        }
                        return true;
                    }
                }
            }
            return true;
        }

    };

    /**
     * Passes the pinch-in-progress flag to whichever of the size and angle engines exist.
     */
    private void setTouchOwned(boolean aOwned) {
        if (fTextSizeEngine != null)
            fTextSizeEngine.setTouchOwned(aOwned);
        if (fAngleEngine != null)
            fAngleEngine.setTouchOwned(aOwned);
    }

    /**
     * Straight-line distance in pixels between the first two pointers; it is only reached while a
     * pinch has at least two fingers down.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Loads the slide-up animation on each call and makes the view visible; the matching hide
     * below slides down and removes the view from layout with GONE.
     */
    private void animateShowWM(final View v) {
        Animation slideToTop = AnimationUtils.loadAnimation(this, R.anim.slidetotop);
        v.startAnimation(slideToTop);
        v.setVisibility(View.VISIBLE);
    }

    private void animateHideWM(final View v) {
        Animation slideToBottom = AnimationUtils.loadAnimation(this, R.anim.slidetobottom);
        v.startAnimation(slideToBottom);
        v.setVisibility(View.GONE);
    }

    /**
     * Clears fbTOptShown along with hiding the toolbar, so back and touch handling see it as
     * closed.
     */
    private void animateHideEdit() {
        fbTOptShown = false;
        animateHideWM(frlEditContaner);
    }

    private void animateShowEdit() {
        fbTOptShown = true;
        animateShowWM(frlEditContaner);
    }

    /**
     * If the panel is already open it is slid out and the keyboard mode reset first, so switching
     * tools replays the slide-in from the right.
     */
    private void animateShowEditText() {
        if (fbTEdtShown) {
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

    /**
     * true hides the navigator bar and false shows it; each animates only when the visibility
     * actually changes, so calling it on every drag move is cheap.
     */
    private void animateNavigator(boolean bHideNavigator) {
        if (bHideNavigator) {
            if (frlNavigationContainer.getVisibility() == View.VISIBLE) {
                Animation slideToBottom = AnimationUtils.loadAnimation(this, R.anim.slidetobottom);
                frlNavigationContainer.startAnimation(slideToBottom);
                frlNavigationContainer.setVisibility(View.GONE);
            }
        } else {
            if (frlNavigationContainer.getVisibility() == View.GONE) {
                Animation slideToTop = AnimationUtils.loadAnimation(this, R.anim.slidetotop);
                frlNavigationContainer.startAnimation(slideToTop);
                frlNavigationContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the keyboard when a finger moves or lifts outside the focused EditText. Raw screen
     * coordinates are converted into the field's parent coordinates by subtracting its screen
     * position and adding its left and top, then compared with its bounds. WebKit views are left
     * out, and the event always continues to the normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View view = getCurrentFocus();

        if (view != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE)
                && view instanceof EditText && !view.getClass().getName().startsWith("android.webkit.")) {
            int scrcoords[] = new int[2];
            view.getLocationOnScreen(scrcoords);
            float x = ev.getRawX() + view.getLeft() - scrcoords[0];
            float y = ev.getRawY() + view.getTop() - scrcoords[1];

            if (x < view.getLeft() || x > view.getRight() || y < view.getTop() || y > view.getBottom())
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow((this.getWindow().getDecorView().getApplicationWindowToken()), 0);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the progress indicator managed by Dialog if it reports one showing, so it is not
        // left over this finished screen.
        if (Dialog.isProgressShowing()) {
            Dialog.dismissProgress();
        }
        // A showing alert is dismissed here to avoid leaving a dialog attached to a destroyed
        // window.
        if (alertMeDialog != null && alertMeDialog.isShowing()) {
            alertMeDialog.dismiss();
        }
    }

}
