/*
 * Lets the user choose a watermark image, drag, pinch-scale and twist it over a photo, then burn
 * it into a full-size copy of that photo and save it to the library or hand it to an email or
 * social-sharing app. Photos come one at a time from SelectedImages: loadPhotoImage shows the
 * current one, and a one-shot pre-draw listener sizes the frame and places the watermark once
 * layout is known. The save menu sets fiCommand and starts SavePhotoTask, which runs
 * watermarkImage off the UI thread and then lets SaveDoneWork choose the follow-up. With more
 * photos queued, the done dialog advances through loadNextImage, and batch mode either loops in
 * BatchPhotoTask or re-shares each photo from onResume. The touch handler, the layout listeners
 * and watermarkImage share the position and size fields, and watermarkImage reads fiCurObjX/Y as
 * the watermark's offset on the displayed photo.
 */
package com.brarevo.iwatermark;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.FloatMath;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.brarevo.iwatermark.creategraphicengine.WMImageView;
import com.brarevo.iwatermark.objects.FileData;
import com.brarevo.iwatermark.objects.SelectedImages;
import com.brarevo.iwatermark.utils.ActivityFinder;
import com.brarevo.iwatermark.utils.CommonsLib;
import com.brarevo.iwatermark.utils.Dialog;
import com.brarevo.iwatermark.utils.Exif;
import com.brarevo.iwatermark.utils.FileFinder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.sanselan.formats.tiff.constants.TagInfo;

public class WaterMarkPhotoActivity extends SherlockActivity {
	/**
	 * JPEG/PNG quality passed to Bitmap.compress, on its 0 to 100 scale.
	 */
	private final int PQ_TOP = 95;
	/**
	 * Command codes held in fiCommand; COM_SAVETOLIB through COM_UPINSTAGRAM equal the item
	 * positions 0 to 4 that FItemClick receives from the save menu.
	 */
	private final int COM_NONE = -1;
	private final int COM_SAVETOLIB = 0;
	private final int COM_EMAIL = 1;
	private final int COM_UPFACEBOOK = 2;
	private final int COM_UPTWITTER = 3;
	private final int COM_UPINSTAGRAM = 4;
	private Button fbtnHome;
	private Button fbtnWaterMarks;
	private Button fbtnSave;

	private ImageView fimgPhoto;
	private WMImageView fimgWM;
	private RelativeLayout frlPhotoContainer;
	private FrameLayout fflPhotoFrame;
	private String fsTMPPhotoFileName;
	private SaveAdapter fSaveAdapter;
	private SaveAdapter2 fSaveAdapter2;
	private RelativeLayout frlListViewContainer;
	private RelativeLayout frlNavigationContainer;
	private ListView flvWaterMarks;
	private WaterMarkAdapter fWaterMarkAdapter;

	private ArrayList<String> falSaveItems;
	private ArrayList<String> falFileNames;
	/**
	 * Set by FItemClick before a save starts, and read afterwards by getSaveTitle, SaveDoneWork,
	 * onResume and foclSaveDoneClick to decide what happens after each save.
	 */
	private int fiCommand = COM_NONE;
	/**
	 * True once the user picks the batch entry in the done dialog; the Next and cancel choices
	 * clear it again.
	 */
	private boolean fbBatchProcess = false;
	/**
	 * Set only after a share activity has started, so that onResume, on the user's return, can
	 * show the follow-up dialog for a single image.
	 */
	private boolean fbWentOutToShare = false;
	/**
	 * Id of the tapped watermark row, which equals its position in this ArrayAdapter; the adapter
	 * highlights the matching row, and -1 highlights none.
	 */
	private int fiCurWMIndex = -1;
	// Also read by the batch save's worker thread.
	private volatile boolean fbPreDraw = false;
	/**
	 * Mirrors whether the watermark list panel is visible, so the show and hide animations run
	 * only on a real change.
	 */
	private boolean fbLvShown = false;

	/**
	 * Drag state: fiCurObjX/Y are the watermark's left and top margins inside the photo frame in
	 * view pixels, fiCurPointX/Y the last raw touch point, and the width/height pairs the sizes
	 * used to derive right and bottom margins.
	 */
	private boolean fbCanDrag = false;
	private int fiCurObjX = 0;
	private int fiCurObjY = 0;
	private int fiCurPointX = 0;
	private int fiCurPointY = 0;
	private int fiObjWidth = 0;
	private int fiPhotoWidth = 0;
	private int fiObjHeight = 0;
	private int fiPhotoHeight = 0;

	/**
	 * Pinch state: ffOldDistance is the finger spacing when the second finger went down, and
	 * fiActualWidth/Height is the base size that the pinch ratio is applied to.
	 */
	private boolean fbCanZoom = false;
	private float ffOldDistance = 0f;
	private float ffNewDistance = 0f;
	private int fiActualWidth = 0;
	private int fiActualHeight = 0;

	/**
	 * Rotation state: ffCurSlope is the slope between the two fingers at pinch start, fdPrevAngle
	 * the angle accumulated from finished gestures, and fdPrimeAngle the angle of the gesture in
	 * progress.
	 */
	private float ffCurSlope = 0;
	private double fdPrevAngle = 0;
	private double fdPrimeAngle = 0;
	private boolean fbFirstRotateZoom = true;
	
	/**
	 * Displayed photo size captured by loadNextImage just before the next photo loads, so that the
	 * pre-draw listener can carry the watermark position over proportionally.
	 */
	private int fiPrevPhotoWidth = 0;
	private int fiPrevPhotoHeight = 0;
	
	private FileData fData;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.watermark);

		populateSaveItems();
		populateSaveDoneItems();
		initialResources();

		// Opens the watermark list 200 ms after creation by simulating a tap on its button; the
		// post lets onCreate return first.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				fbtnWaterMarks.performClick();			
			}
			
		}, 200);
	}
	
	@Override
	public void onResume() {
		// The success title is worked out up front because the batch branch below shows it once
		// the queue is empty.
		String sMessage = getSaveTitle(true);

		// On return from a share app in batch mode, the next image is loaded and shared; with
		// nothing left, the screen closes with RESULT_OK. A batch to the library runs on in
		// BatchPhotoTask.
		if (fbBatchProcess && fiCommand != COM_SAVETOLIB) {
			if (SelectedImages.hasNext()) {
				// The 500 ms delay passed to SavePhotoTask gives the newly loaded photo time to be
				// laid out before watermarkImage reads the view sizes.
				loadNextImage();
				(new SavePhotoTask()).execute(500);
			}
			else {
				// Batch sharing has run out of photos, so the final OK both closes the dialog and
				// ends the screen with RESULT_OK.
				AlertMe(getString(R.string.exportmessage2), sMessage,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								setResult(RESULT_OK);
								finish();															
							}
				});
			}
		}
		else if (fbWentOutToShare && !fbBatchProcess) {
			// Back from a share app with a single image: the follow-up dialog is shown with no
			// delay. The flag stays set until the done dialog's Next or cancel choice clears it.
			showSaveAlert(false);
		}
		
		super.onResume();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action-bar up arrow behaves like the home button and cancels the screen.
		switch (item.getItemId()) {
			case android.R.id.home:
				HomeWork();
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/*--------------------------------------------------------------------------
	*	initialResources
	*/
	private void initialResources() {		
		// The watermark view is built in code and added to the same frame as the photo, with
		// wrap-content size and top-left gravity, so its left and top margins alone position it
		// over the photo.
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setSubtitle(R.string.watermarkbutton1);
				
		FrameLayout fl = (FrameLayout) findViewById(R.id.wm_flPhotoContainer);
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fl.getLayoutParams());
		flp.setMargins(0, 0, 0, 0);
		flp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
		flp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
		flp.gravity = Gravity.LEFT | Gravity.TOP;

		fimgWM = new WMImageView(this);
		fimgWM.setAdjustViewBounds(true);
		fimgWM.setOnTouchListener(WMTouch);
		fl.addView(fimgWM, flp);
		
		fimgPhoto = (ImageView) findViewById(R.id.wm_imgPhoto);
		
		frlNavigationContainer = (RelativeLayout) findViewById(R.id.wm_navigatorContainer);
		
		frlPhotoContainer = (RelativeLayout) findViewById(R.id.wm_PhotoContainer);		
		frlPhotoContainer.setOnClickListener(frlPhotoContainerClick);
		
		fflPhotoFrame = (FrameLayout) findViewById(R.id.wm_flPhotoContainer);

		fbtnHome = (Button) findViewById(R.id.wm_btnHome);
		fbtnHome.setOnClickListener(FButtonClick);
	
		fbtnWaterMarks = (Button) findViewById(R.id.wm_btnWaterMarks);
		fbtnWaterMarks.setOnClickListener(FButtonClick);
		
		fbtnSave = (Button) findViewById(R.id.wm_btnSave);
		// Save stays disabled until a watermark row is tapped; FLvWaterMarkItemClick enables it.
		fbtnSave.setEnabled(false);
		fbtnSave.setOnClickListener(FButtonClick);
				
		// The list shows bare file names, newest first; loadWMImage rebuilds the full path from
		// getWMStorage.
		falFileNames = getFileList();
		fWaterMarkAdapter = new WaterMarkAdapter(WaterMarkPhotoActivity.this, R.layout.photostore_item, falFileNames);
		frlListViewContainer = (RelativeLayout) findViewById(R.id.wm_ListViewContainer);

		flvWaterMarks = (ListView) findViewById(R.id.wm_lvWaterMarks);	
		flvWaterMarks.setOnItemClickListener(FLvWaterMarkItemClick);
		flvWaterMarks.setAdapter(fWaterMarkAdapter);

		// Loaded last because the pre-draw listener it installs needs the photo, frame and
		// watermark views already looked up.
		loadPhotoImage();
	}
	
	/*--------------------------------------------------------------------------
	*	populateSaveItems
	*/
	private void populateSaveItems() {
		// The order of these titles must match the item positions in FItemClick (0 save, 1 email,
		// 2 to 4 social apps, 5 done), and SaveAdapter picks icons by comparing these same
		// strings.
		falSaveItems = new ArrayList<String>();
		falSaveItems.add(getString(R.string.saveas_6normaltitle));
		falSaveItems.add(getString(R.string.saveas_7normaltitle));
		falSaveItems.add(getString(R.string.saveas_31normaltitle));
		falSaveItems.add(getString(R.string.saveas_38normaltitle));
		falSaveItems.add(getString(R.string.saveas_75normaltitle));
		falSaveItems.add(getString(R.string.saveas_45normaltitle));
		fSaveAdapter = new SaveAdapter(this, 0, falSaveItems);
	}
	
	/*--------------------------------------------------------------------------
	*	populateSaveDoneItems
	*/
	private void populateSaveDoneItems() {
		// Positions 0 and 1 in this list are the Next and batch choices that foclSaveDoneClick
		// switches on.
		ArrayList<String> alDoneItems = new ArrayList<String>();
		alDoneItems.add(getString(R.string.exportmessage15));
		alDoneItems.add(getString(R.string.exportmessage16));
		fSaveAdapter2 = new SaveAdapter2(this, 0, alDoneItems);
	}
	
	/*--------------------------------------------------------------------------
	 *	getSaveTitle
	 */
	private String getSaveTitle(boolean bSuccess) {
		// An empty string is returned for COM_NONE, or for any value with no case here.
		String s = "";
		
		switch (fiCommand) {
			case COM_SAVETOLIB:
				s = bSuccess ? getString(R.string.exportmessage6) : getString(R.string.exportmessage7);
				break;
			case COM_EMAIL:
				s = bSuccess ? getString(R.string.exportmessage6) : getString(R.string.exportmessage7);
				break;
			case COM_UPFACEBOOK:
				s = bSuccess ? getString(R.string.exportmessage8) : getString(R.string.exportmessage9);
				break;
			case COM_UPTWITTER:
				s = bSuccess ? getString(R.string.exportmessage11) : getString(R.string.exportmessage9);
				break;
			case COM_UPINSTAGRAM:
				s = bSuccess ? getString(R.string.exportmessage20) : getString(R.string.exportmessage17);
				break;
		}
		
		return s;
	}
	
	/*--------------------------------------------------------------------------
	 *	HomeWork
	 */
	private void HomeWork() {
		// Leaving by home or up reports RESULT_CANCELED, unlike the save paths, which finish with
		// RESULT_OK.
		setResult(RESULT_CANCELED);
	    finish();
	}
	
	/*--------------------------------------------------------------------------
	*	WaterMarksWork
	*/
	private void WaterMarksWork() {
		if (!fbLvShown)
			showListView();
	}

	/*--------------------------------------------------------------------------
	*	SaveWork
	*/
	private void SaveWork() {
		// The tapped row position is passed to FItemClick; the negative button has no listener and
		// only closes the dialog.
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		
		ab.setTitle(getString(R.string.exportmessage2));
		ab.setAdapter(fSaveAdapter, FItemClick);				
		ab.setNegativeButton(getString(R.string.exportmessage10), null);			
		ab.show();
	}
	
	/*--------------------------------------------------------------------------
	 *	SaveDoneWork
	 */
	private void SaveDoneWork() {
		// Runs on the UI thread after SavePhotoTask has written fsTMPPhotoFileName. The library
		// case offers the next step right away; each share case starts another app and sets
		// fbWentOutToShare so that onResume continues once the user returns.
		ResolveInfo riInfo;
		Intent photoIntent;
		
		switch (fiCommand) {
			case COM_SAVETOLIB:
				if (SelectedImages.hasNext()) {
					AlertDialog.Builder ab = new AlertDialog.Builder(this);
					
					ab.setTitle(getString(R.string.exportmessage6));
					ab.setAdapter(fSaveAdapter2, foclSaveDoneClick);				
					ab.setNegativeButton(getString(R.string.exportmessage10), foclSaveDoneClick);
					ab.show();					
				}
				else {
					AlertMe(getString(R.string.exportmessage2), getString(R.string.exportmessage6), 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									setResult(RESULT_OK);
									finish();
								}
					});
				}
				break;
			case COM_EMAIL:
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("message/rfc822") ;
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "iWaterMarked Image");
				sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+fsTMPPhotoFileName));
				sendIntent.putExtra(Intent.EXTRA_TEXT, "Enjoy my iWaterMarked photo :)");
				startActivity(Intent.createChooser(sendIntent, getString(R.string.saveas_7normaltitle)));
				fbWentOutToShare = true;
				break;
			case COM_UPFACEBOOK:				
				// If the lookup returns null, the riInfo dereference throws inside the try, and
				// the catch shows the install prompt instead of starting anything. The share cases
				// below work the same way.
				riInfo = ActivityFinder.getActivityInfo(this, "android.intent.action.SEND", "image/*", "facebook");				
				try {
					photoIntent = new Intent(Intent.ACTION_SEND);
					photoIntent.setClassName(riInfo.activityInfo.packageName, riInfo.activityInfo.name);
					photoIntent.setType("image/*");
					photoIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+fsTMPPhotoFileName));
					startActivity(photoIntent);				
					fbWentOutToShare = true;
				}
				catch(Exception e) {
					AlertMe("Not Installed/Need Update", "Please install Facebook or update existing to use this feature.", null);		
				}
				break;
			case COM_UPTWITTER:				
				riInfo = ActivityFinder.getActivityInfo(this, "android.intent.action.SEND", "image/*", "twitter");				
				try {
					photoIntent = new Intent(Intent.ACTION_SEND);
					photoIntent.setClassName(riInfo.activityInfo.packageName, riInfo.activityInfo.name);
					photoIntent.setType("image/*");
					photoIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+fsTMPPhotoFileName));
					startActivity(photoIntent);				
					fbWentOutToShare = true;
				}
				catch(Exception e) {
					AlertMe("Not Installed/Need Update", "Please install Twitter or update existing to use this feature.", null);		
				}
				break;
			case COM_UPINSTAGRAM:
				riInfo = ActivityFinder.getActivityInfo(this, "android.intent.action.SEND", "image/*", "instagram");				
				try {
					photoIntent = new Intent(Intent.ACTION_SEND);
					photoIntent.setClassName(riInfo.activityInfo.packageName, riInfo.activityInfo.name);
					photoIntent.setType("image/*");
					photoIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+fsTMPPhotoFileName));
					startActivity(photoIntent);				
					fbWentOutToShare = true;
				}
				catch(Exception e) {
					AlertMe("Not Installed/Need Upgrade", "Please install Instagram or update existing to use this feature.", null);		
				}
				break;
		}
	}
	
	/*--------------------------------------------------------------------------
	 *	showSaveAlert
	 */
	private void showSaveAlert(final boolean delay) {
		// The worker thread exists only for the optional 500 ms pause; the dialog itself is built
		// on the UI thread through runOnUiThread.
		final String sfTitle = getSaveTitle(true);
		
		new Thread(new Runnable() {
			public void run() {
				if (delay)
					try {Thread.sleep(500);} catch (Exception e) {}
				
				runOnUiThread(new Runnable() {								
					public void run() {
						if (SelectedImages.hasNext()) {
							AlertDialog.Builder ab = new AlertDialog.Builder(WaterMarkPhotoActivity.this);
							
							ab.setTitle(sfTitle);
							ab.setAdapter(fSaveAdapter2, foclSaveDoneClick);				
							ab.setNegativeButton(getString(R.string.exportmessage10), foclSaveDoneClick);	
							ab.show();					
						}
						else {
							AlertMe("", sfTitle, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									setResult(RESULT_OK);
									finish();															
								}
							});
						}
					}
				});
			}
		}).start();
	}
	
	/*--------------------------------------------------------------------------
	 *	getFileList
	 */
	private ArrayList<String> getFileList() {
		// Returns an empty list when the storage listing is null or empty, so the adapter always
		// receives a list.
		ArrayList<String> alFileList = new ArrayList<String>();	
		FileFinder FFinder = new FileFinder(this);

		String sPathSD = CommonsLib.getWMStorage(this);
		File[] fFilesSD = FFinder.getFiles(sPathSD, null);

		if (fFilesSD != null) {
			// Sorted by last-modified time, descending, by comparing rhs to lhs; a file changed at
			// 200 comes before one changed at 100.
			Arrays.sort(fFilesSD, new Comparator<File>() {
			    public int compare(File lhs, File rhs) {
			        return Long.valueOf(rhs.lastModified()).compareTo(Long.valueOf(lhs.lastModified()));
			    }
			});

			if (fFilesSD.length > 0) {	
				for (int m=0; m<fFilesSD.length; m++) {
					alFileList.add(fFilesSD[m].getName());
				}

				return alFileList;
			}
			else
				return alFileList;
		}
		else
			return alFileList;
	}
	
	/*--------------------------------------------------------------------------
	 *	loadPhotoImage
	 */
	private void loadPhotoImage() {
		// Does nothing when SelectedImages has no current entry.
		fData = SelectedImages.getCurrent();
		if (fData != null) {
			Bitmap bmp = CommonsLib.getRotatedImage(this, fData.getFsLocalFilePath());		

			// The listener is registered before the bitmap is set, so its first run sees the photo
			// view measured with the new image.
			ViewTreeObserver vto = fimgPhoto.getViewTreeObserver(); 
			vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() { 
				public boolean onPreDraw() { 
					// Pre-draw fires on every frame; this flag makes the layout work run once per
					// loaded image, and loadNextImage clears it. Each image adds its own listener,
					// which removes itself once it has run.
					if (!fbPreDraw) {
						// Removing the listener and setting the flag together make the layout work
						// below run once per loaded photo.
						fbPreDraw = true;
						fimgPhoto.getViewTreeObserver().removeOnPreDrawListener(this);

						// The frame shrinks to the photo's measured size and is centered, so frame
						// coordinates match the visible photo and watermark margins are
						// photo-relative.
						RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(frlPhotoContainer.getLayoutParams());
						rlp.width = fimgPhoto.getMeasuredWidth();			
						rlp.height = fimgPhoto.getMeasuredHeight();
						rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
						fflPhotoFrame.setLayoutParams(rlp);

						// The old position is scaled by the ratio of the new size to the previous
						// size. With a previous photo of 400x300 and the watermark at (100,60), a
						// new 300x400 photo gives x = 300/400*100 = 75 and y = 400/300*60 = 80. A
						// zero coordinate is treated as 1.
						int iNewWidth = fimgPhoto.getMeasuredWidth();
						int iNewHeight = fimgPhoto.getMeasuredHeight();
						int iOldWidth = fiPrevPhotoWidth;
						int iOldHeight = fiPrevPhotoHeight;
						float fOldWx = fiCurObjX == 0 ? 1 : fiCurObjX;
						float fOldWy = fiCurObjY == 0 ? 1 : fiCurObjY;
						
						fiCurObjX = (int)((iNewWidth/(float)iOldWidth)*fOldWx);
						fiCurObjY = (int)((iNewHeight/(float)iOldHeight)*fOldWy);
						fiCurPointX = fiCurObjX;
						fiCurPointY = fiCurObjY;
						fiObjWidth = fimgWM.getWidth();
						fiObjHeight = fimgWM.getHeight();

						FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
						// Right and bottom margins are the space left past the watermark, so the
						// frame doesn't squeeze it. With a 300-wide frame, x = 75 and a width of
						// 100, the right margin is 125.
						flp.setMargins(fiCurObjX, fiCurObjY, iNewWidth - (fiCurObjX + fiObjWidth), iNewHeight - (fiCurObjY + fiObjHeight));
						flp.gravity = Gravity.LEFT | Gravity.TOP;
						flp.width = fiObjWidth;
						flp.height = fiObjHeight;
						fimgWM.setLayoutParams(flp);
						fimgWM.invalidate();
					}
					
					return true; 
				} 
			}); 
						
			// Before the new bitmap is set, the frame fills its parent so the photo can measure
			// against the full area; the pre-draw listener then shrinks the frame to the photo.
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(frlPhotoContainer.getLayoutParams());
			rlp.width = RelativeLayout.LayoutParams.FILL_PARENT;			
			rlp.height = RelativeLayout.LayoutParams.FILL_PARENT;
			rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			fflPhotoFrame.setLayoutParams(rlp);

			fimgPhoto.setImageBitmap(bmp);
		}
	}
	
	/*--------------------------------------------------------------------------
	*	loadWMImage
	*/
	private void loadWMImage(final String aFileName) {

		try {
			// The frame is sized to the photo as it is now displayed, so the saved position below
			// is scaled against the same size.
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(frlPhotoContainer.getLayoutParams());
			rlp.width = fimgPhoto.getWidth();
			rlp.height = fimgPhoto.getHeight();
			rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			fflPhotoFrame.setLayoutParams(rlp);
		
			// One-shot callback that clears itself on entry; it fires once WMImageView has
			// measured the new watermark bitmap, which is when its natural size is known.
			fimgWM.setOnWMMeasuredListener(new WMImageView.OnWMMeasuredListener() {
				@Override
				public void onWMMeasured(ImageView img) {
					fimgWM.setOnWMMeasuredListener(null);
					fiObjWidth = img.getMeasuredWidth();
					fiObjHeight = img.getMeasuredHeight();
					int iObjX = 0;
					int iObjY = 0;
					int iRefWidth = 0;
					int iRefHeight = 0;
					SQLiteDatabase sdb = null;
					
					try {
						// Looks up the saved placement for this watermark file: a position and the
						// reference photo size it was recorded against. Query errors are swallowed
						// and leave all four values at 0.
						sdb = openOrCreateDatabase("iwatermark", Context.MODE_PRIVATE, null);
						
						String squery = "SELECT * FROM watermarks WHERE filename=?";
						Cursor c = sdb.rawQuery(squery, new String[] {aFileName});
						
						if (c.moveToFirst()) {
							iObjX = c.getInt(c.getColumnIndex("position_x"));
							iObjY = c.getInt(c.getColumnIndex("position_y"));
							iRefWidth = c.getInt(c.getColumnIndex("reference_width"));
							iRefHeight = c.getInt(c.getColumnIndex("reference_height"));
						}
						c.close();
					}
					catch (Exception ex) {
						
					}
					finally {
						if (sdb != null)
							sdb.close();
					}
					
					
					// The saved position is scaled from the reference size to the current photo. A
					// position of (200,150) stored against 800x600 becomes (100,75) on a 400x300
					// photo. With no row, or a zero reference size, fiCurObjX/Y keep their current
					// values, which resetDragNDropItems has just set to 0.
					int iNewWidth = fimgPhoto.getMeasuredWidth();
					int iNewHeight = fimgPhoto.getMeasuredHeight();
					int iOldWidth = iRefWidth;
					int iOldHeight = iRefHeight;
					float fOldWx = iObjX == 0 ? 1 : iObjX;
					float fOldWy = iObjY == 0 ? 1 : iObjY;
					
					if (iOldWidth > 0 && iOldHeight > 0) {
						fiCurObjX = (int)((iNewWidth/(float)iOldWidth)*fOldWx);
						fiCurObjY = (int)((iNewHeight/(float)iOldHeight)*fOldWy);
					}
					
					FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
					// Margins are built from the photo view's current size, in the same way as in
					// the pre-draw listener.
					flp.setMargins(fiCurObjX, fiCurObjY, fimgPhoto.getWidth() - (fiCurObjX + fiObjWidth), fimgPhoto.getHeight() - (fiCurObjY + fiObjHeight));
					flp.gravity = Gravity.LEFT | Gravity.TOP;
					flp.width = fiObjWidth;
					flp.height = fiObjHeight;
					fimgWM.setLayoutParams(flp);
					fimgWM.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
			});
									
			// Wrap-content size with zero margins makes the view measure the new bitmap at its
			// natural size, which the callback above then reads.
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
			flp.setMargins(0, 0, 0, 0);
			flp.gravity = Gravity.LEFT | Gravity.TOP;
			flp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
			flp.height = FrameLayout.LayoutParams.WRAP_CONTENT;			
			fimgWM.setLayoutParams(flp);

			String sPath = CommonsLib.getWMStorage(this)+"/"+aFileName;
			Bitmap bmp = CommonsLib.getRotatedImage(this, sPath);
			fimgWM.setImageBitmap(bmp);
			fimgWM.setAdjustViewBounds(true);
			fimgWM.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Clears any rotation that WMTouch set on fmRotate for the previous watermark, so the
			// new one starts upright.
			fimgWM.fmRotate.reset();
		}
		catch (Exception e) {						
		}
	}
	
	/*--------------------------------------------------------------------------
	 *	loadNextImage
	 */
	private void loadNextImage() {
		// The steps must run in this order: advance the queue, record the size of the photo being
		// replaced, then clear fbPreDraw so the new pre-draw listener does its work.
		// BatchPhotoTask also waits on that flag.
		SelectedImages.moveToNext();
		fiPrevPhotoWidth = fimgPhoto.getWidth();
		fiPrevPhotoHeight = fimgPhoto.getHeight();
		fbPreDraw = false;
		loadPhotoImage();
	}
	
	/*--------------------------------------------------------------------------
	*	hideListView
	*/
	private void hideListView() {
		// The flag is updated before animating, so touch and click handlers see the new state at
		// once.
		fbLvShown = false;
		animateHideWM(frlListViewContainer);
		frlListViewContainer.setVisibility(View.GONE);		 
	}

	/*--------------------------------------------------------------------------
	*	showListView
	*/
	private void showListView() {
		fbLvShown = true;
		animateShowWM(frlListViewContainer);
		frlListViewContainer.setVisibility(View.VISIBLE);		 
	}	

	/*--------------------------------------------------------------------------
	 *	resetDragNDropItems
	 */
	private void resetDragNDropItems() {
		// Called before a new watermark loads, so placement starts from the top-left corner and
		// zero rotation unless the database supplies a position.
		fbCanDrag = false;
		fbCanZoom = false;
		fiCurObjX = 0;
		fiCurObjY = 0;
		fiCurPointX = 0;
		fiCurPointY = 0;
		fiObjWidth = 0;
		fiPhotoWidth = 0;
		fiObjHeight = 0;
		fiPhotoHeight = 0;

		fiActualHeight = 0;
		fiActualWidth = 0;
		ffOldDistance = 0f;
		ffNewDistance = 0f;
		
		fiActualWidth = 0;
		fiActualHeight = 0;
		ffCurSlope = 0;		
		fdPrevAngle = 0;
		fdPrimeAngle = 0;		
	}
	
	/*--------------------------------------------------------------------------
	 *	AlertMe
	 */
	public void AlertMe(String aTitle, String aAlert, DialogInterface.OnClickListener aListener) {
		// A single OK button; passing a null listener makes it dismiss only.
		AlertDialog.Builder ab = new AlertDialog.Builder(this);

		ab.setTitle(aTitle);
		ab.setMessage(aAlert);
		ab.setNegativeButton(getString(R.string.picktextpanelok), aListener);
		ab.show();
	}
	
	/*--------------------------------------------------------------------------
	 *	spacing
	 */
	private float spacing(MotionEvent event) {
		   // Euclidean distance between the first two pointers, so the event must carry at least
		   // two.
		   float x = event.getX(0) - event.getX(1);
		   float y = event.getY(0) - event.getY(1);
		   return FloatMath.sqrt(x * x + y * y);
	}

	/*--------------------------------------------------------------------------
	*	watermarkImage
	*/
	private boolean watermarkImage(int iReduceImage) {
		// Renders the on-screen watermark, scales it and its position to the photo's full bitmap,
		// draws it on, writes the result as fsTMPPhotoFileName and copies the EXIF data across. It
		// returns false if any Exception occurs; OutOfMemoryError is not an Exception and reaches
		// the caller, which retries with a larger iReduceImage.
		Matrix matrix;
		Bitmap bmp = null;
			
		fData = SelectedImages.getCurrent();
		
		// a reduced load is not guarded, its failures reach the caller
		if (iReduceImage > 0)
			bmp = CommonsLib.getRotatedImage(this, fData.getFsLocalFilePath(), iReduceImage);
		
		try {
			if (iReduceImage <= 0)
				bmp = CommonsLib.getRotatedImage(this, fData.getFsLocalFilePath(), true, 0);
				
			// Draws the watermark view, with its rotation and padding, into a bitmap of its
			// current on-screen size.
			Bitmap bmpWM = Bitmap.createBitmap(fimgWM.getMeasuredWidth(), fimgWM.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvasWM = new Canvas(bmpWM);
			fimgWM.draw(canvasWM);
			
			int iSampleWidth = fimgPhoto.getWidth();
			int iSampleHeight = fimgPhoto.getHeight();
			
			//ratio between the displayed photo and the bitmap
			int iBmpHeight = bmp.getHeight();
			int iBmpWidth = bmp.getWidth();
			// Display-to-bitmap ratio. A photo shown 400 wide from a 2000-wide bitmap gives 0.2.
			float fPercentWidth = iSampleWidth/(float)iBmpWidth;
			float fPercentHeight = iSampleHeight/(float)iBmpHeight;
			
			//resize watermark
			int iSampleWHeight = bmpWM.getHeight();
			int iSampleWWidth = bmpWM.getWidth();
			// Dividing by that ratio scales the watermark up to bitmap scale: 100x50 on screen
			// becomes 500x250.
			int iBmpWHeight = (int)(iSampleWHeight/(float)fPercentHeight);
			int iBmpWWidth = (int)(iSampleWWidth/(float)fPercentWidth);
			bmpWM = Bitmap.createScaledBitmap(bmpWM, iBmpWWidth, iBmpWHeight, true);
			
			// The offset is scaled by the same factor as the watermark. With fiCurObjX = 60 and
			// 100 growing to 500, it lands at x = 300 on the full bitmap.
			float fSampleWx = fiCurObjX;
			float fSampleWy = fiCurObjY;
			float fBmpWx = fSampleWx*((float)iBmpWWidth/iSampleWWidth);
			float fBmpWy = fSampleWy*((float)iBmpWHeight/iSampleWHeight);
			
			//create a bitmap with the size of the photo
			Bitmap bmOverlay = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
			Canvas canvas = new Canvas(bmOverlay);
			
			// The photo is recycled as soon as it has been copied onto the overlay, to free memory
			// before the final transform.
			canvas.drawBitmap(bmp, new Matrix(), null);
			bmp.recycle();
			canvas.drawBitmap(bmpWM, fBmpWx, fBmpWy, null);		
			bmpWM.recycle();
			
			// The composed image is passed through the matrix CommonsLib.getDisplayMatrix returns
			// for the source file before it is written.
			matrix = CommonsLib.getDisplayMatrix(fData.getFsLocalFilePath(), true);			
			bmOverlay = Bitmap.createBitmap(bmOverlay, 0, 0, bmOverlay.getWidth(), bmOverlay.getHeight(), matrix, true);
			
			// The extension, taken after the last dot, chooses the compress format. A name with no
			// dot yields the whole name.
			String[] arrsplit = fData.getFsName().split("\\.");
			String extension = "."+arrsplit[arrsplit.length-1];
			// The copy is written to the getSPStorage directory under the source's own file name.
			fsTMPPhotoFileName = CommonsLib.getSPStorage()+"/"+fData.getFsName();
						
			//Delete old source file name after saving rotated bitmap
			boolean bDeletefSource = false;
			File fSource = new File(fData.getFsLocalFilePath());
			// When the output path is the source path itself, the original is first copied to a
			// .rn file, so its EXIF data can still be read after the overwrite; that copy is
			// deleted at the end.
			if (fsTMPPhotoFileName.equals(fData.getFsLocalFilePath())) {
				fSource = new File(fData.getFsLocalFilePath()+".rn");
				File oldSrc = new File(fData.getFsLocalFilePath());
				CommonsLib.copyFile(oldSrc, fSource);
				bDeletefSource = true;
			}
			
			FileOutputStream out = new FileOutputStream(fsTMPPhotoFileName);
			bmOverlay.compress(CommonsLib.getCompressFormat(extension), PQ_TOP, out);
			bmOverlay.recycle();
			out.close();
						
			//start copying over exif
			File fDest = new File(fsTMPPhotoFileName);
			ArrayList<TagInfo> alTagInfo = new ArrayList<TagInfo>();

			// EXIF tags are carried from the original to the new file, and then UserComment is set
			// to the app's formatted text.
			Exif.copyExifData(fSource, fDest, alTagInfo);

			String mString = String.format(getString(R.string.exif_add), getString(R.string.app_name));
			ExifInterface exif = new ExifInterface(fDest.getAbsolutePath());
			exif.setAttribute("UserComment", mString);  
			exif.saveAttributes();
			
			if (bDeletefSource)
				fSource.delete();
		}
		catch (Exception exc) {
			return false;
		}
		finally {
			// Runs whether the save succeeds or fails.
			fimgWM.setDrawingCacheEnabled(false);
		}
		
		return true;
	}
	
	/*--------------------------------------------------------------------------
	 *	animateShowWM
	 */
	private void animateShowWM(View v) {
		// Both helpers animate the list container itself, whatever view they are given.
		Animation slidetotop = AnimationUtils.loadAnimation(this, R.anim.slidetotop);
		frlListViewContainer.startAnimation(slidetotop);
	}

	/*--------------------------------------------------------------------------
	 *	animateHideWM
	 */
	private void animateHideWM(View v) {
		Animation slidetobottom = AnimationUtils.loadAnimation(this, R.anim.slidetobottom);
		frlListViewContainer.startAnimation(slidetobottom);
	}	
	
	/*--------------------------------------------------------------------------
	 * animateNavigator
	 */
	private void animateNavigator(boolean bHideNavigator) {
		// The visibility checks stop repeated move events from restarting the slide animation on
		// every event.
		if (bHideNavigator) {
			if (frlNavigationContainer.getVisibility() == View.VISIBLE) {
				Animation slidetobottom = AnimationUtils.loadAnimation(this, R.anim.slidetobottom);
				frlNavigationContainer.startAnimation(slidetobottom);
				frlNavigationContainer.setVisibility(View.GONE);
			}
		}
		else {
			if (frlNavigationContainer.getVisibility() == View.GONE) {
				Animation slidetotop = AnimationUtils.loadAnimation(this, R.anim.slidetotop);
				frlNavigationContainer.startAnimation(slidetotop);
				frlNavigationContainer.setVisibility(View.VISIBLE);
			}
		}		
	}
	
	/*--------------------------------------------------------------------------
	 *	BatchPhotoTask
	 */
	private class BatchPhotoTask extends AsyncTask<Void, Void, Boolean> {
		// False from a pass's publishProgress until onProgressUpdate has moved on; the done dialog
		// has already loaded the first image.
		private volatile boolean fbAdvanced = true;
		
		/**
		 * The spinner message shows the current position, counting from 1, and the total.
		 */
		protected void onPreExecute() {
			System.gc();
			Dialog.ShowProgressSpinner(WaterMarkPhotoActivity.this, "", String.format(getString(R.string.exportmessage4), (SelectedImages.getCurrentIndex()+1), SelectedImages.getCount()));
		}
	    
		protected Boolean doInBackground(Void... aParams) {
												
			// An initial pause before the first save.
			try {Thread.sleep(500);} catch (Exception e) {}
												
			boolean bReturn = true;
			int iReduce;
			// The done dialog has already loaded the next image, so each pass saves the current one
			// and the loop goes on while another follows it. That is read before the save, as the
			// UI thread may advance as soon as the save is published.
			boolean bMore;
				
			do {
				
				// onProgressUpdate, on the UI thread, advances SelectedImages through
				// loadNextImage. The save reads the image's views and position, so it waits until
				// the UI thread has loaded the image and laid it out (fbPreDraw).
				try {Thread.sleep(500);} catch (Exception e) {}
				// Also gives up waiting once the activity is finishing, so the thread can exit.
				while (!(fbAdvanced && fbPreDraw) && !isFinishing())
					SystemClock.sleep(50);
				bMore = SelectedImages.hasNext();
				fbAdvanced = false;
				
				// Starts at -10 so that the first pass tries reduction 0, the full-size load. Each
				// OutOfMemoryError raises it by 10 (0, 10, 20, and so on) until a save completes
				// or fails.
				iReduce = -10;
				boolean bStillAlive = true;
				
				while (bStillAlive) {
					iReduce += 10;
					
					try {
						// A failed save still publishes, so the queue keeps advancing; bReturn
						// only records that at least one photo failed.
						boolean bSaved = watermarkImage(iReduce);
						
						if (bSaved) {
							bStillAlive = false;						
							publishProgress();
						}
						else {
							bStillAlive = false;
							bReturn = false;
							publishProgress();
						}
					}
					catch (OutOfMemoryError oom) {
					}
				}
			} while (bMore);
			
			return bReturn;
		}
		
		protected void onProgressUpdate(Void... aValues) {
				
			// Runs on the UI thread, before the advance below, so fsTMPPhotoFileName still names
			// the file just saved, and the media scanner is asked to index it.
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+fsTMPPhotoFileName)));
			
			if (SelectedImages.hasNext()) {
				loadNextImage();
				Dialog.UpdateMessage(String.format(getString(R.string.exportmessage4), (SelectedImages.getCurrentIndex()+1), SelectedImages.getCount()));
			}
			// Set even when nothing follows, which releases any later wait.
			fbAdvanced = true;
		}
 
	    protected void onPostExecute(Boolean result) {
			// Both outcomes close the screen with RESULT_OK; only the title from getSaveTitle
			// differs.
			Dialog.DismissProgressSpinner();
			
			final String sTitle = getSaveTitle(result);
			if (result) {
				AlertMe(getString(R.string.exportmessage2), sTitle, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								setResult(RESULT_OK);
								finish();															
							}
				});
			}
			else {
				AlertMe(getString(R.string.exportmessage2), sTitle, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								setResult(RESULT_OK);
								finish();															
							}
				});
			}
			}
	}	
	
	/*--------------------------------------------------------------------------
	*	SavePhotoTask
	*/
	private class SavePhotoTask extends AsyncTask<Integer, Void, Boolean> {
		
		protected void onPreExecute() {
			System.gc();
			// With a single photo a plain saving message is shown; with several, the message gives
			// the position.
			String s = SelectedImages.getCount() > 1 ? String.format(getString(R.string.exportmessage4), (SelectedImages.getCurrentIndex()+1), SelectedImages.getCount()) : getString(R.string.exportmessage3);
			Dialog.ShowProgressSpinner(WaterMarkPhotoActivity.this, "", s);
		}
	    
		protected Boolean doInBackground(Integer... aParams) {
			// The delay is 0 from the save menu and 500 ms from onResume's batch sharing.
			long iDelay = (long)aParams[0];
			try {Thread.sleep(iDelay);} catch (Exception e) {}
			
			// The same escalation as BatchPhotoTask: reduction 0, then 10, 20 and so on after each
			// OutOfMemoryError, until watermarkImage returns.
			int iReduce = -10;
			boolean bReturn = false;
			boolean bStillAlive = true;
			
			while (bStillAlive) {
				iReduce += 10;
				
				try {
					bReturn = watermarkImage(iReduce);
					bStillAlive = false;
				}
				catch (OutOfMemoryError oom) {
				}
			}
			
			return bReturn;
		}
		
		protected void onProgressUpdate(Void... aValues) {
		}
 
	    protected void onPostExecute(Boolean result) {
			Dialog.DismissProgressSpinner();
			// On success the media scanner is told about the new file and SaveDoneWork runs the
			// chosen follow-up; on failure, the alert's OK ends the screen.
			fimgWM.setDrawingCacheEnabled(false);
			
			final String sTitle = getSaveTitle(result);
			if (result) {
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+fsTMPPhotoFileName)));
				SaveDoneWork();
			}
			else {
				AlertMe(getString(R.string.exportmessage2), sTitle, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								setResult(RESULT_OK);
								finish();															
							}
				});
			}
		}
	}	
	
	/*--------------------------------------------------------------------------
	*	SaveAdapter
	*/
	private class SaveAdapter extends ArrayAdapter<String> {
		private ArrayList<String> FSaveNames;
		
		public SaveAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
	            super(context, textViewResourceId, items);
	            FSaveNames = items;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // Reuses convertView when given one. The icon is hidden first, so a recycled row never
	        // keeps another row's icon, and is shown only for the three social titles, matched by
	        // their text.
	        View v = convertView;
	        
	        if (v == null) {
	            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.save_item, null);
	        }
	        
	        String sSaveNames = FSaveNames.get(position);
	        
	        if (sSaveNames != null) {
	        	ImageView img = (ImageView)v.findViewById(R.id.save_item_img);
	        	img.setVisibility(View.GONE);
	        	if (sSaveNames.equals(getString(R.string.saveas_31normaltitle)) || sSaveNames.equals(getString(R.string.saveas_38normaltitle)) || sSaveNames.equals(getString(R.string.saveas_75normaltitle))) {
	        		if (sSaveNames.equals(getString(R.string.saveas_31normaltitle)))
	        			img.setBackgroundResource(R.drawable.facebook);
	        		else if (sSaveNames.equals(getString(R.string.saveas_38normaltitle)))
	        			img.setBackgroundResource(R.drawable.twitter);
	        		else if (sSaveNames.equals(getString(R.string.saveas_75normaltitle)))
	        			img.setBackgroundResource(R.drawable.instagram);
	        		
	        		img.setVisibility(View.VISIBLE);
	        	}
	        		
	        	TextView tvTitle = (TextView)v.findViewById(R.id.save_item_title);
	        	tvTitle.setText(sSaveNames);
	        }

	        return v;
	    }
	}	
	
	/*--------------------------------------------------------------------------
	*	SaveAdapter2
	*/
	private class SaveAdapter2 extends ArrayAdapter<String> {
		private ArrayList<String> falSaveList;
		
		public SaveAdapter2(Context context, int textViewResourceId, ArrayList<String> items) {
	            super(context, textViewResourceId, items);
	            falSaveList = items;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView;
	        
	        if (v == null) {
	            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.save_item, null);
	        }

	        String sSaveNames = falSaveList.get(position);
	        
	        if (sSaveNames != null) {	        		
	        	TextView tvTitle = (TextView)v.findViewById(R.id.save_item_title);
	        	tvTitle.setText(sSaveNames);
	        }

	        return v;
	    }
	}
	
	/*--------------------------------------------------------------------------
	*	WaterMarkAdapter
	*/
	private class WaterMarkAdapter extends ArrayAdapter<String> {
		private ArrayList<String> falFileNames;
		
		public WaterMarkAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
	            super(context, textViewResourceId, items);
	            falFileNames = items;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView;
	        
			// A recycled view with a ColorDrawable background, as setBackgroundColor below leaves
			// it, is inflated again, so the highlight doesn't spill onto other rows.
			boolean bReInflate = false;
			if (v == null) {
				bReInflate = true;
			}
			else if (v.getBackground() instanceof ColorDrawable) {
				bReInflate = true;
			}
			
			if (bReInflate) {
	            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.photostore_item, null);
	        }
	        

	        String sFileName = falFileNames.get(position);
	        
	        if (sFileName != null) {

	        	ImageView img = (ImageView)v.findViewById(R.id.photo_item_img);
	        	img.setVisibility(View.GONE);
	        	
	        	TextView tvTitle = (TextView)v.findViewById(R.id.photo_item_title);
	        	// Drops the last four characters, for example logo.png becomes logo.
	        	String s = sFileName.substring(0, sFileName.length()-4); //don't bother showing extension
	        	tvTitle.setText(s);
	        }
	        
			// Highlights the row whose position equals the stored id, which is the same number in
			// an ArrayAdapter.
			if (position == fiCurWMIndex) {
                v.setBackgroundColor(Color.rgb(87,115,154));
			}

	        return v;
	    }
	}	
	
	//////////////////--- handlers (start) ---//////////////////
	/*--------------------------------------------------------------------------
	*	FButtonClick
	*/
	private View.OnClickListener FButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			// One listener serves all three buttons and tells them apart by reference.
			Button caller = (Button)v;
			
			if (caller == fbtnHome) {
				HomeWork();
			}
			else if (caller == fbtnWaterMarks) {
				WaterMarksWork();
			}
			else if (caller == fbtnSave) {
				SaveWork();
			}
		}
	};
	
	/*--------------------------------------------------------------------------
	*	frlPhotoContainerClick
	*/
	private View.OnClickListener frlPhotoContainerClick = new View.OnClickListener() {
		// A tap on the photo area outside the watermark closes the list if it is open.
		public void onClick(View v) {
			if (fbLvShown)
				hideListView();
		}
	};
	
	/*--------------------------------------------------------------------------
	*	FLvWaterMarkItemClick
	*/
	private AdapterView.OnItemClickListener FLvWaterMarkItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Touch state is reset before loading, so the new watermark starts from the saved or
			// zero position. The list is then refreshed to move the highlight, and saving is
			// enabled.
			fiCurWMIndex = (int)id;
			String sFileName = falFileNames.get(position);
			
			resetDragNDropItems();
			loadWMImage(sFileName);
			fWaterMarkAdapter.notifyDataSetChanged();
			fbtnSave.setEnabled(true);
		}
	};

	/*--------------------------------------------------------------------------
	 *	foclSaveDoneClick
	 */
	private DialogInterface.OnClickListener foclSaveDoneClick = new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int item) {
							// The item is a row position from the done list, or BUTTON_NEGATIVE
							// from its cancel button.
							switch (item) {
								// Next only shows the following photo, and clears the flags so
								// onResume doesn't prompt again.
								case 0: //Next
									fbBatchProcess = false;
									fbWentOutToShare = false;
									loadNextImage();
									break;
								case 1:	//Batch Process
									// The next photo is loaded before any task starts. A library
									// batch then loops inside BatchPhotoTask; a share batch saves
									// this photo once, and onResume handles each later one on
									// return from the share app.
									fbBatchProcess = true;									
									loadNextImage();
									switch (fiCommand) {
										case COM_SAVETOLIB:
											(new BatchPhotoTask()).execute();						
											break;									
										case COM_EMAIL:
										case COM_UPFACEBOOK:
										case COM_UPTWITTER:
										case COM_UPINSTAGRAM:
											(new SavePhotoTask()).execute(0);
											break;
									}
									break;
								case 2: //None
								case DialogInterface.BUTTON_NEGATIVE:
									fbBatchProcess = false;
									fbWentOutToShare = false;
									break;
							}
	                  }
	};
	
	/*--------------------------------------------------------------------------
	 *	FItemClick
	 */
	private DialogInterface.OnClickListener FItemClick = new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int item) {
							// Positions follow the falSaveItems order. Each save choice stores its
							// command first, since SavePhotoTask and SaveDoneWork read fiCommand
							// later.
							switch (item) {
								case 0: //Save to Library
									fiCommand = COM_SAVETOLIB;
									(new SavePhotoTask()).execute(0);				
									break;
								case 1: //Email
									fiCommand = COM_EMAIL;
									(new SavePhotoTask()).execute(0);	
									break;
								case 2: //Facebook
									fiCommand = COM_UPFACEBOOK;
									(new SavePhotoTask()).execute(0);	
									break;
								case 3: //Twitter
									fiCommand = COM_UPTWITTER;
									(new SavePhotoTask()).execute(0);	
									break;	
								case 4: //Instagram
									fiCommand = COM_UPINSTAGRAM;
									(new SavePhotoTask()).execute(0);	
									break;									
								// Done skips the current photo, or ends the screen with RESULT_OK
								// when none is left.
								case 5: //Done
									if (SelectedImages.hasNext())
										loadNextImage();
									else { 
										setResult(RESULT_OK);
										finish();
									}
									break;
							}
	                  }
	};
	
	/*--------------------------------------------------------------------------
	*	WMTouch
	*/
	private View.OnTouchListener WMTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Masking strips the pointer index from the action, so second-finger down and up
			// events match their cases.
			switch (event.getAction()&MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_POINTER_DOWN:
					if (fbLvShown)
						hideListView();
					
					// A pinch starts only when the two fingers are more than 10 px apart; closer
					// touches leave the drag and zoom flags unchanged.
					ffOldDistance = spacing(event);
				    if (ffOldDistance > 10f) {
				    	fiCurPointX = (int)event.getRawX();
				    	fiCurPointY = (int)event.getRawY();
				    	fiPhotoWidth = fflPhotoFrame.getWidth();
				    	fiObjWidth = fimgWM.getWidth();
				     	fiPhotoHeight = fflPhotoFrame.getHeight();
				    	fiObjHeight = fimgWM.getHeight();
						
					    fbCanZoom = true;
					    fbCanDrag = false;
					    
					    // The AND is 0 when either base size is 0, as after a reset; the
					    // watermark's current size then becomes the base for scaling.
					    if ((fiActualHeight & fiActualWidth) <= 0) {
					    	fiActualHeight = fimgWM.getHeight();
					    	fiActualWidth = fimgWM.getWidth();
					    }
					    
					    // Slope of the line from finger 0 to finger 1; each move compares its new
					    // slope with this one to get the twist angle.
					    ffCurSlope = (event.getY(1)-event.getY(0))/(event.getX(1)-event.getX(0));
					}
					break;
					
				case MotionEvent.ACTION_DOWN:
					if (fbLvShown)
						hideListView();
					
					// A single finger starts a drag from the current raw touch point.
					fbCanDrag = true;	
					fbCanZoom = false;
					fiCurPointX = (int)event.getRawX();
			    	fiCurPointY = (int)event.getRawY();
			    	fiPhotoWidth = fflPhotoFrame.getWidth();
			    	fiObjWidth = fimgWM.getWidth();
			     	fiPhotoHeight = fflPhotoFrame.getHeight();
			    	fiObjHeight = fimgWM.getHeight();
			    	
				    if ((fiActualHeight & fiActualWidth) <= 0) {
				    	fiActualHeight = fimgWM.getHeight();
				    	fiActualWidth = fimgWM.getWidth();
				    }
					break;
					
				// Ends either gesture: the twist angle is folded into fdPrevAngle, and the current
				// size becomes the base for the next pinch, so successive gestures build on each
				// other.
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					animateNavigator(false);
				
					fbCanZoom = false;
					fbCanDrag = false;	
					fbFirstRotateZoom = true;
					fdPrevAngle += fdPrimeAngle;
					fdPrimeAngle = 0;
					fiActualHeight = fiObjHeight;
					fiActualWidth = fiObjWidth;
					break;
					
				case MotionEvent.ACTION_MOVE:
					if (fbCanDrag) {
						animateNavigator(true);
						
						// Moves by the change since the last event. Going from raw x 300 to 320
						// adds 20 to fiCurObjX.
						int iDiffX = (int)event.getRawX() - fiCurPointX;
						int iDiffY = (int)event.getRawY() - fiCurPointY;
						fiCurPointX = (int)event.getRawX();
				    	fiCurPointY = (int)event.getRawY();
						fiCurObjX += iDiffX;
						fiCurObjY += iDiffY;
						
						FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
						flp.setMargins(fiCurObjX, fiCurObjY, fiPhotoWidth - (fiCurObjX + fiObjWidth), fiPhotoHeight - (fiCurObjY + fiObjHeight));
						flp.gravity = Gravity.LEFT | Gravity.TOP;
						flp.width = fiObjWidth;
						flp.height = fiObjHeight;
						fimgWM.setLayoutParams(flp);	
						fimgWM.invalidate();
					}
					else if (fbCanZoom) {
						ffNewDistance = spacing(event);
						
						if (ffNewDistance > 10f) {
							// Scale as a percentage of the starting spacing. Fingers going from
							// 100 px to 150 px apart give 150, so an 80x60 base becomes 120x90.
							float scale = (ffNewDistance/ffOldDistance)*100;
							int iCurScale = (int)scale;
							
							if (iCurScale > 0) {
								int iHeight = (int)(0.01*iCurScale*fiActualHeight);
								int iWidth = (int)(0.01*iCurScale*fiActualWidth);
								// The box is made square on the larger side (120x90 becomes
								// 120x120), so the rotated watermark fits.
								iWidth = iWidth > iHeight ? iWidth : iHeight;
								iHeight = iWidth;
								int iPaddingLR = 20;
								int iPaddingTB = 20;	
								
								// Once per gesture, the top-left corner is shifted by half the
								// growth, so the watermark grows around its center. Growing from
								// 80 to 120 moves it 20 px up and left.
								if (fbFirstRotateZoom) {
									fbFirstRotateZoom = false;
									fiCurObjX -= (iWidth - fiObjWidth)/2;
									fiCurObjY -= (iHeight - fiObjHeight)/2;
								}
								
								int iRightEdge = fiCurObjX + iWidth;
								int iBottomEdge = fiCurObjY + iHeight;
								// A negative right or bottom margin is used only when the
								// watermark overruns the frame, letting it extend past the edge
								// rather than shrink.
								int iRightMargin = iRightEdge > fflPhotoFrame.getWidth() ? fflPhotoFrame.getWidth() - iRightEdge : 0;
								int iBottomMargin = iBottomEdge > fflPhotoFrame.getHeight() ? fflPhotoFrame.getHeight() - iBottomEdge : 0;
								
								fiObjWidth = iWidth;
								fiObjHeight = iHeight;
								FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
								flp.width = fiObjWidth;
								flp.height = fiObjHeight;
								flp.setMargins(fiCurObjX, fiCurObjY, iRightMargin, iBottomMargin);
								flp.gravity = Gravity.LEFT | Gravity.TOP;
								fimgWM.setLayoutParams(flp);
								fimgWM.setPadding(iPaddingLR, iPaddingTB, iPaddingLR, iPaddingTB);
								
								float fNewSlope = (event.getY(1)-event.getY(0))/(event.getX(1)-event.getX(0));
								// Tangent of the angle between the start and current finger lines,
								// from the slope-difference formula; atan returns it in radians
								// between -pi/2 and pi/2.
								double slopes = (fNewSlope - ffCurSlope)/(1+(ffCurSlope * fNewSlope));
								double angle = Math.atan(slopes);
								
								// Converted with a factor of 360/pi. A negative result is wrapped
								// into 0 to 360 by adding 360.
								angle = angle * (360 / Math.PI);
								fdPrimeAngle = angle;
								if (fdPrimeAngle < 0)
									fdPrimeAngle += 360;
								
								int ix = fiObjWidth/2;
								int iy = fiObjHeight/2;
								// The total rotation is the earlier gestures' angle plus this one,
								// applied about the view's center.
								angle = fdPrevAngle + fdPrimeAngle;

								fimgWM.fmRotate.setRotate((int) angle, ix, iy);
								fimgWM.invalidate();
							}
						}
					}
					break;
			}
			
			return true;
		}
	};
	
	//////////////////--- handlers (end) ---//////////////////
	
}
