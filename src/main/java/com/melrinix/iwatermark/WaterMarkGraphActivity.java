/*
 * Lets the user place a graphic watermark over the currently selected photo, then save it as a PNG
 * in the watermark storage folder and record its placement in the watermarks table of the
 * iwatermark SQLite database. The watermark image comes from the gallery, from a camera capture
 * with pixels above a red threshold cleared, from a generated QR code, or from a saved entry in
 * the slide-up list, and is shown in a WMImageView inside the photo frame. One-finger drag,
 * two-finger pinch and twist, and the scale, angle, opacity and position panels all edit one
 * shared set of fields (origin, scale, angle, opacity, grid cell) and rebuild the view's layout
 * params from them. Gallery, QR and list loads first call resetDragNDropItems. Saving draws the
 * view into a bitmap of the view's own size.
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
import com.melrinix.iwatermark.utils.Dialog;
import com.melrinix.iwatermark.utils.FileFinder;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * Resizing and rotating share one layout model: at scale s the image is s percent of the stored
 * 100% size, and the view becomes a square with padding on every side so the image can turn inside
 * it. The scale, angle, position and pinch paths each compute that square and its padding
 * themselves, and not all with the same formula.
 */
public class WaterMarkGraphActivity extends AppCompatActivity {

    static {
        // Lets vector drawables referenced from resources be used through AppCompat on older
        // platform versions. It sits in a static block, so it runs once when the class loads,
        // before any instance inflates its layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private static final String TAG = "WaterMarkGraphActivity";
    /**
     * Last dialog opened by AlertMe, kept so onDestroy can dismiss it.
     */
    private AlertDialog alertMeDialog;
    private FrameLayout fflWMFrame;
    private FrameLayout fflPhotoFrame;

    private RelativeLayout frlNavigationContainer;
    private RelativeLayout frlEditContainer;
    private RelativeLayout frlPhotoContainer;
    private ListView flvWaterMarks;
    private RelativeLayout frlListViewContainer;
    private RelativeLayout frlEditGraphContaner;
    private Button fbtnQRCode;
    private Button fbtnScan;

    private Button fbtnEdit;
    private Button fbtnWaterMarks;
    private Button fbtnSave;
    private Button fbtnImage;
    private Button fbtnOpacity;
    private Button fbtnScale;
    private Button fbtnAngle;
    private Button fbtnPosition;

    /**
     * Names, with extension, of saved graphic watermarks. WaterMarkAdapter holds this same list
     * object, so the list is cleared and refilled rather than replaced.
     */
    private ArrayList<String> falFileNames;
    private WaterMarkAdapter fWaterMarkAdapter;

    /**
     * Request codes that onActivityResult switches on to tell the gallery pick, the camera capture
     * and the edit screen apart.
     */
    private final int RC_PICK = 1001;
    private final int RC_SCAN = 1002;
    private final int RC_EDIT = 1003;

    private ImageView fimgPhoto;
    private WMImageView fimgWM;
    /**
     * Name of the last list entry without its four-character extension. SaveWork pre-fills the
     * name field with it, so saving again offers the same name.
     */
    private String fsCurWMFile = "";
    /**
     * List position of the watermark being shown, or -1. The adapter highlights that row, and
     * deleting a row above it shifts it.
     */
    private int fiCurWMIndex = -1;

    /**
     * Engines of the most recently opened scale and angle panels. They stay non-null after their
     * panel closes, so pinch gestures keep pushing values to the last ones created.
     */
    private GraphScaleEngine fGraphScaleEngine = null;
    private AngleEngine fAngleEngine = null;

    /**
     * Visibility flags for the list, the option bar and the editor panel. onBackPressed and the
     * touch handler read these flags instead of the views' visibility.
     */
    private boolean fbLvShown = false;
    private boolean fbTOptShown = false;
    private boolean fbTEdtShown = false;
    private boolean fbCanDrag = false;

    /**
     * Watermark origin, used as the left and top margin in frame pixels, and the last raw touch
     * point, used to turn each move into a delta.
     */
    private int fiCurObjX = 0;
    private int fiCurObjY = 0;
    private int fiCurPointX = 0;
    private int fiCurPointY = 0;
    /**
     * Watermark and photo sizes captured when a gesture starts. A drag keeps the watermark at this
     * size while moving it.
     */
    private int fiObjWidth = 0;
    private int fiPhotoWidth = 0;
    private int fiObjHeight = 0;
    private int fiPhotoHeight = 0;
    private boolean fbCanZoom = false;
    /**
     * Finger distance at pinch start and during the pinch. Their ratio drives the temporary scale.
     */
    private float ffOldDistance = 0;
    private float ffNewDistance = 0;
    /**
     * Slope of the line through both fingers at pinch start; the twist angle is measured against
     * it.
     */
    private float ffCurSlope = 0;

    /**
     * fdPrevAngle is the rotation already committed. fdPrimeAngle is the extra rotation of the
     * pinch in progress, which is added into fdPrevAngle on finger up.
     */
    private double fdPrevAngle = 0;
    private double fdPrimeAngle = 0;
    private String fsCurQRText = "";
    /**
     * Scale as a percent of fiActualWidth/Height. Those are set to twice the view's size, so 50 is
     * the size the image had when they were measured. fiTempScale holds the pinch's value until
     * finger up.
     */
    private int fiCurScale = 50;
    private int fiTempScale = fiCurScale;
    /**
     * Opacity as a drawable alpha from 0 to 255; 255 is fully opaque.
     */
    private int fiCurOpacity = 255;
    /**
     * Angle stored with an offset of 180, so 180 means no rotation and the real rotation is
     * fiCurAngle minus 180. For example, a real angle of -90 is stored as 90.
     */
    private int fiCurAngle = 180;
    /**
     * Size of the image at 100% scale, or 0 until first measured. It is set to twice the view's
     * size, so the default scale of 50 keeps the current size. For example, a 100x60 view gives
     * 200x120.
     */
    private int fiActualHeight = 0;
    private int fiActualWidth = 0;
    /**
     * Grid cell chosen in the position panel. Each axis uses 0, 1 or 2 for the start, centre and
     * end of the photo. It is saved with the watermark, and resetDragNDropItems leaves it as it
     * is.
     */
    private Point fiCurCoord = new Point(0, 0);
    /**
     * True until the first resize or rotation after a reset or a finger up. That first call moves
     * the origin back by half the growth, so the enlarged square stays centred on the old view.
     */
    private boolean fbFirstRotateZoom = true;

    /**
     * Makes the opacity note appear only once per activity instance.
     */
    private boolean fbNoteShown = false;

    /**
     * Target file for the camera capture. scanImage sets it, and onActivityResult reads and
     * deletes it.
     */
    private File ffScanFile = null;

    public WaterMarkGraphActivity() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera may outlive this process; the capture's path comes back with the new instance.
        if (savedInstanceState != null)
            ffScanFile = (File) savedInstanceState.getSerializable("ffScanFile");

        setContentView(R.layout.graphic_watermark);

        // allow portrait mode only
        if (getResources().getConfiguration().
                orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The caller sets this extra when the file it wanted to edit was missing. The check
        // ignores case; any other value, or no extra, shows nothing.
        String editErrorResponse = this.getIntent().getStringExtra("fileNotFound");
        if (editErrorResponse != null && editErrorResponse.equalsIgnoreCase("yes")) {
            Toast.makeText(getApplicationContext(), R.string.editimage_filenotfound_errormessage, Toast.LENGTH_SHORT).show();
        }

        // Must run before the delayed click below, because it looks up fbtnEdit and wires its
        // listener.
        initialResources();
        // Opens the option bar 200 ms after creation by simulating a tap on the edit button, which
        // runs EditWork through FButtonClick.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fbtnEdit.performClick();
            }
        }, 200);

    }

    @Override
    protected void onSaveInstanceState(Bundle AOutState) {
        super.onSaveInstanceState(AOutState);
        // Keeps the capture path across recreation; null is stored when no capture has started.
        AOutState.putSerializable("ffScanFile", ffScanFile);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The action-bar up arrow behaves like the back key, so open panels close first. The super
        // call still runs afterwards.
        if(menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        // One back press closes every open panel at once. Only when no panel is open does the
        // activity handle back normally and finish.
        if (fbLvShown || fbTOptShown || fbTEdtShown) {
            if (fbLvShown) {
                hideListView();
            }
            if (fbTOptShown) {
                animateHideEdit();
            }
            if (fbTEdtShown) {
                animateHideEditText();
            }
        } else

        {
            super.onBackPressed();
        }
    }

    /**
     * Builds the screen: action bar, photo, watermark view, buttons and the watermark list. The
     * option buttons and Save start disabled and are enabled once a watermark image is set.
     */
    private void initialResources() {
        // The keyboard starts hidden, and the window resizes when the keyboard shows.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // replace action bar back button
        ActionBar ab = getSupportActionBar();
        // Shows the up arrow, tinted with the app colour; onOptionsItemSelected routes it to
        // onBackPressed.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setSubtitle(R.string.main_k83_sx_dsqnormaltitle);
        Drawable  upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
        upArrow.setColorFilter(getResources().getColor(R.color.upgrademessage_font_color), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        /* Photo Container */
        frlPhotoContainer  = (RelativeLayout)findViewById(R.id.pwm_PhotoContainer);
        // A tap on the photo area closes the watermark list.
        frlPhotoContainer.setOnClickListener(frlPhotoContainerClick);
        fflPhotoFrame = (FrameLayout)findViewById(R.id.pwm_flPhotoContainer);
        fflWMFrame = (FrameLayout)findViewById(R.id.pwm_WMFrame);
        fflWMFrame.setDrawingCacheEnabled(true);
        fflWMFrame.setDrawingCacheQuality(FrameLayout.DRAWING_CACHE_QUALITY_AUTO);
        FileData fData = SelectedImages.getCurrent();
        // Without a current selection (the process was recreated) the photo stays empty; the
        // watermark view is still created, since touch, reset and image calls use it.
        try
            {
            // The photo is decoded through CommonsLib.getRotatedImage from the selection's local
            // file path.
            Bitmap b = (fData == null) ? null : CommonsLib.getRotatedImage(this, fData.getFsLocalFilePath());
            fimgPhoto = (ImageView)findViewById(R.id.pwm_imgPhoto);
            fimgPhoto.setImageBitmap(b);
            // watermark view placed at the top-left of the watermark frame with zero margins
            FrameLayout fl = (FrameLayout)findViewById(R.id.pwm_flPhotoContainer);
            // The photo container's params are copied only as a starting point; margins, size and
            // gravity are all overwritten next.
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fl.getLayoutParams());
            flp.setMargins(0, 0, 0, 0);
            flp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            flp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            flp.gravity = Gravity.TOP|Gravity.LEFT;
            // The watermark view is created in code, not in the layout, and added to fflWMFrame.
            // All later placement works by replacing its FrameLayout params.
            fimgWM = new WMImageView(this);
            fimgWM.setAdjustViewBounds(true);
            fflWMFrame.addView(fimgWM, flp);
            // Drag, pinch and twist on the watermark all go through WMTouch.
            fimgWM.setOnTouchListener(WMTouch);
            }
        catch(NullPointerException e)
            {
            // The exception is logged and skipped, and the remaining views are still looked up.
            Log.e("WaterMarkGraphActivity", e.getMessage());
            }
        frlNavigationContainer = (RelativeLayout)findViewById(R.id.pwm_navigatorContainer);
        frlEditGraphContaner = (RelativeLayout)findViewById(R.id.pwm_EditGraphContainer);
        frlEditContainer = (RelativeLayout)findViewById(R.id.pwm_EditContainer);

        fbtnEdit = (Button)findViewById(R.id.pwm_btnEdit);
        fbtnEdit.setOnClickListener(FButtonClick);

        fbtnWaterMarks = (Button)findViewById(R.id.pwm_btnWaterMarks);
        fbtnWaterMarks.setOnClickListener(FButtonClick);
        fbtnSave = (Button)findViewById(R.id.pwm_btnSave);
        fbtnSave.setOnClickListener(FButtonClick);
        fbtnSave.setEnabled(false);
        fbtnImage = (Button)findViewById(R.id.pwm_btnImage);
        fbtnImage.setOnClickListener(FButtonClick);
        fbtnQRCode = (Button)findViewById(R.id.pwm_btnQRCode);
        fbtnQRCode.setOnClickListener(FButtonClick);
        fbtnScan = (Button)findViewById(R.id.pwm_btnScan);
        fbtnScan.setOnClickListener(FButtonClick);
        // The camera button is enabled only when some activity handles ACTION_IMAGE_CAPTURE.
        fbtnScan.setEnabled(ActivityFinder.isActivityAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE));

        /* create WM option buttons */
        fbtnOpacity = (Button)findViewById(R.id.pwm_btnOpacity);
        fbtnOpacity.setEnabled(false);
        fbtnOpacity.setOnClickListener(FButtonClick);
        fbtnScale = (Button)findViewById(R.id.pwm_btnScale);
        fbtnScale.setEnabled(false);
        fbtnScale.setOnClickListener(FButtonClick);
        fbtnAngle = (Button)findViewById(R.id.pwm_btnAngle);
        fbtnAngle.setEnabled(false);
        fbtnAngle.setOnClickListener(FButtonClick);
        fbtnPosition = (Button)findViewById(R.id.pwm_btnPosition);
        fbtnPosition.setEnabled(false);
        fbtnPosition.setOnClickListener(FButtonClick);

        /* create watermark listview component */
        falFileNames = getFileList();
        // The adapter gets the same list object as falFileNames, so any refresh must change this
        // list in place.
        fWaterMarkAdapter = new WaterMarkAdapter(this, R.layout.photostore_item, falFileNames);
        frlListViewContainer = (RelativeLayout)findViewById(R.id.pwm_ListViewContainer);
        flvWaterMarks = (ListView)findViewById(R.id.pwm_lvWaterMarks);
        // A tap on a row loads that saved watermark through FLvWaterMarkItemClick.
        flvWaterMarks.setOnItemClickListener(FLvWaterMarkItemClick);
        flvWaterMarks.setAdapter(fWaterMarkAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case RC_PICK:
                // A pick with no data makes data.getData() throw NullPointerException. The catch
                // ignores it, and the watermark stays as it was.
                if (resultCode == RESULT_OK) {
                    try {
                        // Requests a garbage collection before another full-size bitmap is
                        // decoded.
                        System.gc();
                        Uri selectedImage = data.getData();
                        // The content URI is turned into a file path, so the same decoder as the
                        // photo can read it.
                        final String sFileName = getRealPathFromURI(selectedImage);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clears placement, scale, angle and padding first, so the new
                                // image starts unrotated at the frame's top-left.
                                resetDragNDropItems();
                                fimgWM.setImageDrawable(null);
                                Bitmap bmp = CommonsLib.getRotatedImage(WaterMarkGraphActivity.this, sFileName);
                                // WRAP_CONTENT with zero margins lets the view take the image's
                                // own size at the top-left corner, which matches the reset origin
                                // of 0,0.
                                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
                                flp.setMargins(0, 0, 0, 0);
                                flp.gravity = Gravity.TOP | Gravity.LEFT;
                                flp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                                flp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                                fimgWM.setLayoutParams(flp);
                                fimgWM.setImageBitmap(bmp);
                                fimgWM.setAdjustViewBounds(true);
                                fimgWM.setScaleType(ImageView.ScaleType.FIT_CENTER); // keeps the aspect ratio of the input image
                                // Clears the view's rotation matrix, matching fiCurAngle reset to
                                // 180, which means no rotation.
                                fimgWM.fmRotate.reset();
                                // The image is now in place, so the option buttons and Save can
                                // act on it.
                                fbtnOpacity.setEnabled(true);
                                fbtnScale.setEnabled(true);
                                fbtnAngle.setEnabled(true);
                                fbtnPosition.setEnabled(true);
                                fbtnSave.setEnabled(true);
                            }
                        });
                    } catch (java.lang.NullPointerException e) {
                        e.getMessage();
                    }
                }
                break;

            case RC_SCAN:
                // Unlike the gallery path, this path does not call resetDragNDropItems. Origin,
                // scale and angle fields keep their values, while the view's rotation matrix is
                // reset below.
                if (resultCode == RESULT_OK) {
                    try {
                        // This reads the full-size photo the camera wrote to ffScanFile, which
                        // scanImage set, here or in the instance saved before a recreation.
                        Bitmap photo = CommonsLib.getRotatedImage(this, ffScanFile.getAbsolutePath());

                        // Make bright red pixels transparent

                        // copy pixels bitmap into array
                        int[] allpixels = new int[photo.getHeight() * photo.getWidth()];
                        // Copies every pixel into one array, row by row, with a stride equal to
                        // the width.
                        photo.getPixels(allpixels, 0, photo.getWidth(), 0, 0, photo
                                .getWidth(), photo.getHeight());

                        // clear every pixel whose alpha and red part is above the threshold
                        for (int i = 0; i < photo.getHeight() * photo.getWidth() ; i++) {
                            // The shift is signed. An opaque pixel becomes -256 plus its red part,
                            // and the constant becomes -150, so red above 0x6A is cleared.
                            // Example: 0xFF808080 gives -128, which is above -150, so it becomes 0
                            // (transparent); 0xFF505050 gives -176 and stays.
                            if ( (allpixels[i] >> 16) > (0xFF6A6A6A >> 16) )
                                allpixels[i] = 0;
                        }

                        // Reapply pixels into bitmap
                        photo.setPixels(allpixels, 0, photo.getWidth(), 0, 0, photo
                                .getWidth(), photo.getHeight());

                        // Same placement reset as the gallery path: the view takes the image's own
                        // size at the top-left corner.
                        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
                        flp.setMargins(0, 0, 0, 0);
                        flp.gravity = Gravity.TOP|Gravity.LEFT;
                        flp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                        flp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                        fimgWM.setLayoutParams(flp);
                        fimgWM.setImageBitmap(photo);
                        fimgWM.setAdjustViewBounds(true);
                        fimgWM.setScaleType(ImageView.ScaleType.FIT_CENTER); // keeps the aspect ratio of the input image
                        fimgWM.fmRotate.reset();
                        fbtnOpacity.setEnabled(true);
                        fbtnScale.setEnabled(true);
                        fbtnAngle.setEnabled(true);
                        fbtnPosition.setEnabled(true);
                        fbtnSave.setEnabled(true);
                    } catch (Exception e) {
                        // Any failure here, including a failed decode, shows a short message and
                        // leaves the previous watermark in place.
                        Toast.makeText(getApplicationContext(), R.string.TitleDescription, Toast.LENGTH_SHORT).show();
                    } finally {
                        // Delete scan temporary file
                        if (ffScanFile.exists())
                            ffScanFile.delete();
                    }
                }
                break;

            case RC_EDIT:
                // The edit screen reports RESULT_OK after saving, so the list is rebuilt from the
                // storage folder and the database.
                if (resultCode == RESULT_OK) {
                    // Image saved, so refresh the list for the user
                    falFileNames.clear();
                    // Clearing and then calling addAll keeps the list object the adapter holds, so
                    // notifyDataSetChanged shows the new entries.
                    falFileNames.addAll(getFileList());
                    fWaterMarkAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Queries the content URI for the DATA column and returns the first row's value, a file path.
     * managedQuery ties the cursor to the activity's lifecycle, so the cursor is not closed here.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        // The cursor must be moved to its first row before reading. A pick returns one image, so
        // only that first row is read.
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Toggles the option bar. Opening it also closes the list, so only one slide-up panel shows at
     * a time.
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
     * Opens the list only when it is closed and has entries, and closes the option bar. A tap
     * while the list is open does nothing; the list then closes through back, a tap on the photo
     * area, or a touch on the watermark.
     */
    private void WaterMarksWork() {
        if (!fbLvShown) {
            if (falFileNames.size() > 0) {
                showListView();
                animateHideEdit();
            } else {
                Toast.makeText(getApplicationContext(), "No Graphic Watermark Found", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Asks for a file name and saves the watermark under it. An outside tap does not close the
     * dialog.
     */
    private void SaveWork() {
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.saveas, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setTitle(getString(R.string.savewas_11text));
        builder.setView(layout);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);

        final EditText edtFilename = (EditText)layout.findViewById(R.id.sa_edtFileName);
        // Pre-fills the field with the last list entry's name, or with an empty field when no
        // entry was chosen.
        edtFilename.setText(fsCurWMFile);

        final Button btnCancel = (Button)layout.findViewById(R.id.as_btnCancel);
        final Button btnCancelExit = (Button)layout.findViewById(R.id.as_btnCancelExit);

        // The save button belongs to the custom layout and is found through the dialog only after
        // it is shown, so its listener is set in onShow.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button b = (Button) alertDialog.findViewById(R.id.as_btnSave);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A blank or whitespace-only name is ignored and the dialog stays open. A
                        // valid name is used untrimmed.
                        if (!edtFilename.getText().toString().trim().equals("")) {
                            String sFileName = edtFilename.getText().toString();
                            Intent intent = new Intent();
                            // Save always ends the activity with RESULT_OK. The success extra, 1
                            // or 0, tells the caller whether the PNG was written, and filename
                            // carries the name without extension.
                            if (savePhoto(sFileName, 100)) {
                                intent.putExtra("success", 1);
                            } else {
                                intent.putExtra("success", 0);
                            }
                            alertDialog.dismiss();
                            intent.putExtra("filename", sFileName);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                });
            }
        });

        // Cancel only closes the dialog and hides the keyboard. Cancel-and-exit finishes without
        // setting a result, so the caller receives RESULT_CANCELED.
        View.OnClickListener clicker = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button caller = (Button)v;
                if (caller == btnCancel) {
                    alertDialog.dismiss();
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                } else if (caller == btnCancelExit) {
                    alertDialog.dismiss();
                    finish();
                }
            }
        };

        // Hides the keyboard for every way the dialog closes, including after Save.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.d("Text", "Dismiss");
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });

        btnCancel.setOnClickListener(clicker);
        btnCancelExit.setOnClickListener(clicker);

        alertDialog.show();
    }

    /**
     * One listener serves all buttons and picks the action by comparing the clicked view with each
     * button field.
     */
    private View.OnClickListener FButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button caller = (Button)v;
            if (caller == fbtnEdit) {
                EditWork();
            } else if (caller == fbtnWaterMarks) {
                WaterMarksWork();
            } else if (caller == fbtnSave) {
                SaveWork();
            } else if (caller == fbtnImage) {
                // Placement is reset and the option bar closed before a new image is chosen.
                resetDragNDropItems();
                animateHideEdit();
                // On API 33 and later the media-images permission stands for the older storage
                // one, so only one of the two checks runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    // When permission is missing, this click only asks for it. The gallery opens
                    // on a later tap, once permission is granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (ActivityCompat.checkSelfPermission(WaterMarkGraphActivity.this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                            Log.i("WatermarkGrapghActivity",getString(R.string.NotPermission));
                            permissionReadExternalStorage();
                        }
                        else if (ActivityCompat.checkSelfPermission(WaterMarkGraphActivity.this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
                            openGallery();
                        }
                    }
                    else if (ActivityCompat.checkSelfPermission(WaterMarkGraphActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        Log.i("WatermarkGrapghActivity", getString(R.string.NotPermission));
                        permissionReadExternalStorage();
                    } else if (ActivityCompat.checkSelfPermission(WaterMarkGraphActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        openGallery();
                    }
                } else {
                    // Below API 23 permissions are granted at install time, so the gallery opens
                    // directly.
                    openGallery();
                }
                 } else if (caller == fbtnQRCode) {
                // Placement is reset before the QR editor opens. The editor panel is emptied and
                // refilled with the edit_text layout, which GraphQREngineWork receives together
                // with this activity.
                resetDragNDropItems();
                animateHideEdit();
                animateShowEditText();
                frlEditGraphContaner.removeAllViews();
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(R.layout.edit_text, frlEditGraphContaner);
                // A new engine is created on each tap and starts from fsCurQRText.
                GraphQREngine qte = new GraphQREngine();
                qte.GraphQREngineWork(WaterMarkGraphActivity.this, frlEditGraphContaner);
                qte.setText(fsCurQRText);
                qte.setOnQRDoneListener(new GraphQREngine.onQRDoneListener() {
                    @Override
                    public void onQRDone(Bitmap QRImage) {
                        // runOnUiThread runs the update directly when already on the UI thread and
                        // posts it otherwise, so the view work is done on the UI thread whichever
                        // thread the engine calls from.
                        final Bitmap bmpQRImage = QRImage;
                        animateHideEditText();
                        resetDragNDropItems();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                animateHideEditText();
                                resetDragNDropItems();
                                Drawable d = new BitmapDrawable(bmpQRImage);
                                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
                                flp.setMargins(0, 0, 0, 0);
                                flp.gravity = Gravity.TOP|Gravity.LEFT;
                                flp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                                flp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                                fimgWM.setLayoutParams(flp);
                                fimgWM.setImageDrawable(d);
                                fimgWM.setAdjustViewBounds(true);
                                fimgWM.setScaleType(ImageView.ScaleType.FIT_CENTER); // keeps the aspect ratio of the input image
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
            } else if (caller == fbtnScan) {
                 // Camera permission is requested when missing; as with the gallery, the capture
                 // starts only on a later tap.
                 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                     if (ActivityCompat.checkSelfPermission(WaterMarkGraphActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                         Log.i("WatermarkGrapghActivity", getString(R.string.NotPermission));
                         PermissionCamera();
                     } else if (ActivityCompat.checkSelfPermission(WaterMarkGraphActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                         scanImage();
                     }
                 } else {
                     scanImage();
                 }

            } else if (caller == fbtnScale) {
                // Closes the option bar and opens the editor panel for the scale slider.
                animateHideEdit();
                animateShowEditText();
                // The 100% size is measured only when unset, as twice the current view, so scale
                // 50 matches what is on screen. resetDragNDropItems sets it back to 0 for the next
                // image.
                if (fiActualHeight <= 0) {
                    fiActualHeight = fimgWM.getHeight() * 2;
                    fiActualWidth = fimgWM.getWidth() * 2;
                }
                frlEditGraphContaner.removeAllViews();
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(R.layout.edit_text, frlEditGraphContaner);
                // Clears touch ownership on the existing engines before the scale engine is
                // replaced.
                setTouchOwned(false);
                fGraphScaleEngine = new GraphScaleEngine();
                fGraphScaleEngine.GraphScaleEngineWork(WaterMarkGraphActivity.this, frlEditGraphContaner);
                // Starts the slider at the committed scale.
                fGraphScaleEngine.setScale(fiCurScale);
                fGraphScaleEngine.setOnSizeDoneListener(new GraphScaleEngine.onSizeDoneListener() {
                    @Override
                    public void onSizeDone() {
                        animateHideEditText();
                    }
                });

                fGraphScaleEngine.setOnSizeChangeListener(new GraphScaleEngine.onSizeChangeListener() {
                    @Override
                    public void onSizeChange(int ANewSize) {
                        int sWidth;
                        fiCurScale = ANewSize;
                        if (fiCurScale > 5) {
                            // Computes the size at the new scale as a fraction of the 100% size.
                            // Example: 100% size 200x120 at scale 50 gives 100x60. The longer
                            // side, 100, sets the square; the diagonal rounds up to 117, the
                            // padding is 117-100=17 on each side, and the square becomes 134.
                            int iHeight = (int) (0.01 * fiCurScale * fiActualHeight);
                            int iWidth = (int) (0.01 * fiCurScale * fiActualWidth);
                            sWidth = ((iWidth > iHeight) ? iWidth : iHeight);
                            int sHeight = sWidth;

                            int iHypotenuse = (int) Math.ceil(Math.sqrt(
                                    Math.pow(iWidth, 2)
                                            + Math.pow(iHeight, 2))
                            );

                            int iPaddingLR = 0, iPaddingTB = 0;
                            if (sWidth > 20) {
                                iPaddingLR = iHypotenuse - sWidth;
                                iPaddingTB = iPaddingLR;
                                sWidth += (iPaddingLR * 2);
                                sHeight += (iPaddingTB * 2);
                                // On the first resize since a reset or finger up, the origin moves
                                // back by half the growth. With a 100-wide view and a 134 square
                                // it moves 17 to the left, so the centre stays in place.
                                if (fbFirstRotateZoom) {
                                    fbFirstRotateZoom = false;
                                    fiCurObjX -= ((sWidth - fimgWM.getWidth()) / 2);
                                    fiCurObjY -= ((sHeight - fimgWM.getHeight()) / 2);
                                }
                                // When the square passes the frame's right or bottom edge, that
                                // margin is set to the overflow as a negative number; otherwise it
                                // is 0. Example: frame 300 wide, origin 200 and square 134 give
                                // -34.
                                int iRightMargin = 0;
                                if ((fiCurObjX + sWidth) > fflPhotoFrame.getWidth())
                                    iRightMargin = (fflPhotoFrame.getWidth() - (fiCurObjX + sWidth));
                                int iBottomMargin = 0;
                                if ((fiCurObjY + sHeight) > fflPhotoFrame.getHeight())
                                    iBottomMargin = (fflPhotoFrame.getHeight() - (fiCurObjY + sHeight));

                                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
                                // Set watermark size
                                flp.width = sWidth;
                                flp.height = sHeight;
                                flp.setMargins(fiCurObjX, fiCurObjY, iRightMargin, iBottomMargin);
                                flp.gravity = Gravity.TOP | Gravity.LEFT;
                                fimgWM.setLayoutParams(flp);
                                fimgWM.setScaleType(ImageView.ScaleType.FIT_CENTER); // keeps the aspect ratio of the input image
                                fimgWM.setPadding(iPaddingLR, iPaddingTB, iPaddingLR, iPaddingTB);
                                // Set rotation expand, about the centre of the new size (the view
                                // is laid out at it only later)
                                int ix = sWidth / 2;
                                int iy = sHeight / 2;
                                // fiCurAngle carries the +180 offset, so adding 180 gives the real
                                // angle plus 360, which is the same rotation. The default 180
                                // gives 360, which means no turn.
                                fimgWM.fmRotate.setRotate(fiCurAngle+ 180, ix, iy);
                                fimgWM.invalidate();
                            }
                        }
                    }
                });
                fGraphScaleEngine.setOnCheckChangedListener(new GraphScaleEngine.onCheckChangedListener() {
                    @Override
                    public void onCheckChanged(boolean AChecked) {
                        // Fit: the scale at which the rotation square the slider gives (twice the
                        // diagonal less the longest side) fills the photo's shorter side, from the
                        // top-left corner.
                        if (AChecked) {
                            // Only checking acts; unchecking leaves scale and origin as they are.
                            // The origin moves to the top-left, and the first-resize re-centring
                            // is switched off so the square starts at 0,0.
                            fiCurObjX = 0;
                            fiCurObjY = 0;
                            fbFirstRotateZoom = false;
                            // Example: a 100% size of 200x120 has a diagonal of 233.2, so dSide =
                            // 466.5 - 200 = 266.5. A photo whose shorter side is 200 then gives
                            // scale (int)(20000 / 266.5) = 75.
                            double dSide = 2 * Math.sqrt(Math.pow(fiActualWidth, 2) + Math.pow(fiActualHeight, 2))
                                    - Math.max(fiActualWidth, fiActualHeight);
                            fGraphScaleEngine.setScale((int) (100 * Math.min(fimgPhoto.getWidth(), fimgPhoto.getHeight()) / dSide));
                        }
                    }
                });
            } else if (caller == fbtnOpacity) {
                // The note shows only on the first opacity tap in this activity instance.
                if (!fbNoteShown) {
                    Toast.makeText(WaterMarkGraphActivity.this, getString(R.string.Note), Toast.LENGTH_LONG)
                            .show();
                    fbNoteShown = true;
                }
                animateHideEdit();
                animateShowEditText();
                frlEditGraphContaner.removeAllViews();
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(R.layout.edit_text, frlEditGraphContaner);
                OpacityEngine goe = new OpacityEngine();
                goe.OpacityEngineWork(WaterMarkGraphActivity.this, frlEditGraphContaner);
                goe.setOpacity(fiCurOpacity);
                goe.setOnOpacityDoneListener(new OpacityEngine.onOpacityDoneListener() {
                    @Override
                    public void onOpacityDone() {
                        animateHideEditText();
                    }
                });
                goe.setOnOpacityChangeListener(new OpacityEngine.onOpacityChangeListener() {
                    @Override
                    public void onOpacityChange(int ANewOpacity) {
                        // Alpha is set on the drawable rather than on the view. The value is also
                        // kept for savePhoto's record and for the slider's start the next time the
                        // panel opens.
                        fimgWM.getDrawable().setAlpha(ANewOpacity);
                        fiCurOpacity = ANewOpacity;
                        fimgWM.invalidate();
                    }
                });
            } else if (caller == fbtnAngle) {
                // Opening the angle panel lays the view out at once as the padded square for the
                // current scale, so the image has room to turn. The square is computed as in the
                // scale handler, but without its 5% and 20-pixel limits.
                animateHideEdit();
                animateShowEditText();
                if (fiActualHeight <= 0) {
                    fiActualHeight = fimgWM.getHeight() * 2;
                    fiActualWidth = fimgWM.getWidth() * 2;
                }
                frlEditGraphContaner.removeAllViews();
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(R.layout.edit_text, frlEditGraphContaner);
                fAngleEngine = new AngleEngine();
                fAngleEngine.AngleEngineWork(WaterMarkGraphActivity.this, frlEditGraphContaner);
                // The slider does not own touch when the panel opens; a pinch turns ownership on
                // again.
                fAngleEngine.setTouchOwned(false);
                // Starts the slider at the stored angle, which carries the +180 offset.
                fAngleEngine.setAngle(fiCurAngle);

                int prevWidth = (int) (0.01 * fiCurScale * fiActualWidth);
                int prevHeight = (int) (0.01 * fiCurScale * fiActualHeight);

                int sWidth = ((prevWidth > prevHeight) ? prevWidth : prevHeight);
                int sHeight = sWidth;

                int iHypotenuse = (int) Math.ceil(Math.sqrt(
                        Math.pow(prevWidth, 2)
                                + Math.pow(prevHeight, 2))
                );

                int iPaddingLR = iHypotenuse - sWidth;
                int iPaddingTB = iPaddingLR;
                sWidth += (iPaddingLR * 2);
                sHeight += (iPaddingTB * 2);

                // Unlike the scale handler, this re-centring uses fiObjWidth/Height, the sizes
                // captured at the last touch or pinch, not the view's current size.
                if (fbFirstRotateZoom) {
                    fbFirstRotateZoom = false;
                    fiCurObjX -= ((sWidth - fiObjWidth) / 2);
                    fiCurObjY -= ((sHeight - fiObjHeight) / 2);
                }
                int iRightMargin = 0;
                if ((fiCurObjX + sWidth) > fflPhotoFrame.getWidth())
                    iRightMargin = (fflPhotoFrame.getWidth() - (fiCurObjX + sWidth));
                int iBottomMargin = 0;
                if ((fiCurObjY + sHeight) > fflPhotoFrame.getHeight())
                    iBottomMargin = (fflPhotoFrame.getHeight() - (fiCurObjY + sHeight));

                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
                flp.gravity = Gravity.TOP | Gravity.LEFT;
                // Set watermark size
                flp.width = sWidth;
                flp.height = sHeight;
                flp.setMargins(fiCurObjX, fiCurObjY, iRightMargin, iBottomMargin);
                fimgWM.setLayoutParams(flp);
                fimgWM.setScaleType(ImageView.ScaleType.FIT_CENTER); // keeps the aspect ratio of the input image
                fimgWM.setPadding(iPaddingLR, iPaddingTB, iPaddingLR, iPaddingTB);
                fAngleEngine.setOnAngleChangeListener(new AngleEngine.onAngleChangeListener() {
                    @Override
                    public void onAngleChange(int ANewAngle) {
                        // Rotates about the centre of the view's current laid-out size.
                        int ix = fimgWM.getWidth() / 2;
                        int iy = fimgWM.getHeight() / 2;
                        fimgWM.fmRotate.setRotate(ANewAngle, ix, iy);
                        fimgWM.invalidate();

                        // Stores the angle with its +180 offset. fdPrevAngle takes the raw angle,
                        // so the next twist gesture continues from the slider's value.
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
                frlEditGraphContaner.removeAllViews();
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                inflater.inflate(R.layout.edit_text, frlEditGraphContaner);
                PositionEngine poe = new PositionEngine();
                poe.PositionEngineWork(WaterMarkGraphActivity.this, frlEditGraphContaner);
                // The engine receives the fiCurCoord object itself. The change handler below reads
                // the cell from fiCurCoord, not from its newCoord argument.
                poe.setCoord(fiCurCoord);
                poe.setOnPositionChangeListener(new PositionEngine.onPositionChangeListener() {
                    @Override
                    public void onPositionChange(Point newCoord) {
                        // Any exception thrown in this block is caught and ignored, which leaves
                        // the watermark where it was.
                        try {
                            // re order rotate object

                            int textWidth = fimgWM.getActualImageWidth();
                            int textHeight = fimgWM.getActualImageHeight();

                            // The square's side before padding is the image's longer side.
                            int sWidth = ((textWidth > textHeight) ? textWidth : textHeight);
                            int sHeight = sWidth;

                            // Removes the +180 offset to get the real rotation in degrees.
                            double rotateAngle = fiCurAngle - 180;

                            // corner points of the rotated image, used for its bounding box
                            int roatatedWidth, roatatedHeight;
                            double cosw, sinw, cosh, sinh, cosng, sinng;
                            double point0x = 0, point0y = 0, point1x = 0, point1y = 0, point2x = 0, point2y = 0, point3x = 0, point3y = 0;
                            // precompute cos and sin.
                            sinw = Math.sin(rotateAngle * (Math.PI / 180));
                            cosw = Math.cos(rotateAngle * (Math.PI / 180));
                            sinh = Math.sin(rotateAngle * (Math.PI / 180));
                            cosh = Math.cos(rotateAngle * (Math.PI / 180));
                            sinng = -sinh;
                            cosng = cosh;

                            // point 0
                            point0x = 0;
                            point0y = 0;

                            // point 1
                            point1x = textWidth * cosw; // x
                            point1y = textHeight * sinw; // y

                            //Point 2
                            point2x = textHeight * sinng; // x
                            point2y = textHeight * cosng; // y

                            //Point 3
                            point3x = textWidth * cosw
                                    + textHeight * sinng; // x
                            point3y = textWidth * sinw
                                    + textHeight * cosng; // y

                            // The box spans from the smallest to the largest corner coordinate on
                            // each axis. At 0 degrees the corners are (0,0), (w,0), (0,h) and
                            // (w,h), so the box is w by h.
                            double minx = Math.min(Math.min(point0x, point1x),
                                    Math.min(point2x, point3x));

                            double maxx = Math.max(Math.max(point0x, point1x),
                                    Math.max(point2x, point3x));

                            double miny = Math.min(Math.min(point0y, point1y),
                                    Math.min(point2y, point3y));

                            double maxy = Math.max(Math.max(point0y, point1y),
                                    Math.max(point2y, point3y));

                            // width and height of the image after rotation
                            roatatedWidth = (int) (maxx - minx);
                            roatatedHeight = (int) (maxy - miny);


                            // Same padding as the scale panel: the diagonal rounded up, minus the
                            // longer side, on each side. For 100x60 this gives 117-100=17 and a
                            // 134 square.
                            int iHypotenuse = (int) Math.ceil(Math.sqrt(
                                    Math.pow(textWidth, 2)
                                            + Math.pow(textHeight, 2))
                            );

                            int iPaddingLR = iHypotenuse - sWidth;
                            int iPaddingTB = iPaddingLR;

                            sWidth += (iPaddingLR * 2);
                            sHeight += (iPaddingTB * 2);

                            // get rotate shift of object
                            switch (fiCurCoord.x) {
                                // Column 0 puts the image's left edge at the photo's left, 1
                                // centres the square, and 2 puts the image's right edge at the
                                // photo's right; any other value keeps the old origin. Example,
                                // 100x60 at 0 degrees (square 134, padding 17): column 0 gives
                                // -17, and column 2 on a 400-wide photo gives 400-134+17=283, so
                                // the image spans 300 to 400.
                                case 0:
                                    fiCurObjX = 0 - iPaddingLR -  (textWidth - roatatedWidth)/2;
                                    break;
                                case 1:
                                    fiCurObjX = fimgPhoto.getWidth() / 2 - sWidth / 2;
                                    break;
                                case 2:
                                    fiCurObjX = fimgPhoto.getWidth() - sWidth + iPaddingLR +  (textWidth - roatatedWidth)/2;
                                    break;
                            }

                            // get rotate shift of object
                            switch (fiCurCoord.y) {
                                // Row 0 lifts the square by half its vertical slack, so the
                                // image's top meets the photo's top, and row 2 does the same at
                                // the bottom. Example: a square 134 tall with an image 60 tall
                                // gives -37 for row 0, so the image starts at 37-37=0.
                                case 0:
                                    fiCurObjY = 0 - (sHeight - roatatedHeight)/2;
                                    break;
                                case 1:
                                    fiCurObjY = fimgPhoto.getHeight() / 2 - sHeight / 2;
                                    break;
                                case 2:
                                    fiCurObjY = fimgPhoto.getHeight() - sHeight + (sHeight - roatatedHeight)/2;
                                    break;
                            }

                            int iRightMargin = 0;
                            if ((fiCurObjX + sWidth) > fflPhotoFrame.getWidth())
                                iRightMargin = (fflPhotoFrame.getWidth() - (fiCurObjX + sWidth));
                            int iBottomMargin = 0;
                            if ((fiCurObjY + sHeight) > fflPhotoFrame.getHeight())
                                iBottomMargin = (fflPhotoFrame.getHeight() - (fiCurObjY + sHeight));

                            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
                            flp.gravity = Gravity.TOP | Gravity.LEFT;
                            // Set watermark size
                            flp.width = sWidth;
                            flp.height = sHeight;
                            flp.setMargins(fiCurObjX, fiCurObjY, iRightMargin, iBottomMargin);
                            fimgWM.setLayoutParams(flp);
                            fimgWM.setScaleType(ImageView.ScaleType.FIT_CENTER); // keeps the aspect ratio of the input image
                            fimgWM.setPadding(iPaddingLR, iPaddingTB, iPaddingLR, iPaddingTB);
                            // Set rotation expand
                            int ix = sWidth / 2;
                            int iy = sHeight / 2;
                            // Rotates about the new square's centre using the real angle,
                            // fiCurAngle minus 180.
                            fimgWM.fmRotate.setRotate(fiCurAngle - 180, ix, iy);
                            fimgWM.invalidate();
                        } catch (Exception e) {}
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
     * Loads the tapped saved watermark, highlights its row and enables the option buttons and
     * Save.
     */
    private AdapterView.OnItemClickListener FLvWaterMarkItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            resetDragNDropItems(); // watermark changed
            // For an ArrayAdapter the row id equals its position, which getView compares against
            // to highlight the row.
            fiCurWMIndex = (int)id;
            String sFileName = falFileNames.get(position);
            loadImage(sFileName);
            // Drops the last four characters, the extension, so that Save offers the bare name;
            // savePhoto adds the .png suffix back.
            fsCurWMFile = sFileName.substring(0, sFileName.length() - 4);
            fWaterMarkAdapter.notifyDataSetChanged();
            fbtnOpacity.setEnabled(true);
            fbtnScale.setEnabled(true);
            fbtnAngle.setEnabled(true);
            fbtnPosition.setEnabled(true);
            fbtnSave.setEnabled(true);
        }
    };

    private View.OnClickListener frlPhotoContainerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (fbLvShown)
                hideListView();
        }
    };

    /**
     * Distance between the first two pointers. It is called only after a second pointer has gone
     * down.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Moves the watermark with one finger, and scales and rotates it together with two, all by
     * rewriting fimgWM's layout params.
     */
    private View.OnTouchListener WMTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Retrieve action from event
            int pAction = event.getAction() & MotionEvent.ACTION_MASK;
            switch (pAction) {
                case MotionEvent.ACTION_DOWN:
                    if (fbLvShown)
                        hideListView();
                    if (fbTOptShown)
                        animateHideEdit();
                    fbCanDrag = true;
                    // Raw screen coordinates are used, so the delta does not change as the view
                    // itself moves under the finger.
                    fiCurPointX = (int) event.getRawX();
                    fiCurPointY = (int) event.getRawY();
                    // store object initiate width and height
                    fiPhotoWidth = fimgPhoto.getWidth();
                    // The drag keeps these sizes, taken from the photo view and the watermark at
                    // touch-down.
                    fiObjWidth = fimgWM.getWidth();
                    fiPhotoHeight = fimgPhoto.getHeight();
                    fiObjHeight = fimgWM.getHeight();
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    if (fbLvShown)
                        hideListView();
                    ffOldDistance = spacing(event);
                    // If the fingers are 10 pixels apart or closer, no pinch starts and the
                    // one-finger drag continues unchanged.
                    if (ffOldDistance > 10f) {
                        fiCurPointX = (int) event.getRawX();
                        fiCurPointY = (int) event.getRawY();
                        // store object initiate width and height
                        fiPhotoWidth = fflPhotoFrame.getWidth();
                        // For a pinch, the frame rather than the photo view gives the bounds.
                        fiObjWidth = fimgWM.getWidth();
                        fiPhotoHeight = fflPhotoFrame.getHeight();
                        fiObjHeight = fimgWM.getHeight();
                        // Switches from drag to pinch and tells the panels' engines that the
                        // gesture owns scale and angle.
                        fbCanZoom = true;
                        fbCanDrag = false;
                        setTouchOwned(true);
                        // The 100% size is measured when either side is unset.
                        if (fiActualHeight <= 0 || fiActualWidth <= 0) {
                            fiActualHeight = fimgWM.getHeight() * 2;
                            fiActualWidth = fimgWM.getWidth() * 2;
                        }
                        // slope of the line between both fingers
                        ffCurSlope = (event.getY(1) - event.getY(0)) / (event.getX(1) - event.getX(0));
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (fbCanDrag) {
                        // Hides the navigation bar while dragging. animateNavigator animates only
                        // when visibility actually changes, so repeated moves do nothing to it.
                        animateNavigator(true);
                        int iDiffX = (int) event.getRawX() - fiCurPointX;
                        int iDiffY = (int) event.getRawY() - fiCurPointY;
                        fiCurPointX = (int) event.getRawX();
                        fiCurPointY = (int) event.getRawY();
                        fiCurObjX += iDiffX;
                        fiCurObjY += iDiffY;
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
                        layoutParams.width = fiObjWidth;
                        layoutParams.height = fiObjHeight;
                        // The right and bottom margins are what remains of the photo beside the
                        // watermark, so the params keep the size captured at touch-down. Example:
                        // photo 400 wide with a watermark 100 wide at x 50 gives a right margin of
                        // 250.
                        layoutParams.setMargins(fiCurObjX, fiCurObjY, fiPhotoWidth - (fiCurObjX
                                        + fiObjWidth), fiPhotoHeight
                                        - (fiCurObjY + fiObjHeight));
                        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                        fimgWM.setLayoutParams(layoutParams);
                        fimgWM.invalidate();
                    }
                    else if (fbCanZoom) {
                        ffNewDistance = spacing(event);
                        if (ffNewDistance > 10f) {

                            // Example: fingers moving from 200 to 300 pixels apart give a ratio of
                            // 1.5 and a zoomPercent of 75, a change of +25, so scale 50 becomes
                            // 75.
                            float zoomPercent = (ffNewDistance / ffOldDistance) * 50f;
                            fiTempScale = ((int)zoomPercent  -50);
                            fiTempScale += fiCurScale;
                            // The result is capped at 100. Values of 5 or less are not drawn
                            // below, but fiTempScale keeps them.
                            fiTempScale = (fiTempScale > 100) ? 100 : fiTempScale;
                            // Limit scaling of the object on the viewport
                            if (fiTempScale > 5 && fiTempScale <= 100) {
                                // Keeps an open scale slider in step with the pinch.
                                if (fGraphScaleEngine != null)
                                    fGraphScaleEngine.setScale(fiTempScale);

                                int iHeight = (int) (0.01 * fiTempScale * fiActualHeight);
                                int iWidth = (int) (0.01 * fiTempScale * fiActualWidth);

                                int iHypotenuse = (int) Math.ceil(Math.sqrt(
                                        Math.pow(iWidth, 2)
                                        + Math.pow(iHeight, 2))
                                );
                                int sWidth = ((iWidth > iHeight) ? iWidth : iHeight);
                                int sHeight = sWidth;

                                // The pinch pads each side by half of the extra diagonal. Example:
                                // 100x60 gives a diagonal of 117, padding (117-100)/2=8 and a 116
                                // square, smaller than the scale panel's 134.
                                int iPaddingLR = (iHypotenuse - sWidth) / 2;
                                int iPaddingTB = (iHypotenuse - sHeight) / 2;

                                sWidth += (iPaddingLR * 2);
                                sHeight += (iPaddingTB * 2);

                                if (sWidth > 20) {
                                    if (fbFirstRotateZoom) {
                                        fbFirstRotateZoom = false;
                                        fiCurObjX -= ((sWidth - fiObjWidth) / 2);
                                        fiCurObjY -= ((sHeight - fiObjHeight) / 2);
                                    }
                                    int iRightMargin = 0;
                                    if ((fiCurObjX + sWidth) > fflPhotoFrame.getWidth())
                                        iRightMargin = (fflPhotoFrame.getWidth() - (fiCurObjX + sWidth));
                                    int iBottomMargin = 0;
                                    if ((fiCurObjY + sHeight) > fflPhotoFrame.getHeight())
                                        iBottomMargin = (fflPhotoFrame.getHeight() - (fiCurObjY + sHeight));

                                    // The new square becomes the stored object size, which the
                                    // rotation centre and the next re-centring use.
                                    fiObjWidth = sWidth;
                                    fiObjHeight = sHeight;

                                    FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
                                    // Set watermark size
                                    flp.width = fiObjWidth;
                                    flp.height = fiObjHeight;
                                    flp.setMargins(fiCurObjX, fiCurObjY, iRightMargin, iBottomMargin);
                                    flp.gravity = Gravity.TOP | Gravity.LEFT;
                                    fimgWM.setLayoutParams(flp);
                                    fimgWM.setScaleType(ImageView.ScaleType.FIT_CENTER); // keeps the aspect ratio of the input image
                                    fimgWM.setPadding(iPaddingLR, iPaddingTB, iPaddingLR, iPaddingTB);
                                }
                            }

                            // Rotation angle from the change in slope of the line between both fingers:
                            // atan((newSlope - oldSlope) / (1 + oldSlope * newSlope))
                            float iNewSlope = (event.getY(1) - event.getY(0)) / (event.getX(1) - event.getX(0));
                            // The tangent difference formula is used. Fingers with the same x give
                            // an infinite float slope, not an exception.
                            double slopes = (iNewSlope - ffCurSlope) / (1 + ffCurSlope * iNewSlope);
                            double angleR = Math.atan(slopes);
                            // atan gives radians, and multiplying by 360/PI gives twice the degree
                            // value. Example: an atan of PI/8 (22.5 degrees) gives 45. A negative
                            // result is moved into the 0 to 360 range.
                            fdPrimeAngle = (360 / Math.PI) * angleR;
                            if (fdPrimeAngle < 0)
                                fdPrimeAngle += 360f;

                            // Adds the committed angle, wraps the sum into 0 to 359, and maps
                            // values above 180 to negatives. Example: a committed 200 plus 100
                            // from the pinch gives 300, which becomes -60.
                            int iNewAngle = ((int) (fdPrevAngle + fdPrimeAngle) % 360);
                            iNewAngle = (iNewAngle > 180) ? iNewAngle - 360 : iNewAngle;
                            // Rotates about the centre of the last stored object size.
                            int ix = fiObjWidth / 2;
                            int iy = fiObjHeight / 2;
                            fimgWM.fmRotate.setRotate(iNewAngle, ix, iy);
                            fimgWM.invalidate();
                            // Stored with the +180 offset, and an angle slider that was opened
                            // follows it.
                            fiCurAngle = 180 + iNewAngle;
                            // set angle to engine
                            if (fAngleEngine != null)
                                fAngleEngine.setAngle(fiCurAngle);
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // Brings the navigation bar back.
                    animateNavigator(false);
                    fbCanDrag = false;
                    // Finger up commits the gesture rotation, and the temporary pinch scale when a
                    // pinch ran; a plain drag keeps the current scale.
                    if (fbCanZoom)
                        fiCurScale = fiTempScale;
                    fbCanZoom = false;
                    setTouchOwned(false);
                    // The next resize re-centres again. The pinch's rotation is folded into
                    // fdPrevAngle; a plain drag leaves it unchanged, because fdPrimeAngle stays 0.
                    fbFirstRotateZoom = true;
                    fdPrevAngle += fdPrimeAngle;
                    fdPrimeAngle = 0;
                    break;
            }
            // Returns true for every action, so the view keeps receiving the rest of the gesture.
            return true;
        }
    };


    /**
     * Passes the flag to whichever of the two engines exist. It is true while a pinch is active
     * and false when the pinch ends or the scale panel opens.
     */
    private void setTouchOwned (boolean aOwned) {
        if (fGraphScaleEngine != null)
            fGraphScaleEngine.setTouchOwned(aOwned);
        if (fAngleEngine != null)
            fAngleEngine.setTouchOwned(aOwned);
    }

    /**
     * Puts placement, scale 50, opacity 255, angle 180 (no rotation) and padding back to their
     * defaults, and clears the 100% size so it is measured again. fdPrevAngle and fiCurCoord are
     * kept. The view's rotation matrix is not touched here; callers reset fmRotate after setting
     * the new image.
     */
    private void resetDragNDropItems() {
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
        // Caught in case fimgWM was never created.
        try {
            fimgWM.setPadding(0, 0, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag changes together with the slide, so onBackPressed and the touch handler see the new
     * state right away.
     */
    private void hideListView() {
        fbLvShown = false;
        animateHideWM(frlListViewContainer);
    }

    private void showListView() {
        fbLvShown = true;
        animateShowWM(frlListViewContainer);
    }

    /**
     * Starts the slide-in animation on the panel and makes it visible. The wrappers below also
     * keep the matching flag.
     */
    private void animateShowWM(View v) {
        Animation slideToTOp = AnimationUtils.loadAnimation(this, R.anim.slidetotop);
        v.startAnimation(slideToTOp);
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Starts the slide-out animation on the panel and sets it to GONE.
     */
    private void animateHideWM(View v) {
        Animation slideToBottom = AnimationUtils.loadAnimation(this, R.anim.slidetobottom);
        v.startAnimation(slideToBottom);
        v.setVisibility(View.GONE);
    }

    private void animateHideEdit() {
        fbTOptShown = false;
        animateHideWM(frlEditContainer);
    }

    private void animateShowEdit() {
        fbTOptShown = true;
        animateShowWM(frlEditContainer);
    }

    /**
     * If the editor panel is already showing, it is hidden first, so switching between option
     * panels replays the slide-in.
     */
    private void animateShowEditText() {
        if (fbTEdtShown)
            animateHideEditText();
        fbTEdtShown = true;
        Animation slideInLeft = AnimationUtils.loadAnimation(this, R.anim.slidein_right);
        frlEditGraphContaner.startAnimation(slideInLeft);
        frlEditGraphContaner.setVisibility(View.VISIBLE);
    }

    private void animateHideEditText() {
        fbTEdtShown = false;
        Animation slideOutLeft = AnimationUtils.loadAnimation(this, R.anim.slideout_left);
        frlEditGraphContaner.startAnimation(slideOutLeft);
        frlEditGraphContaner.setVisibility(View.GONE);
    }

    /**
     * Animates only on a real change of visibility; any other call does nothing.
     */
    private void animateNavigator(boolean bHideNavigator) {
        if (bHideNavigator && frlNavigationContainer.getVisibility() == View.VISIBLE) {
            Animation slideToTop = AnimationUtils.loadAnimation(this, R.anim.slidetobottom);
            frlNavigationContainer.startAnimation(slideToTop);
            frlNavigationContainer.setVisibility(View.GONE);
        } else if (!bHideNavigator && frlNavigationContainer.getVisibility() == View.GONE) {
            Animation slideToBottom = AnimationUtils.loadAnimation(this, R.anim.slidetotop);
            frlNavigationContainer.startAnimation(slideToBottom);
            frlNavigationContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Draws the watermark view, at its on-screen size with padding, into an ARGB bitmap and writes
     * it as <name>.png in the watermark storage, then records its placement. Returns false if
     * drawing or writing fails. A database failure still returns true, because the file already
     * exists.
     */
    private boolean savePhoto(String aFileName, int aQuality) {
        try {
            // A view with zero width or height makes createBitmap throw, which the outer catch
            // turns into false.
            Bitmap bmp = Bitmap.createBitmap(fimgWM.getWidth(), fimgWM.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            fimgWM.draw(c);
            String sFileName = CommonsLib.getWMStorage(this) + "/" + aFileName + ".png";
            FileOutputStream out = new FileOutputStream(sFileName);
            // PNG is lossless, so the quality argument has no effect here.
            bmp.compress(Bitmap.CompressFormat.PNG, aQuality, out);
            out.close();
            // Asks the media scanner to index the new file.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + sFileName)));
            SQLiteDatabase sdb = null;
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = new Date();
                sdb = openOrCreateDatabase("iwatermark", SQLiteDatabase.OPEN_READWRITE, null);
                ContentValues insertValues = new ContentValues();
                // The photo's reference size is stored together with the position, so loadImage
                // can scale the position to a photo of another size.
                insertValues.put("filename", aFileName + ".png");
                insertValues.put("position_x", fiCurObjX);
                insertValues.put("position_y", fiCurObjY);
                insertValues.put("reference_width", fimgPhoto.getWidth());
                insertValues.put("reference_height", fimgPhoto.getHeight());
                insertValues.put("wm_width", fimgWM.getWidth());
                insertValues.put("wm_height", fimgWM.getHeight());
                insertValues.put("coordx", fiCurCoord.x);
                insertValues.put("coordy", fiCurCoord.y);
                insertValues.put("wtype", "0"); // 0 = graphic watermark
                insertValues.put("opacity_", fiCurOpacity + "");
                insertValues.put("scale_", fiCurScale + "");
                insertValues.put("angle_", fiCurAngle + "");
                insertValues.put("date_modified_", dateFormat.format(date));
                // If the insert is ignored because of a conflict, the update that follows writes
                // the new values into the row with that name. When the insert succeeds, the update
                // rewrites the same values.
                sdb.insertWithOnConflict("watermarks", null, insertValues, SQLiteDatabase.CONFLICT_IGNORE);
                // filename is removed so it is not part of the update's SET list; it is used only
                // in the WHERE clause.
                insertValues.remove("filename");
                // Update if insert is ignored
                sdb.update("watermarks", insertValues, "filename=?", new String[]{aFileName + ".png"});
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            } finally {
                if (sdb != null)
                    sdb.close();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the names of files in the watermark storage that also appear as graphic-watermark
     * rows, newest file first by modification time. An unreadable folder gives an empty list.
     */
    private ArrayList<String> getFileList() {
        ArrayList<String> FileList = new ArrayList<String>();
        FileFinder FFinder = new FileFinder(this);
        String sPathSD = CommonsLib.getWMStorage(this);
        File sFileNamesSD[] = FFinder.getFiles(sPathSD, null);
        ArrayList<String> sSelFileNamesSD = new ArrayList<String>();
        ArrayList<String> sGraphWMNamesDB = getGraphList();
        if (sFileNamesSD != null) {
            Arrays.sort(sFileNamesSD, new Comparator<File>(){
                @Override
                public int compare(File lhs, File rhs) {
                    // Compares rhs with lhs to sort in descending order, so the newest file comes
                    // first.
                    return Long.valueOf(rhs.lastModified()).compareTo(lhs.lastModified());
                }});
            // keep only the files that are registered as graphic watermarks
            int n = 0;
            for (n = 0; n < sFileNamesSD.length; n++) {
                // A file name that appears twice in the database rows is added twice.
                if (sGraphWMNamesDB.size() > 0) {
                    for (int i = 0; i < sGraphWMNamesDB.size(); i ++) {
                        if (sGraphWMNamesDB.get(i).equals(sFileNamesSD[n].getName())) {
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
     * Returns the filenames of rows with wtype 0, oldest date first. Any database error stops the
     * read and returns what was collected so far, which may be nothing.
     */
    private ArrayList<String> getGraphList() {
        ArrayList<String> FileList = new ArrayList<String>();
        SQLiteDatabase sdb = null;
        try {
            sdb = openOrCreateDatabase("iwatermark", SQLiteDatabase.OPEN_READWRITE, null);
            String squery = "SELECT * FROM watermarks WHERE wtype = 0 ORDER BY date_modified_";
            Cursor c = sdb.rawQuery(squery, null);
            while (c.moveToNext()) {
                FileList.add(c.getString(c.getColumnIndex("filename")));
            }
            c.close();
        } catch (Exception e) {
            e.getMessage();
        } finally {
            if (sdb != null)
                sdb.close();
        }
        return FileList;
    }

    /**
     * Sets a saved watermark and restores its stored position, scaled to the current photo size.
     * The image is first set with WRAP_CONTENT so the view measures at the image's own size; the
     * measured callback then reads that size and places the view.
     */
    private void loadImage(final String aFileName) {
        try {
            // Sizes the photo frame to the photo view's current size, centred in its container.
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(frlPhotoContainer.getLayoutParams());
            rlp.width = fimgPhoto.getWidth();
            rlp.height = fimgPhoto.getHeight();
            rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
            fflPhotoFrame.setLayoutParams(rlp);
            fimgWM.setOnWMMeasuredListener(new WMImageView.OnWMMeasuredListener() {
                @Override
                public void onWMMeasured(ImageView img) {
                    // The listener removes itself, so later measures do not move the watermark
                    // back.
                    fimgWM.setOnWMMeasuredListener(null);
                    fiObjWidth = img.getMeasuredWidth();
                    fiObjHeight = img.getMeasuredHeight();
                    int iObjX = 0;
                    int iObjY = 0;
                    int iRefWidth = 0;
                    int iRefHeight = 0;
                    SQLiteDatabase sdb = null;
                    try {
                        sdb = openOrCreateDatabase("iwatermark", SQLiteDatabase.OPEN_READWRITE, null);
                        String squery = "SELECT * FROM watermarks WHERE filename=?";
                        Cursor c = sdb.rawQuery(squery, new String[]{aFileName});
                        // With no matching row, position and reference size stay 0, so the origin
                        // is not rescaled.
                        if (c.moveToFirst()) {
                            iObjX = c.getInt(c.getColumnIndex("position_x"));
                            iObjY = c.getInt(c.getColumnIndex("position_y"));
                            iRefWidth = c.getInt(c.getColumnIndex("reference_width"));
                            iRefHeight = c.getInt(c.getColumnIndex("reference_height"));
                        }
                        c.close();
                    } catch (Exception e) {

                    } finally {
                        if (sdb != null)
                            sdb.close();
                    }
                    // scale the stored position to the current photo size
                    int iNewWidth = fimgPhoto.getMeasuredWidth();
                    int iNewHeight = fimgPhoto.getMeasuredHeight();
                    int iOldWidth = iRefWidth;
                    int iOldHeight = iRefHeight;
                    // A stored 0 is treated as 1 before scaling. Example: x 100 saved on a
                    // 400-wide photo and shown on an 800-wide one gives 200, while a stored x 0
                    // gives (800/400)*1 = 2.
                    float iOldWx = (iObjX == 0) ? 1 : (float) iObjX;
                    float iOldWy = (iObjY == 0) ? 1 : (float) iObjY;
                    // Without a stored reference size, fiCurObjX/Y keep their values, which the
                    // list click has already reset to 0.
                    if (iOldWidth > 0 && iOldHeight > 0) {
                        fiCurObjX = (int) ((iNewWidth / (float) iOldWidth) * iOldWx);
                        fiCurObjY = (int) ((iNewHeight / (float) iOldHeight) * iOldWy);
                    }
                    FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
                    // The right and bottom margins are what remains of the photo beside the
                    // watermark, so the measured size is kept.
                    flp.setMargins(
                            fiCurObjX,
                            fiCurObjY,
                            fimgPhoto.getWidth() - (fiCurObjX + fiObjWidth),
                            fimgPhoto.getHeight() - (fiCurObjY + fiObjHeight));
                    flp.gravity = Gravity.TOP | Gravity.LEFT;
                    flp.width = fiObjWidth;
                    flp.height = fiObjHeight;
                    fimgWM.setLayoutParams(flp);
                    fimgWM.setScaleType(ImageView.ScaleType.FIT_CENTER); // keeps the aspect ratio of the input image
                }
            });
            // reset margins, top-left gravity
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
            flp.setMargins(0, 0, 0, 0);
            flp.gravity = Gravity.TOP | Gravity.LEFT;
            flp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            flp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            fimgWM.setLayoutParams(flp);
            String sPath = CommonsLib.getWMStorage(this) + "/" + aFileName;
            Bitmap bmp = CommonsLib.getRotatedImage(this, sPath);
            fimgWM.setImageBitmap(bmp);
            fimgWM.setAdjustViewBounds(true);
            fimgWM.setScaleType(ImageView.ScaleType.FIT_CENTER); // keeps the aspect ratio of the input image
            // Clears any earlier rotation, matching the reset angle.
            fimgWM.fmRotate.reset();
        } catch (Exception e) {
        }
    }

    /**
     * Starts the system picker for images in external media; the result arrives in
     * onActivityResult under RC_PICK.
     */
    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, RC_PICK);
    }

    /**
     * Returns whether image read access is granted, and requests it with request code 5 when it is
     * not. It checks READ_MEDIA_IMAGES from API 33, READ_EXTERNAL_STORAGE from API 23 to 32, and
     * nothing below 23. The caller ignores the return value and relies on the next tap.
     */
    private boolean permissionReadExternalStorage () {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (checkSelfPermission(android.Manifest.permission.READ_MEDIA_IMAGES)
                        == PackageManager.PERMISSION_GRANTED) {
                    Log.v(TAG,getString(R.string.Permission));
                    return true;
                } else {
                    Log.v(TAG,getString(R.string.NotPermission));
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_MEDIA_IMAGES}, 5);
                    return false;
                }
            }

            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG,getString(R.string.Permission));
                return true;
            } else {
                Log.v(TAG,getString(R.string.NotPermission));
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 5);
                return false;
            }
        }
        else {
            return true;
        }
    }

    /**
     * Names the capture IMG_<date>_<time>.jpg in CommonsLib.getSPStorage() and passes it to the
     * camera as EXTRA_OUTPUT. The camera then writes the full-size photo to that file instead of
     * returning a thumbnail.
     */
    private void scanImage() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String sFile = "IMG_" + sdf.format(date) + ".jpg";
        // Kept in a field because onActivityResult reads the capture path from here, and
        // onSaveInstanceState preserves it.
        ffScanFile = new File(CommonsLib.getSPStorage(), sFile);
        Uri outputFileUri = Uri.fromFile(ffScanFile);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, outputFileUri);
        startActivityForResult(intent, RC_SCAN);
    }

    /**
     * Returns whether camera access is granted, and requests it with request code 6 when it is
     * not; below API 23 it returns true.
     */
    private boolean PermissionCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG,getString(R.string.Permission));
                return true;
            } else {
                Log.v(TAG,getString(R.string.NotPermission));
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 6);
                return false;
            }
        }
        else {
            return true;
        }
    }

    /**
     * Shows each saved watermark's name with delete and edit icons, and highlights the selected
     * row. Its falFileNames is the same list as the activity's field, which it hides inside this
     * class.
     */
    private class WaterMarkAdapter extends ArrayAdapter<String> {

        public ArrayList<String> falFileNames;
        public WaterMarkAdapter(Context context, int textViewResourceId,
                                ArrayList<String> items) {
            super(context, textViewResourceId, items);
            this.falFileNames = items;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            View v = view;
            boolean bReInflate = false;
            int totalWM = falFileNames.size();
            int totalDefWM;
            // The last 20 positions get no edit icon. Example: 25 entries give 5, so positions 5
            // to 24 hide it. With 20 or fewer entries the value is 0 or below, so every row hides
            // it.
            totalDefWM = totalWM-20;

            // re-inflate views that carry a selection background
            if (v == null) {
                bReInflate = true;
            } else if (v.getBackground() instanceof ColorDrawable) {
                // A recycled view whose background is a ColorDrawable, which is what
                // setBackgroundColor leaves on the highlighted row, is inflated anew instead of
                // reused, because the highlight is never cleared.
                bReInflate = true;
            }

            if (bReInflate) {
                LayoutInflater vi;
                vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.photostore_item, null);
            }

            final String sFileName = falFileNames.get(position);
            if (sFileName != null) {
                final ImageView imgDelete = (ImageView)v.findViewById(R.id.photo_item_img_delete);
                imgDelete.setTag(sFileName);
                imgDelete.setImageResource(R.drawable.minus);
                final ImageView imgEdit = (ImageView)v.findViewById(R.id.photo_item_img_edit);
                imgEdit.setTag(sFileName);
                imgEdit.setImageResource(R.drawable.edit);
                // The row's position is captured at bind time, and the click handlers read the
                // name again through it when clicked.
                final int fPos = position;
                imgDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final int fIPos = fPos;
                        final String sFileName = falFileNames.get(fPos);
                        // Asks for confirmation. Only the positive button deletes, and the cancel
                        // button has no listener.
                        AlertMe(
                                getString(R.string.deletewatermarkboxtitle),
                                String.format(getString(R.string.deletewatermarkboxmessage), sFileName),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Deletes only when the file exists; otherwise the list is
                                        // left as it is.
                                        File f = new File(CommonsLib.getWMStorage(WaterMarkGraphActivity.this) + "/" + sFileName);
                                        if (f.exists()) {
                                            f.delete();
                                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + f.getAbsolutePath())));
                                            // The row is removed by the position captured when the
                                            // row was bound. The selection is cleared only when
                                            // that same index was selected; a selection after the
                                            // deleted row moves up with it.
                                            fWaterMarkAdapter.falFileNames.remove(fIPos);
                                            // If the deleted item is currently shown, remove the preview image
                                            if (fiCurWMIndex == fIPos) {
                                                fimgWM.setImageDrawable(null);
                                                fbtnOpacity.setEnabled(false);
                                                fbtnScale.setEnabled(false);
                                                fbtnAngle.setEnabled(false);
                                                fbtnPosition.setEnabled(false);
                                                fiCurWMIndex = -1;
                                            } else if (fiCurWMIndex > fIPos) {
                                                fiCurWMIndex--;
                                            }
                                            // image was deleted, refresh listview
                                            fWaterMarkAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }, null);

                        // Refreshes the list as soon as the dialog opens, before any choice is
                        // made.
                        fWaterMarkAdapter.notifyDataSetChanged();
                    }
                });
                imgEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final int fIPos = fPos;
                        final String sFileName = falFileNames.get(fPos);
                        // Opens the edit screen for this file. When it returns RESULT_OK,
                        // onActivityResult reloads the list.
                        Intent intent = new Intent(WaterMarkGraphActivity.this, WaterMarkEditGraphActivity.class);
        				intent.putExtra("sFileName", sFileName);
        				startActivityForResult(intent, RC_EDIT);
                    }
                });
                if (position >= totalDefWM) {
                    imgEdit.setVisibility(View.INVISIBLE);
                } else {
                    imgEdit.setVisibility(View.VISIBLE);
                }
                TextView tvTitle = (TextView)v.findViewById(R.id.photo_item_title);
                tvTitle.setText(sFileName.substring(0, sFileName.length() - 4));
            }

            // This colour is what the re-inflate check above detects when the view is recycled.
            if (position == fiCurWMIndex)
                v.setBackgroundColor(0xFF657383);
            return v;
        }
    }

    /**
     * Hides the keyboard when a finger lifts or moves outside the focused EditText, skipping views
     * whose class is under android.webkit, then lets the event through normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View view = getCurrentFocus();
        if (view != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE)
                && view instanceof EditText && !view.getClass().getName().startsWith("android.webkit.")) {
            int scrcoords[] = new int[2];
            view.getLocationOnScreen(scrcoords);
            // Converts the raw screen point into the EditText parent's coordinates, to compare
            // with getLeft and getRight. Example: a field at left 20 in its parent and at 50 on
            // screen, touched at raw x 40, gives 40+20-50=10, which is left of 20 and so outside.
            float x = ev.getRawX() + view.getLeft() - scrcoords[0];
            float y = ev.getRawY() + view.getTop() - scrcoords[1];
            if (x < view.getLeft() || x > view.getRight() || y < view.getTop()
                    || y > view.getBottom())
                ((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                        this.getWindow().getDecorView().getApplicationWindowToken(), 0);
        }
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Dismisses the shared progress dialog and the last AlertMe dialog, so no dialog window stays
     * attached to the destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Dialog.isProgressShowing()) {
            Dialog.dismissProgress();
        }

        if (alertMeDialog != null) {
            if (alertMeDialog.isShowing()) {
                alertMeDialog.dismiss();
            }
        }
    }

    /**
     * Shows a message with a single button, putting the given listener on the negative button. A
     * BadTokenException, raised when the activity's window is no longer valid, is caught, and
     * alertMeDialog keeps its previous value.
     */
    public void AlertMe(String ATitle, String Alert, DialogInterface.OnClickListener Listener) {
        AlertDialog.Builder ab2 = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        ab2.setTitle(ATitle);
        ab2.setMessage(Alert);
        ab2.setNegativeButton(getString(R.string.picktextpanelok), Listener);
        try {
            alertMeDialog = ab2.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * Two-button form used for delete confirmation: the first listener goes on the confirm button
     * and the second on cancel, with the same handling of BadTokenException.
     */
    public void AlertMe(String ATitle, String Alert, DialogInterface.OnClickListener ListenerPos,
                        DialogInterface.OnClickListener ListenerNeg) {
        AlertDialog.Builder ab2 = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        ab2.setTitle(ATitle);
        ab2.setMessage(Alert);
        ab2.setPositiveButton(getString(R.string.deletewatermarkboxok), ListenerPos);
        ab2.setNegativeButton(getString(R.string.deletewatermarkboxcancel), ListenerNeg);
        try {
            alertMeDialog = ab2.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }
}
