/*
 * Edits a saved graphic watermark on top of the currently selected photo. It loads the watermark's
 * PNG and its stored placement row from the "iwatermark" SQLite database. The user can replace the
 * image with a gallery pick, a camera capture with its lighter pixels cleared, or a QR code, then
 * adjust it by dragging, pinching and the scale, opacity, angle and position panels. All these
 * paths share the margin fields fiCurObjX/Y, the scale fiCurScale, the angle fiCurAngle (stored
 * offset by 180) and the base size fiActualWidth/Height, which is measured lazily. onCreate builds
 * the views and, after a short delay, clicks Edit and calls checkLoadImage. Saving draws the
 * watermark view to a PNG, upserts its row, and finishes with a result.
 */
package com.melrinix.iwatermark;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import androidx.core.app.ActivityCompat;

import com.melrinix.iwatermark.creategraphicengine.GraphQREngine;
import com.melrinix.iwatermark.creategraphicengine.GraphScaleEngine;
import com.melrinix.iwatermark.creategraphicengine.WMImageView;
import com.melrinix.iwatermark.createtextengine.AngleEngine;
import com.melrinix.iwatermark.createtextengine.OpacityEngine;
import com.melrinix.iwatermark.createtextengine.PositionEngine;
import com.melrinix.iwatermark.objects.FileData;
import com.melrinix.iwatermark.objects.SelectedImages;
import com.melrinix.iwatermark.utils.ActivityFinder;
import com.melrinix.iwatermark.utils.CommonsLib;
import com.melrinix.iwatermark.utils.FileFinder;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the photo view, the watermark view added over it, the bottom panels, and the list of
 * stored watermark files; the listeners below are fields, so they exist before initialResources
 * attaches them.
 */
public class WaterMarkEditGraphActivity extends AppCompatActivity
{
    /**
     * Runs once when the class is loaded, before any instance's onCreate, so AppCompat can load
     * vector drawables from resources for every view this activity inflates.
     */
    static
    {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private static final String TAG="WaterMarkGraphActivity";
    /**
     * Request codes that route onActivityResult to the gallery branch or the camera branch; the
     * two values must stay distinct.
     */
    private final int RC_PICK = 1001;
    private final int RC_SCAN = 1002;

    //Variables
    String fsEditFileName;
    /**
     * Watermark name without its four-character extension; it prefills the save dialog's file name
     * field.
     */
    private String fsCurWMFile = "";
    /**
     * List id of the highlighted watermark row, or -1 for none; getView compares it with each
     * position to colour the row, and the delete handler compares it to know whether the shown
     * image goes.
     */
    private int fiCurWMIndex = -1;
    /**
     * Parent frame of the watermark view; its layout params are copied each time the watermark is
     * positioned, and its width and height bound the right and bottom margins.
     */
    private FrameLayout fflPhotoFrame;
    private FrameLayout fflWMFrame;

    //Water Mark Engines
    private GraphScaleEngine fGraphScaleEngine = null;
    /**
     * Stays null until callAngleEngine first runs; the pinch handler checks for null before
     * pushing an angle into it, and the same holds for fGraphScaleEngine with the scale.
     */
    private AngleEngine fAngleEngine = null;

    //Animation Variables
    private boolean fbLvShown = false;
    /**
     * Panel visibility flags, set and cleared only by the show and hide helpers, so onBackPressed
     * can close whichever panels are open.
     */
    private boolean fbTOptShown = false;
    private boolean fbTEdtShown = false;

    // Variables
    //Drag & Drop Variables
    private boolean fbCanDrag = false;
    /**
     * Left and top margins of the watermark inside its frame; drag, pinch, the scale, angle and
     * position panels, and loadImage all move them, and savePhoto stores them as position_x and
     * position_y.
     */
    private int fiCurObjX = 0;
    private int fiCurObjY = 0;
    /**
     * Raw screen point of the last touch event; each drag move adds the difference from this point
     * to the margins and then replaces it.
     */
    private int fiCurPointX = 0;
    private int fiCurPointY = 0;
    /**
     * Sizes captured when a finger goes down and kept for the whole gesture, so the drag margins
     * and pinch recentring use the sizes from the gesture's start.
     */
    private int fiObjWidth = 0;
    private int fiPhotoWidth = 0;
    private int fiObjHeight = 0;
    private int fiPhotoHeight = 0;

    //Zoom Variables
    private boolean fbCanZoom = false;
    /**
     * Finger spacing at the second finger's down; during a pinch the ratio of the new spacing to
     * this one gives the scale change.
     */
    private float ffOldDistance = 0;
    private float ffNewDistance = 0;
    /**
     * Slope of the line between the two fingers when the pinch starts; the rotation during the
     * move comes from the change in this slope.
     */
    private float ffCurSlope = 0;

    //Rotate Variable
    private double fdPrevAngle = 0.0;
    /**
     * fdPrevAngle is the rotation left by earlier gestures and fdPrimeAngle the part added by the
     * current pinch; on finger up the second is folded into the first and cleared.
     */
    private double fdPrimeAngle = 0.0;

    //QR Code
    private String fsCurQRText = "";

    //Size Variables
    private int fiCurScale = 50; // std scale = 50
    /**
     * Scale shown while a pinch is in progress; fiCurScale only takes it when a pinch finger
     * lifts.
     */
    private int fiTempScale = 50;
    /**
     * Alpha value from 0 to 255 given to the watermark drawable and saved as opacity_.
     */
    private int fiCurOpacity = 255;
    /**
     * Angle offset by 180, so 180 means no turn; the position panel rotates by fiCurAngle - 180,
     * and the pinch and angle handlers store their angle plus 180.
     */
    private int fiCurAngle = 180;
    /**
     * Angle read from the database and waiting for callAngleEngine to apply it; -1 means nothing
     * is pending.
     */
    private int fiLoadedAngle = -1;

    /**
     * Base size for scale percentages, 0 until measured; it is set to twice the view's size, so
     * scale 50 gives back that size, e.g. a 200 px tall view gives 400, and 0.01 * 50 * 400 = 200.
     */
    private int fiActualHeight = 0;
    private int fiActualWidth = 0;

    /**
     * Grid cell for the position panel: x is 0, 1 or 2 for left, centre or right, and y is 0, 1 or
     * 2 for top, centre or bottom, as the switches in onPositionChange read them.
     */
    private Point fiCurCoord = new Point(0,0);
    /**
     * True until the first resize of a gesture or panel shifts the margins to keep the enlarged
     * square centred; later resizes of the same run keep the margins as they are.
     */
    private boolean fbFirstRotateZoom = true;
    /**
     * Keeps the opacity note toast to one showing per activity instance.
     */
    private boolean fbNoteShown = false;

    //Camera Variable
    private File ffScanFile = null;

    //Control Variables
    private ImageView fimgPhoto;
    /**
     * Custom image view whose fmRotate matrix carries the watermark's rotation; every image source
     * resets that matrix when it sets a new picture.
     */
    private WMImageView fimgWM;

    private RelativeLayout frlPhotoContainer;

    private RelativeLayout frlEditContainer;
    private Button fbtnEdit;
    private Button fbtnWaterMarks;
    private Button fbtnSave;
    private Button fbtnImage;
    private Button fbtnQRCode;
    private Button fbtnScan;
    private Button fbtnOpacity;
    private Button fbtnScale;
    private Button fbtnAngle;
    private Button fbtnPosition;

    private RelativeLayout frlEditGraphContaner;
    private RelativeLayout frlListViewContainer;
    private RelativeLayout frlNavigationContainer;

    /**
     * List of stored watermark files, backed by fWaterMarkAdapter over falFileNames.
     */
    private ListView flvWaterMarks;

    //Data Variables
    private ArrayList<String> falFileNames;
    private WaterMarkAdapter fWaterMarkAdapter;

    /**
     * Builds the screen, then defers the first Edit click and the watermark load by 200 ms.
     */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The camera may outlive this process; the capture's path comes back with the new instance.
        if (savedInstanceState != null)
            ffScanFile = (File) savedInstanceState.getSerializable("ffScanFile");

        //Setup initial variables
        setContentView(R.layout.graphic_watermark);

        //Check Device Configuration
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // Asks for portrait only when the device starts in landscape; the layout is built for
            // portrait.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // File name of the watermark to edit, with its extension; checkLoadImage strips the last
        // four characters to get the display name.
        fsEditFileName = getIntent().getStringExtra("sFileName");
        initialResources();
        final Handler handler = new Handler();
        // The delay gives the first layout pass time to run before loadImage copies fimgPhoto's
        // width and height into the frame; run synchronously here, those sizes would still be
        // zero.
        handler.postDelayed(new Runnable()
        {
            @Override public void run()
            {
                // performClick goes through FButtonClick to EditWork, which opens the edit panel
                // and hides the list.
                fbtnEdit.performClick();
                checkLoadImage();
            }
        }, 200);

    }

    /**
     * Keeps the camera capture's path across recreation so the RC_SCAN branch can still open and
     * delete the file.
     */
    @Override protected void onSaveInstanceState(Bundle AOutState)
    {
        super.onSaveInstanceState(AOutState);
        AOutState.putSerializable("ffScanFile", ffScanFile);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        int menuId = item.getItemId();

        switch (menuId)
        {
            // The toolbar's up arrow takes the same path as the back key, so it closes open panels
            // before it leaves the activity.
            case android.R.id.home:
                onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override public void onBackPressed()
    {
        // One back press closes every open panel together; the activity finishes only when none is
        // open.
        if(fbLvShown || fbTOptShown || fbTEdtShown)
        {
            if (fbLvShown)
                hideListView();
            if (fbTOptShown)
                animateHideEdit();
            if (fbTEdtShown)
                animateHideEditText();
        }
        else
            super.onBackPressed();
    }

    private void initialResources()
    {
        // Keeps the keyboard hidden on entry and resizes the window when it does appear, so the
        // bottom panels stay above it.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        //Setup Actionbar
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setSubtitle(R.string.edit_graphic_normaltitle);
        // Tints a copy of the up arrow drawable with the app colour before it is set as the home
        // indicator.
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
        upArrow.setColorFilter(getResources().getColor(R.color.upgrademessage_font_color), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        //Container
        frlPhotoContainer = (RelativeLayout) findViewById(R.id.pwm_PhotoContainer);
        frlPhotoContainer.setOnClickListener(frlPhotoContainerClick);

        //Drag & Drop Photo
        fflPhotoFrame = (FrameLayout) findViewById(R.id.pwm_flPhotoContainer);
        fflWMFrame = (FrameLayout) findViewById(R.id.pwm_WMFrame);
        // Turns on the drawing cache of the frame that holds the watermark view.
        fflWMFrame.setDrawingCacheEnabled(true);
        fflWMFrame.setDrawingCacheQuality(FrameLayout.DRAWING_CACHE_QUALITY_AUTO);

        //Get Photo
        // Without a current selection (the process was recreated) the photo stays empty; the
        // watermark view is still created, since touch, reset and image calls use it.
        FileData fData = SelectedImages.getCurrent();
        try
        {
            Bitmap b = (fData == null) ? null : CommonsLib.getRotatedImage(this, fData.getFsLocalFilePath());
            fimgPhoto = (ImageView) findViewById(R.id.pwm_imgPhoto);
            fimgPhoto.setImageBitmap(b);

            //Get WaterMark
            FrameLayout fl = (FrameLayout) findViewById(R.id.pwm_flPhotoContainer);
            // The watermark view takes the photo frame's layout params, made to wrap its content
            // at the top-left with no margins; every later image change starts from the same
            // params.
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fl.getLayoutParams());
            flp.setMargins(0, 0, 0, 0);
            flp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            flp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            flp.gravity = Gravity.TOP | Gravity.LEFT;

            // The watermark view is built in code and added to fflWMFrame; WMTouch then handles
            // its drags and pinches.
            fimgWM = new WMImageView(this);
            fimgWM.setAdjustViewBounds(true);
            fflWMFrame.addView(fimgWM, flp);
            fimgWM.setOnTouchListener(WMTouch);
        }
        catch (NullPointerException e)
        {
            // A null pointer while setting up the photo or the watermark view is only logged, so
            // the rest of the setup still runs.
            Log.e(TAG, e.getMessage());
        }

        //Navigation Container for drag and drop
        frlNavigationContainer = (RelativeLayout) findViewById(R.id.pwm_navigatorContainer);

        //Edit Container for Size/Angle/Orientation
        frlEditGraphContaner = (RelativeLayout) findViewById(R.id.pwm_EditGraphContainer);
        frlEditContainer = (RelativeLayout) findViewById(R.id.pwm_EditContainer);

        fbtnEdit = (Button) findViewById(R.id.pwm_btnEdit);
        fbtnEdit.setOnClickListener(FButtonClick);

        fbtnWaterMarks = (Button) findViewById(R.id.pwm_btnWaterMarks);
        fbtnWaterMarks.setOnClickListener(FButtonClick);
        // The watermarks list button starts disabled, so the list only opens through
        // WaterMarksWork once the button is enabled.
        fbtnWaterMarks.setEnabled(false);

        fbtnSave = (Button) findViewById(R.id.pwm_btnSave);
        fbtnSave.setOnClickListener(FButtonClick);

        fbtnImage = (Button) findViewById(R.id.pwm_btnImage);
        fbtnImage.setOnClickListener(FButtonClick);

        fbtnQRCode = (Button) findViewById(R.id.pwm_btnQRCode);
        fbtnQRCode.setOnClickListener(FButtonClick);

        fbtnScan = (Button) findViewById(R.id.pwm_btnScan);
        fbtnScan.setOnClickListener(FButtonClick);
        // The scan button is enabled only when some installed activity handles
        // ACTION_IMAGE_CAPTURE.
        fbtnScan.setEnabled(ActivityFinder.isActivityAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE));

        fbtnOpacity = (Button) findViewById(R.id.pwm_btnOpacity);
        fbtnOpacity.setOnClickListener(FButtonClick);

        fbtnScale = (Button) findViewById(R.id.pwm_btnScale);
        fbtnScale.setOnClickListener(FButtonClick);

        fbtnAngle = (Button) findViewById(R.id.pwm_btnAngle);
        fbtnAngle.setOnClickListener(FButtonClick);

        fbtnPosition = (Button) findViewById(R.id.pwm_btnPosition);
        fbtnPosition.setOnClickListener(FButtonClick);

        //Watermarks List Container
        falFileNames = getFileList();
        fWaterMarkAdapter = new WaterMarkAdapter(this, R.layout.photostore_item, falFileNames);

        frlListViewContainer = (RelativeLayout) findViewById(R.id.pwm_ListViewContainer);
        flvWaterMarks = (ListView) findViewById(R.id.pwm_lvWaterMarks);
        flvWaterMarks.setOnItemClickListener(FLvWaterMarkItemClick);
        flvWaterMarks.setAdapter(fWaterMarkAdapter);
    }

    /**
     * Sets a new watermark image from the gallery pick or the camera capture; both branches reset
     * the size, turn and edit state and enable the edit buttons.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case RC_PICK:
                if (resultCode == RESULT_OK)
                {
                    try
                    {
                        System.gc();
                        // The picked content Uri is turned into a file path through the MediaStore
                        // DATA column, because getRotatedImage takes a path.
                        Uri selectedImage = data.getData();
                        final String sFileName = getRealPathFromURI(selectedImage);

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The old margins, scale, opacity, angle and padding are cleared
                                // first, so none of them carries over to the new image.
                                resetDragNDropItems();
                                fimgWM.setImageDrawable(null);
                                Bitmap bmp = CommonsLib.getRotatedImage(WaterMarkEditGraphActivity.this, sFileName);
                                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
                                flp.setMargins(0, 0, 0, 0);
                                flp.gravity = Gravity.TOP | Gravity.LEFT;
                                flp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                flp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                fimgWM.setLayoutParams(flp);
                                fimgWM.setImageBitmap(bmp);
                                fimgWM.setAdjustViewBounds(true);
                                fimgWM.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                // Clears any rotation left on the matrix; the new image starts
                                // unturned.
                                fimgWM.fmRotate.reset();

                                // A watermark is now shown, so the editing buttons and Save are
                                // turned on.
                                fbtnOpacity.setEnabled(true);
                                fbtnScale.setEnabled(true);
                                fbtnAngle.setEnabled(true);
                                fbtnPosition.setEnabled(true);
                                fbtnSave.setEnabled(true);
                            }
                        });
                    }
                    catch (NullPointerException e)
                    {
                        e.getMessage();
                    }
                }
                break;
            case RC_SCAN:
                if (resultCode == RESULT_OK)
                {
                    try
                    {
                        // The camera wrote its output to ffScanFile, a field that onCreate
                        // restores when the activity was recreated while the camera ran.
                        Bitmap photo = CommonsLib.getRotatedImage(this, ffScanFile.getAbsolutePath());
                        // Copies every pixel into one array, row after row, with the stride equal
                        // to the bitmap width.
                        int[] allpixels = new int[photo.getHeight()*photo.getWidth()];
                        photo.getPixels(allpixels, 0, photo.getWidth(), 0, 0, photo.getWidth(), photo.getHeight());
                        for(int i= 0; i<photo.getHeight()*photo.getWidth(); i++)
                        {
                            // Shifts each pixel's value right by 16 bits, keeping the sign, and
                            // compares it with the fixed threshold shifted the same way; any pixel
                            // above it becomes 0, which in ARGB is fully transparent.
                            if(allpixels[i]>>16 >(0xff6a6a6a>>16))
                            {
                                allpixels[i] = 0;
                            }
                        }

                        // Writes the changed pixels back into the same bitmap; getRotatedImage
                        // must return a mutable bitmap, or setPixels throws and the toast below is
                        // shown.
                        photo.setPixels(allpixels, 0, photo.getWidth(), 0, 0, photo.getWidth(), photo.getHeight());

                        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
                        flp.setMargins(0, 0, 0, 0);
                        flp.gravity = Gravity.TOP | Gravity.LEFT;
                        flp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        flp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        fimgWM.setLayoutParams(flp);
                        fimgWM.setImageBitmap(photo);
                        fimgWM.setAdjustViewBounds(true);
                        fimgWM.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        fimgWM.fmRotate.reset();

                        fbtnOpacity.setEnabled(true);
                        fbtnScale.setEnabled(true);
                        fbtnAngle.setEnabled(true);
                        fbtnPosition.setEnabled(true);
                        fbtnSave.setEnabled(true);
                    }
                    catch (Exception e)
                    {
                        // Any failure to decode or process the capture only shows a short toast;
                        // the watermark stays as it was.
                        Toast.makeText(getApplicationContext(), R.string.TitleDescription, Toast.LENGTH_SHORT).show();
                    }
                    finally
                    {
                        // The capture is only a working file, so it is deleted whether processing
                        // worked or failed.
                        if(ffScanFile.exists()) ffScanFile.delete();
                    }
                }
                break;
        }
    }

    /**
     * Queries the single DATA column for the Uri, moves to its first row and returns that path;
     * managedQuery ties the cursor's lifetime to the activity.
     */
    public String getRealPathFromURI(Uri contentUri)
    {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    //-------------------------------------------------------------------------------------------------------------------
    //-------------------------------------------------------------------------------------------------------------------
    //---------------------------------------------Button Related Functions----------------------------------------------
    //-------------------------------------------------------------------------------------------------------------------
    //-------------------------------------------------------------------------------------------------------------------
    private Button.OnClickListener FButtonClick = new Button.OnClickListener()
    {
        // Dispatches on the identity of the clicked button, so each button needs its own branch
        // here as well as the listener set in initialResources.
        @Override
        public void onClick(View v)
        {
            Button caller = (Button) v;

            if (caller == fbtnEdit)
            {
                EditWork();
            }
            else if (caller == fbtnWaterMarks)
            {
                WaterMarksWork();
            }
            else if (caller == fbtnSave)
            {
                SaveWork();
            }
            else if (caller == fbtnImage)
            {
                // Closes the edit panel and clears the placement state before the picker opens, so
                // the picked image starts with default scale, opacity and angle.
                resetDragNDropItems();
                animateHideEdit();
                // From Android 6 on, storage read permission is checked at run time; when it is
                // missing this tap only issues the request, and the gallery opens on a later tap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    if(ActivityCompat.checkSelfPermission(WaterMarkEditGraphActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    {
                        Log.i("WatermarkGrapghActivity", getString(R.string.NotPermission));
                        permissionReadExternalStorage();
                    }
                    else if(ActivityCompat.checkSelfPermission(WaterMarkEditGraphActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    {
                        openGallery();
                    }
                }
                else
                {
                    openGallery();
                }
            }
            else if (caller == fbtnQRCode)
            {
                // Clears the state, swaps the edit panel for the text panel, then inflates the
                // edit_text layout into a now empty container for the QR engine.
                resetDragNDropItems();
                animateHideEdit();
                animateShowEditText();
                frlEditGraphContaner.removeAllViews();
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(R.layout.edit_text, frlEditGraphContaner);

                GraphQREngine qte = new GraphQREngine();
                // The engine builds its controls inside frlEditGraphContaner and reports the
                // finished QR bitmap through onQRDone.
                qte.GraphQREngineWork(WaterMarkEditGraphActivity.this, frlEditGraphContaner);
                qte.setText(fsCurQRText);
                qte.setOnQRDoneListener(new GraphQREngine.onQRDoneListener()
                {
                    @Override
                    public void onQRDone(final Bitmap QRImage)
                    {
                        // Hides the panel and clears the state once in the callback, then again on
                        // the UI thread, where the image is set.
                        animateHideEditText();
                        resetDragNDropItems();
                        final Bitmap bmpQRImage = QRImage;
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                animateHideEditText();
                                resetDragNDropItems();
                                // Wraps the QR bitmap in a drawable, so opacity changes later go
                                // through getDrawable().setAlpha like the other sources.
                                Drawable d = new BitmapDrawable(bmpQRImage);

                                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
                                flp.setMargins(0, 0, 0, 0);
                                flp.gravity = Gravity.TOP | Gravity.LEFT;
                                flp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                                flp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                                fimgWM.setLayoutParams(flp);
                                fimgWM.setImageDrawable(d);
                                fimgWM.setAdjustViewBounds(true);
                                fimgWM.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                fimgWM.fmRotate.reset();

                                fbtnOpacity.setEnabled(true);
                                fbtnScale.setEnabled(true);
                                fbtnAngle.setEnabled(true);
                                fbtnPosition.setEnabled(true);
                                fbtnSave.setEnabled(true);
                            }
                        });
                    }
                });
            }
            else if (caller == fbtnScan)
            {
                // The same permission flow as the gallery, for the camera: a missing permission is
                // requested and the capture starts on a later tap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    if(ActivityCompat.checkSelfPermission(WaterMarkEditGraphActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                    {
                        Log.i("WatermarkGrapghActivity", getString(R.string.NotPermission));
                        PermissionCamera();
                    }
                    else if(ActivityCompat.checkSelfPermission(WaterMarkEditGraphActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                    {
                        scanImage();
                    }
                }
                else
                {
                    scanImage();
                }
            }
            else if (caller == fbtnScale)
            {
                // The scale panel opens at the current scale, so its slider starts where the pinch
                // or a loaded row left it.
                callScaleEngine(fiCurScale);
            }
            else if (caller == fbtnOpacity)
            {
                // The note is shown only the first time the opacity panel opens in this activity
                // instance.
                if(!fbNoteShown)
                {
                    Toast.makeText(WaterMarkEditGraphActivity.this, getString(R.string.Note), Toast.LENGTH_LONG).show();
                    fbNoteShown = true;
                }
                animateHideEdit();
                animateShowEditText();
                frlEditGraphContaner.removeAllViews();
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(R.layout.edit_text, frlEditGraphContaner);

                // The opacity engine starts from the current alpha and writes every change
                // straight to the drawable, so the preview needs no separate apply step.
                OpacityEngine goe = new OpacityEngine();
                goe.OpacityEngineWork(WaterMarkEditGraphActivity.this, frlEditGraphContaner);
                goe.setOpacity(fiCurOpacity);
                goe.setOnOpacityDoneListener(new OpacityEngine.onOpacityDoneListener()
                {
                    @Override
                    public void onOpacityDone()
                    {
                        animateHideEditText();
                    }
                });
                goe.setOnOpacityChangeListener(new OpacityEngine.onOpacityChangeListener()
                {
                    @Override
                    public void onOpacityChange(int ANewOpacity)
                    {
                        // Setting the alpha on the drawable rather than on the view means
                        // savePhoto, which draws the view, stores the faded image.
                        fimgWM.getDrawable().setAlpha(ANewOpacity);
                        fiCurOpacity = ANewOpacity;

                        fimgWM.invalidate();
                    }
                });
            }
            else if (caller == fbtnAngle)
            {
                callAngleEngine(fiCurAngle);
            }
            else if (caller == fbtnPosition)
            {
                // The position panel offers a three by three grid of placements instead of free
                // dragging.
                animateHideEdit();
                animateShowEditText();

                frlEditGraphContaner.removeAllViews();
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(R.layout.edit_text, frlEditGraphContaner);

                PositionEngine poe = new PositionEngine();
                poe.PositionEngineWork(WaterMarkEditGraphActivity.this, frlEditGraphContaner);
                // The engine is given the fiCurCoord object itself; the switches below read that
                // object, not the newCoord argument.
                poe.setCoord(fiCurCoord);
                poe.setOnPositionChangeListener(new PositionEngine.onPositionChangeListener()
                {
                    @Override
                    public void onPositionChange(Point newCoord)
                    {
                        int textWidth, textHeight;
                        int rotateWidth, rotateHeight, paddingLR, paddingTB, finalWidth, finalHeight;
                        double minX, minY, maxX, maxY;
                        double rotateAngleRad;

                        try
                        {
                            // The watermark's image size, turned by fiCurAngle - 180 degrees; e.g.
                            // fiCurAngle 270 gives 90 degrees, π/2 radians.
                            textWidth = fimgWM.getActualImageWidth();
                            textHeight = fimgWM.getActualImageHeight();

                            // The rotation square takes the longer side; for an image of 300 by
                            // 400 it is 400.
                            int dimension = textWidth > textHeight ? textWidth : textHeight;
                            rotateWidth = dimension;
                            rotateHeight = dimension;
                            rotateAngleRad = (fiCurAngle - 180) * (Math.PI / 180.0);
                        }
                        catch(Exception e)
                        {
                            return;
                        }

                        double x1, y1, x2, y2, x3, y3;
                        double sin, cos;
                        try
                        {
                            sin = Math.sin(rotateAngleRad);
                            cos = Math.cos(rotateAngleRad);
                        }

                        catch(Exception e)
                        {
                            return;
                        }

                        // The points x1,y1, x2,y2 (the corner (0,h) turned) and x3,y3 (the corner
                        // (w,h) turned) span, with the origin, the turned box; at angle 0 they are
                        // (w,0), (0,h) and (w,h), which gives back w by h.
                        x1 = textWidth * cos;
                        y1 = textHeight * sin;
                        x2 = (-1.0) * textHeight * sin;
                        y2 = textHeight * cos;
                        x3 = textWidth * cos - textHeight * sin;
                        y3 = textWidth * sin + textHeight * cos;

                        try
                        {
                            minX = Math.min(Math.min(0, x1), Math.min(x2, x3));
                            maxX = Math.max(Math.max(0, x1), Math.max(x2, x3));
                            minY = Math.min(Math.min(0, y1), Math.min(y2, y3));
                            maxY = Math.max(Math.max(0, y1), Math.max(y2, y3));

                            int rotatedTextWidth, rotatedTextHeight, rotatedImageWidth, rotatedImageHeight;
                            rotatedTextWidth = (int) (maxX - minX);
                            rotatedTextHeight = (int) (maxY - minY);
                            // The diagonal, rounded up, is the side of the square the image needs
                            // to turn freely; for 300 by 400 it is 500.
                            rotatedImageWidth = (int) Math.ceil(Math.sqrt(Math.pow(textWidth, 2) + Math.pow(textHeight, 2)));
                            rotatedImageHeight = rotatedImageWidth;

                            // The padding is the diagonal less the square side, added on each
                            // side: 500 - 400 = 100, so finalWidth = 400 + 200 = 600.
                            paddingLR = rotatedImageWidth - rotateWidth;
                            paddingTB = rotatedImageHeight - rotateHeight;

                            finalWidth = rotateWidth + paddingLR * 2;
                            finalHeight = rotateHeight + paddingTB * 2;

                            // Calculate new coordinate with rotate and scale create padding

                            int iRightMargin = 0;
                            int iBottomMargin = 0;
                            // Left sets the margin so the padding and any box shrinkage sit past
                            // the left edge: at angle 0 with 300 by 400 that is 0 - 100 - 0 =
                            // -100, which puts the image flush left.
                            switch (fiCurCoord.x)
                            {
                                case 0: //Left
                                    fiCurObjX = 0 - paddingLR - (textWidth - rotatedTextWidth) / 2;
                                    break;
                                case 1: //Center
                                    // Centre puts the middle of the final square at the middle of
                                    // the photo; a 1000 px wide photo and a 600 px square give 500
                                    // - 300 = 200.
                                    fiCurObjX = fimgPhoto.getWidth() / 2 - finalWidth / 2;
                                    break;
                                case 2: //Right
                                    fiCurObjX = fimgPhoto.getWidth() - finalWidth + paddingLR + (textWidth - rotatedTextWidth) / 2;
                                    break;
                            }

                            switch (fiCurCoord.y)
                            {
                                case 0: //Top
                                    // Top shifts up by half the vertical space the turned box does
                                    // not fill, so the visible image touches the top edge.
                                    fiCurObjY = 0 - (finalHeight - rotatedTextHeight) / 2;
                                    break;
                                case 1: //Center
                                    fiCurObjY = fimgPhoto.getHeight() / 2 - finalHeight / 2;
                                    break;
                                case 2: //Bottom
                                    fiCurObjY = fimgPhoto.getHeight() - finalHeight + (finalHeight - rotatedTextHeight) / 2;
                                    break;
                            }

                            // When the square overruns the frame, the right or bottom margin
                            // becomes the negative overrun; otherwise it stays 0.
                            if ((fiCurObjX + finalWidth) > fflPhotoFrame.getWidth())
                                iRightMargin = fflPhotoFrame.getWidth() - (fiCurObjX + finalWidth);    // adjust margin right

                            if ((fiCurObjY + finalHeight) > fflPhotoFrame.getHeight())
                                iBottomMargin = fflPhotoFrame.getHeight() - (fiCurObjY + finalHeight);                // adjust margin bottom

                            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
                            flp.gravity = Gravity.TOP | Gravity.LEFT;
                            flp.width = finalWidth;
                            flp.height = finalHeight;
                            flp.setMargins(fiCurObjX, fiCurObjY, iRightMargin, iBottomMargin);
                            fimgWM.setLayoutParams(flp);
                            fimgWM.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            // The padding puts the image in the middle of the square, and
                            // FIT_CENTER draws it inside, leaving room for the turn.
                            fimgWM.setPadding(paddingLR, paddingTB, paddingLR, paddingTB);
                            int pivotX = finalWidth / 2;
                            int pivotY = finalHeight / 2;
                            // The view is not yet laid out at its new size, so the pivot is taken
                            // from finalWidth and finalHeight.
                            fimgWM.fmRotate.setRotate(fiCurAngle-180, pivotX, pivotY);
                            fimgWM.invalidate();
                        }
                        catch(Exception e)
                        {}
                    }
                });
                poe.setOnPositionDoneListener(new PositionEngine.onPositionDoneListener()
                {
                    @Override
                    public void onPositionDone()
                    {
                        animateHideEditText();
                    }
                });
            }
        }
    };

    /**
     * Toggles the edit panel, and opening it also closes the watermark list.
     */
    private void EditWork()
    {
        if (!fbTOptShown)
        {
            animateShowEdit();
            hideListView();
        }
        else
        {
            animateHideEdit();
        }
    }

    /**
     * Only opens the list and closes the edit panel; the list closes through the back key, a tap
     * on the photo container, or a touch on the watermark.
     */
    private void WaterMarksWork()
    {
        if (!fbLvShown)
        {
            showListView();
            animateHideEdit();
        }
    }

    /**
     * Shows a save-as dialog built from the saveas layout; Save writes the watermark and finishes
     * with a result, Cancel only closes it, and the third button finishes without setting a
     * result.
     */
    private void SaveWork()
    {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.saveas, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(getString(R.string.savewas_11text));
        builder.setView(layout);

        final AlertDialog alertDialaog = builder.create();
        // The dialog can be dismissed only through its own buttons or the back key.
        alertDialaog.setCanceledOnTouchOutside(false);

        final EditText edtFilename = (EditText) layout.findViewById(R.id.sa_edtFileName);
        // Prefills the name of the watermark being edited, so a plain Save overwrites that file.
        edtFilename.setText(fsCurWMFile);

        final Button btnCancel = (Button) layout.findViewById(R.id.as_btnCancel);
        final Button btnCancelExit = (Button) layout.findViewById(R.id.as_btnCancelExit);
        alertDialaog.setOnShowListener(new DialogInterface.OnShowListener()
        {

            @Override
            public void onShow(DialogInterface dialog)
            {

                // The Save button lives in the custom layout and is looked up through the dialog
                // once it is shown; its click replaces any default handling.
                Button b = (Button) alertDialaog.findViewById(R.id.as_btnSave);
                b.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View view)
                    {

                        // A blank or whitespace-only name does nothing and leaves the dialog open;
                        // otherwise the name is used untrimmed.
                        if (!edtFilename.getText().toString().trim().equals(""))
                        {
                            String sFileName = edtFilename.getText().toString();
                            Intent intent = new Intent();
                            // The result goes back on both outcomes with success set to 1 or 0 and
                            // the chosen name, then the activity finishes.
                            if (savePhoto(sFileName, 100))
                            {
                                intent.putExtra("success", 1);
                            }
                            else
                            {
                                intent.putExtra("success", 0);
                            }
                            alertDialaog.dismiss();
                            intent.putExtra("filename", sFileName);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                });
            }
        });

        // One listener serves both cancel buttons and tells them apart by identity.
        View.OnClickListener clicker = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Button caller = (Button) v;

                if (caller == btnCancel)
                {
                    alertDialaog.dismiss();
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
                else if (caller == btnCancelExit)
                {
                    alertDialaog.dismiss();
                    finish();
                }
            }
        };

        // Every kind of dismissal hides the keyboard, including after a save.
        alertDialaog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {

            @Override
            public void onDismiss(DialogInterface dialog)
            {

                Log.d("Text", "Dismiss");
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });

        // attach the listeners to the buttons
        btnCancel.setOnClickListener(clicker);
        btnCancelExit.setOnClickListener(clicker);

        alertDialaog.show();

    }

    /**
     * Returns the placement state to its defaults: scale 50, opacity 255 and angle 180 (no turn).
     * The base size goes back to 0, so the next resize measures the view again. fiCurCoord, the
     * pinch angle fields and the rotation matrix are left as they were.
     */
    private void resetDragNDropItems()
    {
        fbCanDrag = false;
        fiCurObjX = 0;
        fiCurObjY = 0;
        fiCurPointX = 0;
        fiCurPointY = 0;
        fiObjWidth = 0;
        fiPhotoWidth = 0;
        fiObjHeight = 0;
        fiPhotoHeight = 0;
        fiCurScale = 50;
        fiCurOpacity = 255;
        fiCurAngle = 180;

        fiActualHeight = 0;
        fiActualWidth = 0;

        fbFirstRotateZoom = true;

        // Padding that earlier resizes added around the image is removed, so the new image fills
        // its view.
        fimgWM.setPadding(0,0,0,0);
    }

    /**
     * Draws the watermark view, with its padding, alpha and rotation, into an ARGB bitmap of the
     * view's size and writes it as a PNG. The placement row is then upserted. It returns true once
     * the file is written even if the database step fails, and false if the drawing or writing
     * fails.
     */
    private boolean savePhoto(String aFileName, int aQuality)
    {
        try
        {
            // A view that has not been laid out has width or height 0, so createBitmap throws and
            // the method returns false.
            Bitmap bmp = Bitmap.createBitmap(fimgWM.getWidth(), fimgWM.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            fimgWM.draw(c);
            String sFileName = CommonsLib.getWMStorage(WaterMarkEditGraphActivity.this) + "/" + aFileName + ".png";
            // The file is named after the user's text plus ".png" in the watermark storage folder;
            // an existing file of that name is overwritten.
            FileOutputStream out = new FileOutputStream(sFileName);
            bmp.compress(Bitmap.CompressFormat.PNG, aQuality, out);
            out.close();
            // Asks the media scanner to index the new file.
            this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + sFileName)));

            //Save to Database
            SQLiteDatabase sdb = null;
            try
            {
                ContentValues insertValues;
                //get database (create if it doesn't already exist)
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = new Date();
                sdb = openOrCreateDatabase("iwatermark", Context.MODE_PRIVATE, null);
                insertValues = new ContentValues();
                insertValues.put("filename", aFileName + ".png");
                insertValues.put("position_x",fiCurObjX);
                insertValues.put("position_y",fiCurObjY);
                insertValues.put("reference_width",fimgPhoto.getWidth());
                insertValues.put("reference_height",fimgPhoto.getHeight());
                insertValues.put("wm_width",fimgWM.getWidth());
                insertValues.put("wm_height",fimgWM.getHeight());
                insertValues.put("coordx",fiCurCoord.x);
                insertValues.put("coordy",fiCurCoord.y);
                // Type 0 marks a graphic watermark; getGraphFile reads only rows of type 0 or
                // without a type.
                insertValues.put("wtype","0");
                insertValues.put("opacity_",fiCurOpacity+"");
                insertValues.put("scale_",fiCurScale+"");
                insertValues.put("angle_",fiCurAngle+"");
                insertValues.put("date_modified_",dateFormat.format(date));

                String[] selArgs = {aFileName + ".png"};
                // Upsert in two steps: the insert is skipped when it conflicts, then the update
                // writes the values to the rows with this file name; after a new insert it
                // rewrites the same values.
                sdb.insertWithOnConflict("watermarks", null, insertValues, SQLiteDatabase.CONFLICT_IGNORE);
                insertValues.remove("filename");
                sdb.update("watermarks", insertValues, "filename=?", selArgs);
            }
            catch (Exception e)
            {}
            finally
            {
                if (sdb != null)
                    sdb.close();
            }
            // END SAVE TO DATABASE

            return true;
        }
        catch (Exception e)
        {
            // Errors in creating, drawing or writing the bitmap give false; database errors were
            // already swallowed above.
            return false;
        }
    }

    /**
     * Lists the names (not the paths) of the files in the watermark storage, newest first; a null
     * result from the finder gives an empty list.
     */
    private ArrayList<String> getFileList()
    {
        ArrayList<String> FileList = new ArrayList<>();
        FileFinder FFinder = new FileFinder(WaterMarkEditGraphActivity.this);
        String sPathSD = CommonsLib.getWMStorage(this);
        File[] sFileNamesSD = FFinder.getFiles(sPathSD, null);
        if (sFileNamesSD != null)
        {
            Arrays.sort(sFileNamesSD, new Comparator<File>()
            {
                public int compare(File fileLHS, File fileRHS)
                {
                    // Comparing right to left on lastModified puts newer files first.
                    return Long.valueOf(fileRHS.lastModified()).compareTo(fileLHS.lastModified());
                }
            });
            if (sFileNamesSD.length > 0)
            {
                for (int m = 0; m < sFileNamesSD.length; m++)
                {
                    FileList.add(sFileNamesSD[m].getName());
                }
            }
        }

        return FileList;
    }

    //List View Events
    private ListView.OnItemClickListener FLvWaterMarkItemClick = new ListView.OnItemClickListener()
    {
        // Selects a row: the state is reset, the row's index and its name without the last four
        // characters are stored, the highlight is redrawn and the edit buttons are turned on.
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            resetDragNDropItems();

            // For an ArrayAdapter the item id equals the position, so this index matches the
            // position getView compares with.
            fiCurWMIndex = (int) id;
            String sFileName = falFileNames.get(position);
            fsCurWMFile = sFileName.substring(0, sFileName.length() - 4);

            fWaterMarkAdapter.notifyDataSetChanged();

            fbtnOpacity.setEnabled(true);
            fbtnScale.setEnabled(true);
            fbtnAngle.setEnabled(true);
            fbtnPosition.setEnabled(true);
            fbtnSave.setEnabled(true);
        }
    };

    /**
     * Rows show each stored watermark name with a delete and an edit icon; the delete icon removes
     * the file after a confirmation.
     */
    private class WaterMarkAdapter extends ArrayAdapter<String>
    {
        /**
         * The same list object as the activity's falFileNames, so the delete handler's removal
         * also shrinks the activity's list.
         */
        public ArrayList<String> falFileNames;

        public WaterMarkAdapter(Context context, int textViewResourceId, ArrayList<String> items)
        {
            super(context, textViewResourceId, items);
            this.falFileNames = items;
        }

        public View getView(final int position, View convertView, ViewGroup parent)
        {

            View v = convertView;
            boolean bReInflate = false;
            // A recycled row whose background is a ColorDrawable, as setBackgroundColor gives the
            // highlighted one, is inflated anew so the highlight does not carry over to another
            // position.
            if (v == null)
            {
                bReInflate = true;
            }
            else if(v.getBackground() instanceof ColorDrawable)
            {
                bReInflate = true;
            }
            if(bReInflate)
            {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.photostore_item, null);
            }

            String sFileName = falFileNames.get(position);
            if (sFileName != null)
            {
                ImageView imgDelete = (ImageView) v.findViewById(R.id.photo_item_img_delete);
                imgDelete.setTag(sFileName);
                imgDelete.setImageResource(R.drawable.minus);
                ImageView imgEdit = (ImageView) v.findViewById(R.id.photo_item_img_edit);
                imgEdit.setTag(sFileName);
                imgEdit.setImageResource(R.drawable.edit);
                imgEdit.setPadding(0,0,200,0);

                // The position is captured at bind time; the delete handler removes this index
                // once the user confirms.
                final int fPos = position;
                imgDelete.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        final int fIPos = fPos;
                        final String sFileName = falFileNames.get(fPos);

                        // With four arguments this calls the two-button AlertMe: the positive
                        // button deletes, and the null negative listener only closes the dialog.
                        AlertMe(getString(R.string.deletewatermarkboxtitle), String.format(getString(R.string.deletewatermarkboxmessage), sFileName),
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i)
                                    {
                                        // The file is deleted only if it still exists; otherwise
                                        // the list is left as it is.
                                        File f = new File(CommonsLib.getWMStorage(WaterMarkEditGraphActivity.this) + "/" + sFileName);
                                        if (f.exists())
                                        {
                                            f.delete();
                                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + f.getAbsolutePath())));
                                            fWaterMarkAdapter.falFileNames.remove(fIPos);

                                            // When the deleted row is the selected one, the shown
                                            // image is cleared, the editing buttons are disabled
                                            // and the selection becomes -1; Save stays as it was.
                                            if (fiCurWMIndex == fIPos)
                                            {
                                                fimgWM.setImageDrawable(null);
                                                fbtnOpacity.setEnabled(false);
                                                fbtnScale.setEnabled(false);
                                                fbtnAngle.setEnabled(false);
                                                fbtnPosition.setEnabled(false);
                                                fiCurWMIndex = -1;
                                            }
                                            fWaterMarkAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }, null);
                        // Refreshes the rows when the dialog opens, before the user answers.
                        fWaterMarkAdapter.notifyDataSetChanged();
                    }
                });

                TextView tvTitle = (TextView) v.findViewById(R.id.photo_item_title);
                // Cuts the last four characters, the ".png" that savePhoto appends.
                tvTitle.setText(sFileName.substring(0, sFileName.length() - 4)); // remove ext

            }
            // highlight the selected watermark
            if(position == fiCurWMIndex)
            {
                // Only the selected row gets a colour; the others keep the background of a freshly
                // inflated layout.
                v.setBackgroundColor(0xff657383);
            }

            return v;
        }
    }

    /**
     * The list helpers set the flag first, then start the slide animation.
     */
    private void hideListView()
    {
        fbLvShown = false;
        animateHideWM(frlListViewContainer);
    }

    private void showListView()
    {
        fbLvShown = true;
        animateShowWM(frlListViewContainer);
    }

    /**
     * Single-button alert; the given listener is put on the negative button under the "ok" label.
     */
    public void AlertMe(String ATitle, String Alert, DialogInterface.OnClickListener Listener)
    {
        android.app.AlertDialog.Builder ab2 = new android.app.AlertDialog.Builder(this);
        ab2.setTitle(ATitle);
        ab2.setMessage(Alert);
        ab2.setNegativeButton(getString(R.string.picktextpanelok), Listener);
        ab2.show();
    }

    /**
     * Confirm-or-cancel alert with the delete box labels; either listener may be null, and the
     * dialog closes on either button.
     */
    public void AlertMe(String ATitle, String Alert, DialogInterface.OnClickListener ListenerPos, DialogInterface.OnClickListener ListenerNeg)
    {
        android.app.AlertDialog.Builder ab2 = new android.app.AlertDialog.Builder(this);
        ab2.setTitle(ATitle);
        ab2.setMessage(Alert);
        ab2.setPositiveButton(getString(R.string.deletewatermarkboxok), ListenerPos);
        ab2.setNegativeButton(getString(R.string.deletewatermarkboxcancel), ListenerNeg);
        ab2.show();
    }

    //*****************************************************************//
    //*             Drag & Drop Event & Variables                     *//
    //*****************************************************************//
    private RelativeLayout.OnClickListener frlPhotoContainerClick = new RelativeLayout.OnClickListener()
    {
        // A tap on the area around the photo closes the watermark list.
        @Override
        public void onClick(View v)
        {
            if (fbLvShown)
                hideListView();
        }
    };

    /**
     * Handles one finger to drag the watermark and two fingers to scale and rotate it at once; the
     * first finger's down starts a drag, and a second finger turns the gesture into a pinch.
     */
    private View.OnTouchListener WMTouch = new View.OnTouchListener()
    {
        // Pixel movement since the previous move event, kept between calls.
        int iDiffX = 0;
        int iDiffY = 0;

        public boolean onTouch(View view, MotionEvent event)
        {
            int Action = event.getAction();

            // Masking drops the pointer index bits, so the second finger's events are matched too.
            switch (Action & MotionEvent.ACTION_MASK)
            {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting any finger ends both drag and pinch, shows the navigator again and
                    // hands touch control back to the engines.
                    animateNavigator(false);
                    fbCanDrag = false;
                    // The pinch scale is committed only when a finger of a pinch lifts; during the
                    // move, fiTempScale holds the preview and fiCurScale stays the base the
                    // gesture is measured from. A plain drag keeps the current scale.
                    if (fbCanZoom)
                        fiCurScale = fiTempScale;
                    fbCanZoom = false;
                    setTouchOwned(false);

                    fbFirstRotateZoom = true;
                    // Folds this gesture's turn into the stored angle, so the next pinch continues
                    // from where this one stopped.
                    fdPrevAngle = fdPrevAngle + fdPrimeAngle;
                    fdPrimeAngle = 0;
                    break;
                // A first finger closes the list and the edit panel, starts a drag and records the
                // start point and the photo and watermark sizes.
                case MotionEvent.ACTION_DOWN:
                    if (fbLvShown)
                        hideListView();
                    if (fbTOptShown)
                        animateHideEdit();
                    fbCanDrag = true;
                    fiCurPointX = (int) event.getRawX();
                    fiCurPointY = (int) event.getRawY();
                    fiPhotoWidth = fimgPhoto.getWidth();
                    fiObjWidth = fimgWM.getWidth();
                    fiPhotoHeight = fimgPhoto.getHeight();
                    fiObjHeight = fimgWM.getHeight();
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (fbLvShown)
                        hideListView();

                    // A second finger starts a pinch only when the two fingers are more than 10 px
                    // apart, so the later ratio never divides by a tiny distance.
                    ffOldDistance = spacing(event);

                    if (ffOldDistance > 10f)
                    {
                        fiCurPointX = (int) event.getRawX();
                        fiCurPointY = (int) event.getRawY();

                        // Unlike a drag, a pinch measures the frame instead of the photo view.
                        fiPhotoWidth = fflPhotoFrame.getWidth();
                        fiObjWidth = fimgWM.getWidth();
                        fiPhotoHeight = fflPhotoFrame.getHeight();
                        fiObjHeight = fimgWM.getHeight();

                        // The pinch replaces the drag, and the engines are told the gesture owns
                        // the touch.
                        fbCanZoom = true;
                        fbCanDrag = false;
                        setTouchOwned(true);

                        // The base size is measured when either size is unset.
                        if (fiActualHeight <= 0 || fiActualWidth <= 0)
                        {
                            fiActualHeight = fimgWM.getHeight() * 2;
                            fiActualWidth = fimgWM.getWidth() * 2;
                        }

                        //get first two points & calculate slope
                        ffCurSlope = (event.getY(1) - event.getY(0)) / (event.getX(1) - event.getX(0));

                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    // Drag: the margins move by the finger's movement, and the right and bottom
                    // margins are set so the view keeps its size inside the photo.
                    if (fbCanDrag)
                    {
                        animateNavigator(true);
                        iDiffX = (int) event.getRawX() - fiCurPointX;
                        iDiffY = (int) event.getRawY() - fiCurPointY;
                        fiCurPointX = (int) event.getRawX();
                        fiCurPointY = (int) event.getRawY();
                        fiCurObjX = fiCurObjX + iDiffX;
                        fiCurObjY = fiCurObjY + iDiffY;

                        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
                        flp.width = fiObjWidth;
                        flp.height = fiObjHeight;
                        flp.setMargins(fiCurObjX, fiCurObjY, fiPhotoWidth - (fiCurObjX + fiObjWidth), fiPhotoHeight
                                - (fiCurObjY + fiObjHeight));
                        flp.gravity = Gravity.TOP | Gravity.LEFT;
                        fimgWM.setLayoutParams(flp);
                        fimgWM.invalidate();

                        // Returning true keeps the following move and up events coming to this
                        // view.
                        return true;
                    }
                    if (fbCanZoom)
                    {
                        ffNewDistance = spacing(event);

                        if (ffNewDistance > 10f)
                        {

                            // The spacing ratio maps to a percentage around 50: from 200 px to 300
                            // px gives 75, so addScale is 25 and scale 50 becomes 75.
                            float zoomPercent = (ffNewDistance / ffOldDistance) * 50;
                            int addScale = (int) zoomPercent - 50;

                            // The preview scale is capped at 100; values of 5 or less are not
                            // applied to the view.
                            if (fiCurScale + addScale > 100)
                                fiTempScale = 100; // set max % to 100%
                            else
                                fiTempScale = fiCurScale + addScale;

                            if (fiTempScale > 5 && fiTempScale <= 100)
                            {

                                if (fGraphScaleEngine != null)
                                    fGraphScaleEngine.setScale(fiTempScale);

                                // With a base of 400 by 600 and scale 75 the image is 300 by 450;
                                // the diagonal rounds up to 541, the square side is 450, each side
                                // gets (541 - 450) / 2 = 45 and the final side is 540.
                                int iHeight = (int)(0.01 * fiTempScale * fiActualHeight);
                                int iWidth = (int)(0.01 * fiTempScale * fiActualWidth);
                                int rotateWidth, paddingLR, paddingTB, finalWidth, finalHeight;

                                // Calculate padding

                                rotateWidth = (int) Math.ceil(Math.sqrt(Math.pow(iWidth, 2) + Math.pow(iHeight, 2)));

                                iWidth = iWidth > iHeight ? iWidth : iHeight;
                                iHeight = iWidth;
                                paddingLR = (rotateWidth - iWidth) / 2;
                                paddingTB = paddingLR;

                                finalWidth = iWidth + paddingLR * 2;
                                finalHeight = iHeight + paddingTB * 2;

                                // Calculate new coordinate with rotate and scale create padding

                                if (finalWidth > 20) // skip when too small
                                {
                                    // The first resize of a gesture shifts the margins by half the
                                    // growth, so the larger square stays centred on the old view.
                                    if (fbFirstRotateZoom)
                                    {
                                        fbFirstRotateZoom = false;

                                        fiCurObjX = fiCurObjX - (finalWidth - fiObjWidth) / 2; // shift coordinate X by padding
                                        fiCurObjY = fiCurObjY - (finalHeight - fiObjHeight) / 2; // shift coordinate Y by padding
                                    }

                                    int iRightMargin = 0;
                                    int iBottomMargin = 0;

                                    if ((fiCurObjX + finalWidth) > fflPhotoFrame.getWidth())
                                        iRightMargin = fflPhotoFrame.getWidth() - (fiCurObjX + finalWidth);    // adjust margin right

                                    if ((fiCurObjY + finalHeight) > fflPhotoFrame.getHeight())
                                        iBottomMargin = fflPhotoFrame.getHeight() - (fiCurObjY + finalHeight);                // adjust margin bottom

                                    // The new size becomes the basis for the pivot below and for
                                    // the next gesture's recentring.
                                    fiObjWidth = finalWidth;
                                    fiObjHeight = finalHeight;

                                    FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
                                    flp.width = fiObjWidth;
                                    flp.height = fiObjHeight;
                                    flp.setMargins(fiCurObjX, fiCurObjY, iRightMargin, iBottomMargin);
                                    flp.gravity = Gravity.TOP | Gravity.LEFT;
                                    fimgWM.setLayoutParams(flp);

                                    fimgWM.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    fimgWM.setPadding(paddingLR, paddingTB, paddingLR, paddingTB);
                                }
                            }

                            float iNewSlope = (event.getY(1) - event.getY(0)) / (event.getX(1) - event.getX(0));

                            // This is the tangent of the angle between the start and current
                            // finger lines, (m2 - m1) / (1 + m1 m2); from slope 0 to slope 1 it
                            // gives 1, atan gives π/4 and the factor 360/π makes that 90.
                            double tana = (iNewSlope - ffCurSlope) / (1 + (iNewSlope * ffCurSlope));
                            double arctana = Math.atan(tana);
                            fdPrimeAngle = arctana * (360 / Math.PI);
                            // A negative result is wrapped by 360, so each gesture's part runs
                            // from 0 up to 360.
                            if (fdPrimeAngle < 0) fdPrimeAngle += 360.0;
                            // The total is cut to an int, reduced modulo 360, and values above 180
                            // are made negative: 270 becomes -90.
                            int iNewAngle = (int) (fdPrevAngle + fdPrimeAngle) % 360;
                            if (iNewAngle > 180) iNewAngle -= 360;

                            // Rotate
                            int pivotX = fiObjWidth / 2;
                            int pivotY = fiObjHeight / 2;
                            fimgWM.fmRotate.setRotate(iNewAngle, pivotX, pivotY);
                            fimgWM.invalidate();

                            // Stored with the 180 offset, and pushed to an open angle panel so its
                            // slider follows the pinch.
                            fiCurAngle = iNewAngle + 180;
                            if (fAngleEngine != null) fAngleEngine.setAngle(fiCurAngle);

                            return true;
                        }
                    }

                    // Moves that are neither drag nor a valid pinch are still consumed.
                    return true;
            }

            return true;
        }

    };

    /**
     * Distance between the first two pointers; it needs a second pointer, and the callers use it
     * only while a second finger is down.
     */
    private float spacing(MotionEvent event)
    {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Returns whether storage read access is granted, and asks for it with request code 5 when it
     * is not.
     */
    private boolean permissionReadExternalStorage()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            {
                Log.v(TAG, getString(R.string.Permission));
                return true;
            }
            else
            {
                Log.v(TAG, getString(R.string.NotPermission));
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 5);
                return false;
            }
        }
        else
        {
            return true;
        }
    }

    /**
     * Opens the system picker on external images; the answer comes back to onActivityResult under
     * RC_PICK.
     */
    private void openGallery()
    {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, RC_PICK);
    }

    /**
     * Starts the camera with its output set to a new file in the app's storage, named from the
     * current date and time; the file is kept in ffScanFile for the RC_SCAN branch.
     */
    private void scanImage()
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String sFile = "IMG_" + sdf.format(date) + ".jpg";

        ffScanFile = new File(CommonsLib.getSPStorage(), sFile);
        Uri outputFileUri = Uri.fromFile(ffScanFile);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        // start the image capture Intent
        startActivityForResult(intent, RC_SCAN);
    }

    /**
     * Returns whether camera access is granted, and asks for it with request code 6 when it is
     * not.
     */
    private boolean PermissionCamera()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            {
                Log.v(TAG, getString(R.string.Permission));
                return true;
            }
            else
            {
                Log.v(TAG, getString(R.string.NotPermission));
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 6);
                return false;
            }
        }
        else
        {
            return true;
        }
    }

    /**
     * Shows a stored watermark file and, once the view is measured, restores its stored position
     * scaled to the photo's present size. Any failure here leaves the view as far as it got.
     */
    private void loadImage(final String aFileName)
    {
        try
        {
            // The frame takes the photo view's current size and is centred, so margins inside it
            // line up with the photo's pixels on screen.
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(frlPhotoContainer.getLayoutParams());
            rlp.width = fimgPhoto.getWidth();
            rlp.height = fimgPhoto.getHeight();
            rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
            fflPhotoFrame.setLayoutParams(rlp);

            // Restore the stored position once the watermark is measured
            fimgWM.setOnWMMeasuredListener(new WMImageView.OnWMMeasuredListener()
            {
                @Override
                public void onWMMeasured(ImageView imgResult)
                {
                    // Removes the listener before anything else, so the restore runs once for this
                    // load.
                    fimgWM.setOnWMMeasuredListener(null);

                    int iNewWidth = 0, iNewHeight = 0;
                    int iOldWidth, iOldHeight;
                    float iOldWx, iOldWy;
                    int iOldObjX = 0, iOldObjY = 0;
                    iOldWidth = iOldHeight = 0;
                    iOldObjX = iOldObjY = 0;

                    // The measured size of the newly loaded image becomes the watermark size for
                    // the margins below.
                    fiObjWidth = imgResult.getMeasuredWidth();
                    fiObjHeight = imgResult.getMeasuredHeight();

                    SQLiteDatabase sdb = null;
                    try
                    {
                        // Reads the stored position and the photo size it was saved against; with
                        // no row or a read failure these stay 0.
                        sdb = openOrCreateDatabase("iwatermark", Context.MODE_PRIVATE, null);
                        String squery = "SELECT * FROM watermarks WHERE filename=?";
                        String[] selArgs = {aFileName};
                        Cursor c = sdb.rawQuery(squery, selArgs);
                        if (c.moveToFirst())
                        {
                            iOldObjX = c.getInt(c.getColumnIndex("position_x"));
                            iOldObjY = c.getInt(c.getColumnIndex("position_y"));
                            iOldWidth = c.getInt(c.getColumnIndex("reference_width"));
                            iOldHeight = c.getInt(c.getColumnIndex("reference_height"));

                        }
                        c.close();
                    }
                    catch (Exception e)
                    {}
                    finally
                    {
                        if (sdb != null)
                            sdb.close();
                    }

                    iNewWidth = fimgPhoto.getMeasuredWidth();
                    iNewHeight = fimgPhoto.getMeasuredHeight();

                    // A stored coordinate of 0 is read as 1 before scaling.
                    iOldWx = iOldObjX == 0 ? 1 : iOldObjX;
                    iOldWy = iOldObjY == 0 ? 1 : iOldObjY;

                    // Only with a stored reference size is the position scaled: 100,80 saved on a
                    // 1000 by 800 photo becomes 50,40 on a 500 by 400 one. Otherwise the margins
                    // keep their current values.
                    if (iOldWidth > 0 && iOldHeight > 0)
                    {
                        // Scale the stored position to the current photo size
                        fiCurObjX = (int) (((float) iNewWidth / iOldWidth) * iOldWx);
                        fiCurObjY = (int) (((float) iNewHeight / iOldHeight) * iOldWy);

                    }

                    // Set margin
                    FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
                    // The right and bottom margins are what is left of the photo after the view.
                    flp.setMargins(fiCurObjX, fiCurObjY, fimgPhoto.getWidth() - (fiCurObjX + fiObjWidth), fimgPhoto.getHeight()
                            - (fiCurObjY + fiObjHeight));
                    flp.gravity = Gravity.TOP | Gravity.LEFT;
                    flp.width = fiObjWidth;
                    flp.height = fiObjHeight;
                    fimgWM.setLayoutParams(flp);
                    fimgWM.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            });
            // Before the image is set, the view wraps its content at the top-left, so its first
            // measure gives the image's own size to the listener above.
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
            flp.setMargins(0, 0, 0, 0);
            flp.gravity = Gravity.TOP | Gravity.LEFT;
            flp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            flp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            fimgWM.setLayoutParams(flp);
            String sPath = CommonsLib.getWMStorage(this) + "/" + aFileName;
            Bitmap bmp = CommonsLib.getRotatedImage(WaterMarkEditGraphActivity.this, sPath);
            fimgWM.setImageBitmap(bmp);
            fimgWM.setAdjustViewBounds(true);
            fimgWM.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // A freshly loaded watermark starts unturned; a stored angle is applied later by
            // callAngleEngine.
            fimgWM.fmRotate.reset();
        }
        catch (Exception e){}
    }

    //*****************************************************************//
    //*                Edit Event & Variables                         *//
    //*****************************************************************//
    private void setTouchOwned(boolean aOwned)
    {
        // Passes the flag to each engine that has been created so far.
        if (fGraphScaleEngine != null)
            fGraphScaleEngine.setTouchOwned(aOwned);
        if (fAngleEngine != null)
            fAngleEngine.setTouchOwned(aOwned);
    }

    /**
     * Starts the slide-up animation and shows the view; the hide helper below does the reverse
     * with a slide down.
     */
    private void animateShowWM(View v)
    {
        Animation slideToTOp = AnimationUtils.loadAnimation(this, R.anim.slidetotop);
        v.startAnimation(slideToTOp);
        v.setVisibility(View.VISIBLE);
    }

    private void animateHideWM(View v)
    {
        Animation slideToBottom = AnimationUtils.loadAnimation(this, R.anim.slidetobottom);
        v.startAnimation(slideToBottom);
        v.setVisibility(View.GONE);
    }

    /**
     * The edit panel helpers only record its state and animate frlEditContainer.
     */
    private void animateHideEdit()
    {
        fbTOptShown = false;
        animateHideWM(frlEditContainer);
    }

    private void animateShowEdit()
    {
        fbTOptShown = true;
        animateShowWM(frlEditContainer);
    }

    /**
     * If the text panel is already open, it is first hidden so the slide-in plays again for the
     * new content.
     */
    private void animateShowEditText()
    {
        if(fbTEdtShown) animateHideEditText();
        fbTEdtShown = true;
        Animation slideInLeft = AnimationUtils.loadAnimation(this, R.anim.slidein_right);
        frlEditGraphContaner.startAnimation(slideInLeft);
        frlEditGraphContaner.setVisibility(View.VISIBLE);
    }

    private void animateHideEditText()
    {
        fbTEdtShown = false;
        Animation slideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slideout_left);
        frlEditGraphContaner.startAnimation(slideOutLeft);
        frlEditGraphContaner.setVisibility(View.GONE);
    }

    /**
     * True hides the navigator when it is visible and false shows it when it is gone; other calls
     * do nothing, so repeated drag moves do not restart the animation.
     */
    private void animateNavigator(boolean bHideNavigator)
    {
        if (bHideNavigator && frlNavigationContainer.getVisibility() == View.VISIBLE)
        {
            Animation slideToTop = AnimationUtils.loadAnimation(this, R.anim.slidetobottom);
            frlNavigationContainer.startAnimation(slideToTop);
            frlNavigationContainer.setVisibility(View.GONE);

        }
        else if (!bHideNavigator && frlNavigationContainer.getVisibility() == View.GONE)
        {
            Animation slideToBottom = AnimationUtils.loadAnimation(this, R.anim.slidetotop);
            frlNavigationContainer.startAnimation(slideToBottom);
            frlNavigationContainer.setVisibility(View.VISIBLE);
        }

    }

    /**
     * When an EditText has focus and a touch up or move falls outside it, the keyboard is hidden;
     * the event is always passed on.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        View v = getCurrentFocus();
        if (v != null &&
                (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) &&
                v instanceof EditText &&
                !v.getClass().getName().startsWith("android.webkit."))
        {
            int scrcoords[] = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Converts the raw screen point into the coordinates of the field's parent, the same
            // space as getLeft and getTop.
            float x = ev.getRawX() + v.getLeft() - scrcoords[0];
            float y = ev.getRawY() + v.getTop() - scrcoords[1];
            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom())
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    // NewRecordFileName is fileName with ext
    private boolean getGraphFile(String NewRecordFileName)
    {
        // Reads the watermark's stored rows and hands each to setEditFileData, so the last row in
        // date order sets the state. It returns true if at least one row was read and false if
        // there was none or the query failed.
        JSONObject dataJson = new JSONObject();
        Cursor c;
        Boolean response = false;

        SQLiteDatabase sdb = null;
        try
        {
            String squery;
            sdb = openOrCreateDatabase("iwatermark", Context.MODE_PRIVATE, null);
            // Only this file's row, graphic or without a type. The rows are read in date order, and
            // the last one read sets the state.
            squery = "SELECT * FROM watermarks WHERE filename =? and (wtype = 0 OR wtype IS NULL) ORDER BY date_modified_";
            String[] selArgs = {NewRecordFileName};
            c = sdb.rawQuery(squery, selArgs);
            while (c.moveToNext())
            {
                try
                {
                    // A null column becomes an empty string, which setEditFileData treats as "keep
                    // the current value".
                    dataJson.put("filename", (c.getString(c.getColumnIndex("filename")) == null) ? "" : c.getString(c.getColumnIndex("filename")));
                    dataJson.put("positionx", (c.getString(c.getColumnIndex("position_x")) == null) ? "" : c.getString(c.getColumnIndex("position_x")));
                    dataJson.put("positiony", (c.getString(c.getColumnIndex("position_y")) == null) ? "" : c.getString(c.getColumnIndex("position_y")));
                    dataJson.put("wmwidth", (c.getString(c.getColumnIndex("wm_width")) == null) ? "" : c.getString(c.getColumnIndex("wm_width")));
                    dataJson.put("wmheight", (c.getString(c.getColumnIndex("wm_height")) == null) ? "" : c.getString(c.getColumnIndex("wm_height")));
                    dataJson.put("coordx", (c.getString(c.getColumnIndex("coordx")) == null) ? "" : c.getString(c.getColumnIndex("coordx")));
                    dataJson.put("coordy", (c.getString(c.getColumnIndex("coordy")) == null) ? "" : c.getString(c.getColumnIndex("coordy")));
                    dataJson.put("width", (c.getString(c.getColumnIndex("reference_width")) == null) ? "" : c.getString(c.getColumnIndex("reference_width")));
                    dataJson.put("height", (c.getString(c.getColumnIndex("reference_height")) == null) ? "" : c.getString(c.getColumnIndex("reference_height")));
                    dataJson.put("opacity", (c.getString(c.getColumnIndex("opacity_")) == null) ? "" : c.getString(c.getColumnIndex("opacity_")));
                    dataJson.put("scale", (c.getString(c.getColumnIndex("scale_")) == null) ? "" : c.getString(c.getColumnIndex("scale_")));
                    dataJson.put("angle", (c.getString(c.getColumnIndex("angle_")) == null) ? "" : c.getString(c.getColumnIndex("angle_")));
                    setEditFileData(dataJson);
                    response = true;
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            c.close();
        }
        catch (Exception ex)
        {
            ex.getMessage();
        }
        finally
        {
            if (sdb != null)
                sdb.close();
        }
        return response;
    }

    /**
     * Copies the non-empty stored fields into the editing state; the angle goes to fiLoadedAngle
     * for callAngleEngine instead of fiCurAngle, and a stored file name replaces fsEditFileName.
     */
    private void setEditFileData(JSONObject rowJson)
    {
        try
        {
            String filename = rowJson.get("filename").toString();
            String positionx = rowJson.get("positionx").toString();
            String positiony = rowJson.get("positiony").toString();

            String wmwidth = rowJson.get("wmwidth").toString();
            String wmheight = rowJson.get("wmheight").toString();
            String coordx = rowJson.get("coordx").toString();
            String coordy = rowJson.get("coordy").toString();
            String photowidth = rowJson.get("width").toString();
            String photoheight = rowJson.get("height").toString();
            String opacity = rowJson.get("opacity").toString();
            String scale = rowJson.get("scale").toString();
            String angle = rowJson.get("angle").toString();

            if (!wmwidth.isEmpty())
            {
                this.fiObjWidth = Integer.parseInt(wmwidth);
            }
            if (!wmheight.isEmpty())
            {
                this.fiObjHeight = Integer.parseInt(wmheight);
            }
            if (!coordx.isEmpty())
            {
                this.fiCurCoord.x = Integer.parseInt(coordx);
            }
            if (!coordy.isEmpty())
            {
                this.fiCurCoord.y = Integer.parseInt(coordy);
            }
            if (!filename.isEmpty())
            {
                this.fsEditFileName = filename;
            }
            if (!opacity.isEmpty())
            {
                this.fiCurOpacity = Integer.parseInt(opacity);
            }
            if (!scale.isEmpty())
            {
                this.fiCurScale = Integer.parseInt(scale);
            }
            if (!angle.isEmpty())
            {
                this.fiLoadedAngle = Integer.parseInt(angle);
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Cuts from the last dot when a dot appears after the first character: "a.b.png" gives "a.b",
     * and ".png" stays as it is.
     */
    private String removeExtension(String filename) {
        String response = filename;
        if (filename.indexOf(".") > 0) {
            response = filename.substring(0, filename.lastIndexOf("."));
        }
        return response;
    }

    /**
     * Starts the load, sets the display name and reads the stored row. With no file name or no row
     * found, it opens the create screen with fileNotFound set to "yes"; this activity itself is
     * not finished here.
     */
    void checkLoadImage() {
        Boolean response = false;
        if (this.fsEditFileName != null) {
            loadImage(this.fsEditFileName);
            this.fsCurWMFile = this.fsEditFileName.substring(0, this.fsEditFileName.length() - 4); // remove ext
            response = this.getGraphFile(this.fsEditFileName);
        }
        if (!response){
            Intent createIntent = new Intent(this, WaterMarkGraphActivity.class);
            createIntent.putExtra("fileNotFound","yes");
            startActivity(createIntent);
        }
    }

    /**
     * Opens the scale panel at the given scale and redraws the watermark as a padded square on
     * each slider change. A new engine replaces the previous one, and the pinch handler pushes its
     * scale to this latest engine.
     */
    void callScaleEngine(final int scale)
    {
        final int localScale = scale;
        animateHideEdit();
        animateShowEditText();
        // The base size is measured only once, as twice the view's size, so the panel's 50 matches
        // the current look.
        if (fiActualHeight <= 0)
        {
            fiActualHeight = fimgWM.getHeight() * 2;
            fiActualWidth = fimgWM.getWidth() * 2;
        }

        frlEditGraphContaner.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.edit_text, frlEditGraphContaner);
        // Clears touch ownership on the engines that exist before the new one is created.
        setTouchOwned(false);

        fGraphScaleEngine = new GraphScaleEngine();
        fGraphScaleEngine.GraphScaleEngineWork(WaterMarkEditGraphActivity.this, frlEditGraphContaner);
        fGraphScaleEngine.setScale(localScale);
        fGraphScaleEngine.setOnSizeDoneListener(new GraphScaleEngine.onSizeDoneListener()
        {
            @Override
            public void onSizeDone()
            {
                animateHideEditText();
            }
        });
        fGraphScaleEngine.setOnSizeChangeListener(new GraphScaleEngine.onSizeChangeListener()
        {
            @Override
            public void onSizeChange(int ANewSize)
            {
                fiCurScale = ANewSize;

                // The test uses the scale the panel opened with, not the new one, so a panel
                // opened at 5 or below never resizes the view.
                if (localScale > 5)
                {
                    // Here the full diagonal surplus goes on each side: a 400 by 600 base at 50
                    // gives 200 by 300, a diagonal of 361, side 300, padding 61 and a 422 px
                    // square.
                    int iHeight = (int)(0.01 * fiCurScale * fiActualHeight);
                    int iWidth = (int)(0.01 * fiCurScale * fiActualWidth);
                    int rotateWidth, paddingLR, paddingTB, finalWidth, finalHeight;

                    // Calculate padding

                    rotateWidth = (int) Math.ceil(Math.sqrt(Math.pow(iWidth, 2) + Math.pow(iHeight, 2)));

                    iWidth = iWidth > iHeight ? iWidth : iHeight;
                    iHeight = iWidth;

                    if (iWidth > 20) // skip when too small
                    {
                        paddingLR = rotateWidth - iWidth;
                        paddingTB = paddingLR;

                        finalWidth = iWidth + paddingLR * 2;
                        finalHeight = iHeight + paddingTB * 2;

                        // Calculate new coordinate with rotate and scale create padding

                        if (fbFirstRotateZoom)
                        {
                            // The first resize centres the square on the view's current size.
                            fbFirstRotateZoom = false;
                            fiCurObjX = fiCurObjX - (finalWidth - fimgWM.getWidth()) / 2;
                            fiCurObjY = fiCurObjY - (finalHeight - fimgWM.getHeight()) / 2;
                        }

                        int iRightMargin = 0;
                        int iBottomMargin = 0;

                        if ((fiCurObjX + finalWidth) > fflPhotoFrame.getWidth())
                            iRightMargin = fflPhotoFrame.getWidth() - (fiCurObjX + finalWidth); // adjust margin right

                        if ((fiCurObjY + finalHeight) > fflPhotoFrame.getHeight())
                            iBottomMargin = fflPhotoFrame.getHeight() - (fiCurObjY + finalHeight); // adjust margin bottom

                        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
                        flp.width = finalWidth;
                        flp.height = finalHeight;
                        flp.setMargins(fiCurObjX, fiCurObjY, iRightMargin, iBottomMargin);
                        flp.gravity = Gravity.TOP | Gravity.LEFT;
                        fimgWM.setLayoutParams(flp);

                        fimgWM.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        fimgWM.setPadding(paddingLR, paddingTB, paddingLR, paddingTB);

                        // The view is laid out at the new size only later, so the pivot is its centre.
                        int pivotX = finalWidth / 2;
                        int pivotY = finalHeight / 2;
                        // The matrix turn uses fiCurAngle + 180 here, while onPositionChange uses
                        // fiCurAngle - 180.
                        fimgWM.fmRotate.setRotate(fiCurAngle + 180, pivotX, pivotY);
                        fimgWM.invalidate();
                    }
                }
            }
        });
        fGraphScaleEngine.setOnCheckChangedListener(new GraphScaleEngine.onCheckChangedListener()
        {
            @Override
            public void onCheckChanged(boolean AChecked)
            {
                // Fit: the scale at which the rotation square the slider gives (twice the diagonal
                // less the longest side) fills the photo's shorter side, from the top-left corner.
                if (AChecked)
                {
                    // The fit starts from the top-left corner, and the flag is cleared so the next
                    // slider change does not recentre it.
                    fiCurObjX = 0;
                    fiCurObjY = 0;
                    fbFirstRotateZoom = false;
                    double dSide = 2 * Math.sqrt(Math.pow(fiActualWidth, 2) + Math.pow(fiActualHeight, 2))
                            - Math.max(fiActualWidth, fiActualHeight);
                    // With a base of 400 by 600 the square side at 100% is 2 × 721.1 - 600 =
                    // 842.2; a photo whose shorter side is 800 gives 100 × 800 / 842.2, cut to 94.
                    fGraphScaleEngine.setScale((int) (100 * Math.min(fimgPhoto.getWidth(), fimgPhoto.getHeight()) / dSide));
                }
            }
        });
    }

    /**
     * Opens the angle panel and at once lays out the watermark as the padded square for the
     * current scale, so the later turns keep within the view. A stored angle, if one is pending,
     * overrides the given one.
     */
    void callAngleEngine(final int angle)
    {
        animateHideEdit();
        animateShowEditText();
        if (fiActualHeight <= 0)
        {
            fiActualHeight = fimgWM.getHeight() * 2;
            fiActualWidth = fimgWM.getWidth() * 2;
        }

        frlEditGraphContaner.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.edit_text, frlEditGraphContaner);
        fAngleEngine = new AngleEngine();
        fAngleEngine.AngleEngineWork(this, frlEditGraphContaner);
        fAngleEngine.setTouchOwned(false);
        fAngleEngine.setAngle(angle);
        int rotateWidth, paddingLR, paddingTB, finalWidth, finalHeight;

        // The current image size from the base size: 400 by 600 at scale 50 is 200 by 300, giving
        // dimension 300, a diagonal of 361, padding 61 and a 422 px square.
        int prevWidth = (int)(0.01 * fiCurScale * fiActualWidth);
        int prevHeight = (int)(0.01 * fiCurScale * fiActualHeight);

        // Calculate padding
        int dimension = prevWidth > prevHeight ? prevWidth : prevHeight;

        rotateWidth = (int) Math.ceil(Math.sqrt(Math.pow(prevWidth, 2) + Math.pow(prevHeight, 2)));

        paddingLR = rotateWidth - dimension;
        paddingTB = paddingLR;

        finalWidth = dimension + paddingLR * 2;
        finalHeight = dimension + paddingTB * 2;

        // Calculate new coordinate with rotate and scale create padding

        if (fbFirstRotateZoom)
        {
            fbFirstRotateZoom = false;
            // The first resize centres the square on the last known watermark size, from a drag
            // snapshot, a load or a saved row.
            fiCurObjX = fiCurObjX - (finalWidth - fiObjWidth) / 2;
            fiCurObjY = fiCurObjY - (finalHeight - fiObjHeight) / 2;
        }

        int iRightMargin = 0;
        int iBottomMargin = 0;

        if ((fiCurObjX + finalWidth) > fflPhotoFrame.getWidth())
            iRightMargin = fflPhotoFrame.getWidth() - (fiCurObjX + finalWidth); // adjust margin right

        if ((fiCurObjY + finalHeight) > fflPhotoFrame.getHeight())
            iBottomMargin = fflPhotoFrame.getHeight() - (fiCurObjY + finalHeight); // adjust margin bottom

        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
        flp.gravity = Gravity.TOP | Gravity.LEFT;
        flp.width = finalWidth;
        flp.height = finalHeight;
        flp.setMargins(fiCurObjX, fiCurObjY, iRightMargin, iBottomMargin);
        fimgWM.setLayoutParams(flp);
        fimgWM.setScaleType(ImageView.ScaleType.FIT_CENTER);
        fimgWM.setPadding(paddingLR, paddingTB, paddingLR, paddingTB);

        fAngleEngine.setOnAngleChangeListener(new AngleEngine.onAngleChangeListener()
        {
            @Override public void onAngleChange(int ANewAngle)
            {
                // Draw rotate image
                int pivotX = fimgWM.getWidth() / 2;
                int pivotY = fimgWM.getHeight() / 2;
                fimgWM.fmRotate.setRotate(ANewAngle, pivotX, pivotY);
                fimgWM.invalidate();
                // The slider angle is stored with the 180 offset, and fdPrevAngle takes the raw
                // angle so a later pinch continues from it.
                fiCurAngle = ANewAngle + 180;
                fdPrevAngle = ANewAngle;
            }
        });

        fAngleEngine.setOnAngleDoneListener(new AngleEngine.onAngleDoneListener()
        {
            @Override public void onAngleDone()
            {
                animateHideEditText();
            }
        });

        // A stored angle loaded from the database overrides the value passed in, which is the
        // value reset to 180 by a new watermark; only once, so later turns are kept.
        if(fiLoadedAngle!=-1) {
            fAngleEngine.setAngle(fiLoadedAngle);
            fiCurAngle = fiLoadedAngle;
            fiLoadedAngle = -1;
        }
    }

}
