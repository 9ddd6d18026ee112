/*
 * Shows the currently selected photo with a watermark image laid over it, lets the user drag,
 * pinch-scale and twist that overlay, and then burns it into the full-size photo to save or share
 * the result. Picking a watermark from the list loads it and enables Save; the Save dialog sets
 * fiCommand and starts SavePhotoTask, whose background step calls watermarkImage and whose UI step
 * hands off to SaveDoneWork. Overlay position lives in fiCurObjX/fiCurObjY as view pixels within
 * the photo frame, and watermarkImage scales it up to bitmap pixels. Multi-photo runs walk
 * SelectedImages one photo at a time: share commands go round through onResume after each share
 * app returns, while library saves loop inside BatchPhotoTask, which waits for the UI thread to
 * load each next photo.
 */
package com.melrinix.iwatermark;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.melrinix.iwatermark.creategraphicengine.WMImageView;
import com.melrinix.iwatermark.objects.FileData;
import com.melrinix.iwatermark.objects.SelectedImages;
import com.melrinix.iwatermark.utils.ActivityFinder;
import com.melrinix.iwatermark.utils.CommonsLib;
import com.melrinix.iwatermark.utils.Dialog;
import com.melrinix.iwatermark.utils.Exif;
import com.melrinix.iwatermark.utils.FileFinder;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Screen state is kept in fields that the touch listener, layout callbacks and the two AsyncTasks
 * all read and write.
 */
public class WaterMarkPhotoActivity extends AppCompatActivity
{
	/**
	 * Runs once when the class loads, before any onCreate inflates a layout, so vector drawables
	 * can be used from resources through AppCompat.
	 */
	static
	{
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	// Pick Quality
	private final int PQ_TOP = 95;

	// DataMembers
	private static final String TAG = "WaterMarkPhotoActivity";
	/**
	 * FileData of the photo on screen; refreshed from SelectedImages.getCurrent by loadPhotoImage
	 * and again by watermarkImage before each save.
	 */
	private FileData fData;
	private Button fbtnHome;
	private Button fbtnWaterMarks;
	private Button fbtnSave;
	private ImageView fimgPhoto;
	/**
	 * Built in code and added to the photo frame; its layout margins are the watermark's position,
	 * so every move, scale and reload rewrites them.
	 */
	private WMImageView fimgWM;
	private ListView flvWaterMarks;
	private SaveAdapter fSaveAdapter;
	private SaveAdapter2 fSaveAdapter2;
	private WaterMarkAdapter fWaterMarkAdapter;
	private Button fbtnCreateNewWaterMark;
	// The watermarked photo last written by watermarkImage; share, email and the media scan send it.
	private String fsTMPPhotoFileName;

	/**
	 * Export commands; values 0 to 4 equal the row index picked in the Save dialog, and fiCommand
	 * keeps the last one so getSaveTitle, SaveDoneWork, onResume and the done dialog know what to
	 * do after each save.
	 */
	private final int COM_NONE = -1;
	private final int COM_SAVETOLIB = 0;
	private final int COM_EMAIL = 1;
	private final int COM_UPFACEBOOK = 2;
	private final int COM_UPTWITTER = 3;
	private final int COM_UPINSTAGRAM = 4;
	private int fiCommand = COM_NONE;

	/**
	 * Set when the user chose to process all remaining photos; onResume uses it to keep a share
	 * batch going after each return.
	 */
	private boolean fbBatchProcess = false;
	/**
	 * Set once a share activity has been started, so the next onResume offers the done dialog
	 * again for a single-photo share.
	 */
	private boolean fbWentOutToShare = false;

	// Data Members
	private AlertDialog alertMeDialog;
	/**
	 * Frame that is resized to the shown photo; watermark margins are measured from its top-left
	 * corner.
	 */
	private FrameLayout fflPhotoFrame;
	private RelativeLayout frlNavigationContainer;
	private RelativeLayout frlListViewContainer;
	private RelativeLayout frlPhotoContainer;
	/**
	 * Watermark file names, newest first; the same list backs the adapter, so list positions index
	 * it directly.
	 */
	private ArrayList<String> falFileNames;
	/**
	 * Row id of the chosen watermark, used only to highlight its row; -1 means none chosen.
	 */
	private int fiCurWMIndex = -1;
	private ArrayList<String> falSaveItems;
	// Also read by the batch save's worker thread.
	private volatile boolean fbPreDraw = false;
	/**
	 * Tracks whether the watermark list is up, so show and hide animations only run on a real
	 * change.
	 */
	private boolean fbLvShown = false;

	// Drag n Drop Data Members
	private boolean fbCanDrag = false;
	/**
	 * Offset of the overlay's top-left corner inside the photo frame, in view pixels.
	 */
	private int fiCurObjX = 0;
	private int fiCurObjY = 0;
	/**
	 * Last raw touch position; each drag move adds the difference from it to the offset.
	 */
	private int fiCurPointX = 0;
	private int fiCurPointY = 0;
	/**
	 * Overlay and frame sizes captured when a touch starts; drag margins are computed from them.
	 */
	private int fiObjWidth = 0;
	private int fiPhotoWidth = 0;
	private int fiObjHeight = 0;
	private int fiPhotoHeight = 0;

	// Zoom n Rotate Data Members
	private boolean fbCanZoom = false;
	/**
	 * Finger spacing when the second finger landed; the pinch scale is the current spacing divided
	 * by this.
	 */
	private float ffOldDistance = 0;
	private float ffNewDistance = 0;
	/**
	 * Overlay size at the start of a pinch, the base that the scale percentage multiplies;
	 * refreshed on finger up so the next pinch starts from the new size.
	 */
	private int fiActualWidth = 0;
	private int fiActualHeight = 0;
	/**
	 * Slope of the line through both fingers when the pinch began, the reference for measuring the
	 * twist.
	 */
	private float ffCurSlope = 0;
	/**
	 * Rotation kept from finished gestures; fdPrimeAngle is the current gesture's share and is
	 * added into this on finger up.
	 */
	private double fdPrevAngle = 0;
	private double fdPrimeAngle = 0;
	/**
	 * True until the first scale step of a gesture, which recentres the overlay once around its
	 * old centre.
	 */
	private boolean fbFirstRotateZoom = true;

	// Temporary Data Members
	private int fiPrevPhotoWidth = 0;
	/**
	 * Photo view size just before moving to the next photo, so onPreDraw can rescale the overlay
	 * position to the new photo's size.
	 */
	private int fiPrevPhotoHeight = 0;

	/**
	 * Chooses which editor the create dialog opens; anything other than text opens the graphic
	 * editor.
	 */
	private String createWMValue = "text";

	// Overrides
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Lays out the screen, builds the two save adapters, wires the views, loads the first
		// selected photo and then opens the watermark list.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.watermark);
		// In landscape the screen is locked to portrait, presumably because the
		// layout-dependent watermark positions do not survive rotation.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Both adapters must exist before any Save or done dialog is built from them.
		populateSaveItems();
		populateSaveDoneItems();
		initialResources();

		// Opens the watermark list 200 ms after creation by simulating a tap on the watermarks
		// button, going through the same path as a user tap.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				fbtnWaterMarks.performClick();
			}
		}, 200);
	}

	@Override
	public void onResume()
	{
		// On return, continues a share batch that was started, or re-offers the next step after
		// coming back from a share app. A batch to the library runs on in BatchPhotoTask.
		String sMessage = getSaveTitle(true);
		// A share batch advances here: while photos remain, the next one is loaded and saved after
		// a 500 ms delay, and after the last one a final alert ends the screen with RESULT_OK.
		if (fbBatchProcess && fiCommand != COM_SAVETOLIB)
		{
			if (SelectedImages.hasNext())
			{
				loadNextImage();
				new SavePhotoTask().execute(500);
			}
			else
			{
				// Here we are done message
				AlertMe(getString(R.string.exportmessage2), sMessage, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						setResult(RESULT_OK);
						finish();
					}
				});
			}
		}
		else if (fbWentOutToShare && !fbBatchProcess)
		{
			// A single share came back, so the choice of what to do next is offered again without
			// delay.
			showSaveAlert(false);
		}

		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		// The action bar's Up arrow behaves like the Home button and cancels the screen.
		if (menuItem.getItemId() == android.R.id.home)
		{
			// HomeWork finishes with RESULT_CANCELED before the default handling runs.
			HomeWork();
		}

		return super.onOptionsItemSelected(menuItem);
	}

	// Private methods
	private void initialResources()
	{
		// Set up the ActionBar
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setSubtitle(R.string.watermarkbutton1);
		ab.setDisplayShowHomeEnabled(true);

		// Create the watermark image view
		FrameLayout fl = findViewById(R.id.wm_flPhotoContainer);
		// The overlay starts at wrap-content size, pinned top-left with zero margins, so later
		// margins alone place it.
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fl.getLayoutParams());
		flp.setMargins(0, 0, 0, 0);
		flp.width = LayoutParams.WRAP_CONTENT;
		flp.height = LayoutParams.WRAP_CONTENT;
		flp.gravity = Gravity.TOP | Gravity.LEFT;
		fimgWM = new WMImageView(this);
		fimgWM.setAdjustViewBounds(true);
		// All drag, scale and rotate gestures arrive through WMTouch.
		fimgWM.setOnTouchListener(WMTouch);
		fl.addView(fimgWM, flp);

		fimgPhoto = findViewById(R.id.wm_imgPhoto);
		frlNavigationContainer = findViewById(R.id.wm_navigatorContainer);
		frlPhotoContainer = findViewById(R.id.wm_PhotoContainer);
		// Tapping the photo area outside the overlay closes an open watermark list.
		frlPhotoContainer.setOnClickListener(frlPhotoContainerClick);

		fflPhotoFrame = findViewById(R.id.wm_flPhotoContainer);

		// Navigation buttons
		fbtnHome = findViewById(R.id.wm_btnHome);
		fbtnHome.setOnClickListener(FButtonClick);
		fbtnWaterMarks = findViewById(R.id.wm_btnWaterMarks);
		fbtnWaterMarks.setOnClickListener(FButtonClick);
		fbtnSave = findViewById(R.id.wm_btnSave);
		// Save stays disabled until a watermark is picked in FLvWaterMarkItemClick, as saving
		// needs an overlay to draw.
		fbtnSave.setEnabled(false);
		fbtnSave.setOnClickListener(FButtonClick);

		// The watermark list is read once, when the screen is built.
		falFileNames = getFileList();
		fWaterMarkAdapter = new WaterMarkAdapter(this, R.layout.photostore_item, falFileNames);
		frlListViewContainer = findViewById(R.id.wm_ListViewContainer);
		flvWaterMarks = findViewById(R.id.wm_lvWaterMarks);
		flvWaterMarks.setOnItemClickListener(FLvWaterMarkItemClick);
		flvWaterMarks.setAdapter(fWaterMarkAdapter);

		fbtnCreateNewWaterMark = findViewById(R.id.wm_CreateNewWaterMark);
		fbtnCreateNewWaterMark.setOnClickListener(FButtonClick);

		// The photo is loaded after all views are looked up, because loadPhotoImage reads the
		// photo view and both containers.
		loadPhotoImage();
	}
	/**
	 * Row order matters: index 0 to 5 maps to the cases in FItemClick, and SaveAdapter picks icons
	 * by matching these texts.
	 */
	private void populateSaveItems()
	{
		falSaveItems = new ArrayList<String>();
		falSaveItems.add(getString(R.string.saveas_6normaltitle));
		falSaveItems.add(getString(R.string.saveas_7normaltitle));
		falSaveItems.add(getString(R.string.saveas_31normaltitle));
		falSaveItems.add(getString(R.string.saveas_38normaltitle));
		falSaveItems.add(getString(R.string.saveas_75normaltitle));
		falSaveItems.add(getString(R.string.saveas_45normaltitle));
		fSaveAdapter = new SaveAdapter(this, 0, falSaveItems);
	}
	/**
	 * Two rows for the done dialog: index 0 moves to the next photo, index 1 processes all the
	 * rest, as handled in foclSaveDoneClick.
	 */
	private void populateSaveDoneItems()
	{
		ArrayList<String> alDoneItems = new ArrayList<String>();
		alDoneItems.add(getString(R.string.exportmessage15));
		alDoneItems.add(getString(R.string.exportmessage16));
		fSaveAdapter2 = new SaveAdapter2(this, 0, alDoneItems);
	}
	/**
	 * Picks the success or failure message for the current command; saving to the library and
	 * email share one pair, and COM_NONE gives an empty string.
	 */
	private String getSaveTitle(boolean bSuccess)
	{
		switch (fiCommand)
		{
		case COM_SAVETOLIB:
			return bSuccess ? getString(R.string.exportmessage6) : getString(R.string.exportmessage7);
		case COM_EMAIL:
			return bSuccess ? getString(R.string.exportmessage6) : getString(R.string.exportmessage7);
		case COM_UPFACEBOOK:
			return bSuccess ? getString(R.string.exportmessage8) : getString(R.string.exportmessage9);
		case COM_UPTWITTER:
			return bSuccess ? getString(R.string.exportmessage11) : getString(R.string.exportmessage9);
		case COM_UPINSTAGRAM:
			return bSuccess ? getString(R.string.exportmessage20) : getString(R.string.exportmessage17);
		default:
			break;
		}
		return "";
	}
	/**
	 * Leaves without saving; the caller receives RESULT_CANCELED.
	 */
	private void HomeWork()
	{
		// This is the Home Button Work
		setResult(RESULT_CANCELED);
		finish();
	}
	/**
	 * Only shows the list when it is hidden, so a second tap does not replay the slide-in
	 * animation.
	 */
	private void WaterMarksWork()
	{
		// This is the WaterMarks Button Work
		if (!fbLvShown)
			showListView();
	}
	/**
	 * Lists the export choices; a pick goes to FItemClick, and the negative button only closes the
	 * dialog.
	 */
	private void SaveWork()
	{
		// This is the Save Button Work
		AlertDialog.Builder ab = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
		ab.setTitle(getString(R.string.exportmessage2));
		ab.setAdapter(fSaveAdapter, FItemClick);
		ab.setNegativeButton(getString(R.string.exportmessage10), null);
		ab.show();
	}

	/**
	 * Offers a choice of new watermark type; the positive button only closes, while the negative
	 * button opens the editor chosen by createWMValue and closes this screen.
	 */
	private void showCreateDialog()
	{
		// This is the Create Button
		AlertDialog.Builder ab = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
		ab.setTitle(getString(R.string.create_watermark_dialog_title));
		ab.setPositiveButton(getString(R.string.exportmessage10), null);

		LayoutInflater inflater = getLayoutInflater();
		View customLayout = inflater.inflate(R.layout.create_new_watermark_dialog, null);

		ab.setView(customLayout);
		ab.setNegativeButton(getString(R.string.create_watermark_dialog_buttonLabel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				Intent intent = null;

				// The comparison ignores case; any other value, including graphic, opens the
				// graphic editor.
				if (createWMValue.equalsIgnoreCase("text"))
				{
					intent = new Intent(WaterMarkPhotoActivity.this, WaterMarkTextActivity.class);
				}
				else
				{
					intent = new Intent(WaterMarkPhotoActivity.this, WaterMarkGraphActivity.class);
				}

				startActivity(intent);
				// Finishing without setResult leaves the default RESULT_CANCELED for this screen's
				// caller.
				finish();
			}
		});
		ab.show();
	}

	/**
	 * Runs on the UI thread after a successful save: for the library it offers the next step, and
	 * for each share command it sends the file last written to fsTMPPhotoFileName to another app.
	 */
	private void SaveDoneWork()
	{
		// This is the SaveDone Button Work
		Intent photoIntent;
		ResolveInfo riInfo;
		Intent sendIntent;

		switch (fiCommand)
		{
		// When photos remain, the done dialog asks whether to go one photo on or to process the
		// rest; after the last photo an alert ends the screen with RESULT_OK.
		case COM_SAVETOLIB:
			if (SelectedImages.hasNext())
			{
				// Show Save Alert
				AlertDialog.Builder ab = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
				ab.setTitle(getString(R.string.exportmessage6));
				ab.setAdapter(fSaveAdapter2, foclSaveDoneClick);
				ab.setNegativeButton(getString(R.string.exportmessage10), foclSaveDoneClick);
				ab.show();
			}
			else
			{
				AlertMe(getString(R.string.exportmessage2), getString(R.string.exportmessage6), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						setResult(RESULT_OK);
						finish();
					}
				});
			}
			break;
		case COM_EMAIL:
			sendIntent = new Intent(Intent.ACTION_SEND);
			// The rfc822 type limits the chooser to mail apps, and the image goes as a file URI in
			// EXTRA_STREAM.
			sendIntent.setType("message/rfc822");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "iWaterMarked Image");
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fsTMPPhotoFileName));
			sendIntent.putExtra(Intent.EXTRA_TEXT, "Enjoy my iWaterMarked photo :)");
			startActivity(Intent.createChooser(sendIntent, getString(R.string.saveas_7normaltitle)));
			// Marks the trip out so onResume offers the done dialog when the user comes back.
			fbWentOutToShare = true;
			break;
		case COM_UPFACEBOOK:
			// ActivityFinder is asked for an activity that takes an image SEND and matches the
			// given name; the intent is then aimed at that exact class.
			riInfo = ActivityFinder.getActivityInfo(WaterMarkPhotoActivity.this, Intent.ACTION_SEND, "image/*", "facebook");
			try
			{
				photoIntent = new Intent("android.intent.action.SEND");
				photoIntent.setClassName(riInfo.activityInfo.packageName, riInfo.activityInfo.name);
				photoIntent.setType("image/*");
				photoIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fsTMPPhotoFileName));
				startActivity(photoIntent);
				fbWentOutToShare = true;
			}
			catch (Exception e)
			{
				// Any exception while building or starting the aimed intent shows an alert, and
				// fbWentOutToShare stays false, so onResume will not reopen the done dialog.
				AlertMe(getString(R.string.AlertMeTitile), getString(R.string.AlertMe), null);
			}
			break;
		case COM_UPTWITTER:
			// Same aimed-share steps as the case above, with its own alert text on failure.
			riInfo = ActivityFinder.getActivityInfo(WaterMarkPhotoActivity.this, Intent.ACTION_SEND, "image/*", "twitter");
			try
			{
				photoIntent = new Intent("android.intent.action.SEND");
				photoIntent.setClassName(riInfo.activityInfo.packageName, riInfo.activityInfo.name);
				photoIntent.setType("image/*");
				photoIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fsTMPPhotoFileName));
				startActivity(photoIntent);
				fbWentOutToShare = true;
			}
			catch (Exception e)
			{
				AlertMe(getString(R.string.AlertMeTitile), getString(R.string.AlertMeTwitter), null);
			}
			break;
		case COM_UPINSTAGRAM:
			// Same aimed-share steps again, with its own alert text on failure.
			riInfo = ActivityFinder.getActivityInfo(WaterMarkPhotoActivity.this, Intent.ACTION_SEND, "image/*", "instagram");
			try
			{
				photoIntent = new Intent("android.intent.action.SEND");
				photoIntent.setClassName(riInfo.activityInfo.packageName, riInfo.activityInfo.name);
				photoIntent.setType("image/*");
				photoIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fsTMPPhotoFileName));
				startActivity(photoIntent);
				fbWentOutToShare = true;
			}
			catch (Exception e)
			{
				AlertMe(getString(R.string.AlertMeTitile), getString(R.string.AlertMeInstagram), null);
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Builds the done dialog from a short-lived thread that can sleep 500 ms first; the dialog
	 * itself is always built and shown on the UI thread through runOnUiThread.
	 */
	private void showSaveAlert(boolean delay)
	{
		// Show Dialog/Alert to the user
		final boolean bDelay = delay;
		// The title is read now, on the calling thread, so it reflects fiCommand at the time of
		// the call.
		final String sfTitle = getSaveTitle(true);
		final Activity act = this;
		new Thread(new Runnable()
		{
			public void run()
			{
				if (bDelay)
					try
					{
						Thread.sleep(500);
					}
					catch (Exception e)
					{

					}
				act.runOnUiThread(new Runnable()
				{
					public void run()
					{
						// Remaining photos decide between the two-row done dialog and a final
						// alert that finishes with RESULT_OK.
						if (SelectedImages.hasNext())
						{
							// Show Save Alert
							AlertDialog.Builder ab = new AlertDialog.Builder(act, R.style.AlertDialogTheme);
							ab.setTitle(sfTitle);
							ab.setAdapter(fSaveAdapter2, foclSaveDoneClick);
							ab.setNegativeButton(getString(R.string.exportmessage10), foclSaveDoneClick);
							ab.show();
						}
						else
						{
							AlertMe("", sfTitle, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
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
	/**
	 * Returns the names of the files in the watermark storage folder, newest first; a null listing
	 * gives an empty list.
	 */
	private ArrayList<String> getFileList()
	{
		ArrayList<String> alFileList = new ArrayList<String>();

		FileFinder FFinder = new FileFinder(this);
		File[] fFilesSD;
		String sPathSD = CommonsLib.getWMStorage(this);
		fFilesSD = FFinder.getFiles(sPathSD, null);

		if (fFilesSD != null)
		{
			// Newest files first
			Arrays.sort(fFilesSD, new Comparator<File>()
			{
				@Override
				public int compare(File lhs, File rhs)
				{
					return Long.valueOf(rhs.lastModified()).compareTo(Long.valueOf(lhs.lastModified()));
				}
			});
			if (fFilesSD.length > 0)
			{
				for (int m = 0; m < fFilesSD.length; m++)
				{
					alFileList.add(fFilesSD[m].getName());
				}
			}
		}

		return alFileList;
	}
	/**
	 * Shows the current selected photo; when SelectedImages has no current photo nothing changes.
	 */
	private void loadPhotoImage()
	{
		fData = SelectedImages.getCurrent();
		if (fData != null)
		{
			Bitmap bmp = CommonsLib.getRotatedImage(this, fData.getFsLocalFilePath());
			// Add onPreDrawListener to resize appropriately
			ViewTreeObserver vto = fimgPhoto.getViewTreeObserver();
			// The listener is added before the bitmap is set, so it sees the first draw after the
			// frame has been reset to full size below.
			vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
			{
				@Override
				public boolean onPreDraw()
				{
					// Runs only once per loaded photo; loadNextImage clears fbPreDraw so the next
					// photo re-measures. Each photo adds its own listener, which removes itself
					// once it has run.
					if (!fbPreDraw)
					{
						fbPreDraw = true;
						// The listener removes itself, so each loaded photo resizes the frame and
						// moves the overlay once.
						fimgPhoto.getViewTreeObserver().removeOnPreDrawListener(this);
						// The frame shrinks to the photo view's measured size and is centred, so
						// overlay margins are measured from the picture's edge.
						RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(frlPhotoContainer.getLayoutParams());
						rlp.width = fimgPhoto.getMeasuredWidth();
						rlp.height = fimgPhoto.getMeasuredHeight();
						rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
						fflPhotoFrame.setLayoutParams(rlp);

						// recalculate Objwidth and objheight
						int iNewWidth = fimgPhoto.getMeasuredWidth();
						int iNewHeight = fimgPhoto.getMeasuredHeight();
						int iOldWidth = fiPrevPhotoWidth;
						int iOldHeight = fiPrevPhotoHeight;
						// A zero offset is treated as 1 so the product below stays non-zero.
						float fOldWx = (fiCurObjX == 0) ? 1 : fiCurObjX;
						float fOldWy = (fiCurObjY == 0) ? 1 : fiCurObjY;

						// The offset scales with the photo's size change; for example, a previous
						// width of 1000, a new width of 800 and an x of 250 give 800 / 1000 * 250
						// = 200.
						fiCurObjX = (int) (((float) (iNewWidth) / iOldWidth) * fOldWx);
						fiCurObjY = (int) (((float) iNewHeight / iOldHeight) * fOldWy);
						fiCurPointX = fiCurObjX;
						fiCurPointY = fiCurObjY;
						fiObjWidth = fimgWM.getWidth();
						fiObjHeight = fimgWM.getHeight();

						FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
						// Right and bottom margins take the rest of the frame, so left margin,
						// width and right margin add up to the new photo width.
						flp.setMargins(fiCurObjX, fiCurObjY, iNewWidth - (fiCurObjX + fiObjWidth), iNewHeight - (fiCurObjY + fiObjHeight));
						flp.gravity = Gravity.TOP | Gravity.LEFT;
						flp.width = fiObjWidth;
						flp.height = fiObjHeight;
						fimgWM.setLayoutParams(flp);
						fimgWM.invalidate();
					}

					return true;
				}
			});

			// Before the new bitmap arrives the frame is set to match its parent, so the photo
			// view can measure against the full area.
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(frlPhotoContainer.getLayoutParams());
			rlp.width = LayoutParams.MATCH_PARENT;
			rlp.height = LayoutParams.MATCH_PARENT;
			rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			fflPhotoFrame.setLayoutParams(rlp);
			fimgPhoto.setImageBitmap(bmp);
		}
	}
	/**
	 * Loads a watermark file into the overlay; its position is restored only later, in the
	 * measured callback, once WMImageView knows the overlay's real size.
	 */
	private void loadWMImage(String aFileName)
	{
		try
		{
			// The frame is pinned to the photo view's current size so stored positions are applied
			// against the visible picture.
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(frlPhotoContainer.getLayoutParams());
			rlp.width = fimgPhoto.getWidth();
			rlp.height = fimgPhoto.getHeight();
			rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			fflPhotoFrame.setLayoutParams(rlp);

			WMImageView.OnWMMeasuredListener WMListener = new WMImageView.OnWMMeasuredListener()
			{
				@Override
				public void onWMMeasured(ImageView img)
				{
					// The callback unregisters itself, so later measures do not move the overlay
					// again.
					fimgWM.setOnWMMeasuredListener(null);
					fiObjWidth = img.getMeasuredWidth();
					fiObjHeight = img.getMeasuredHeight();

					// Get Item position from Database
					SQLiteDatabase sdb = null;
					int iObjX = 0;
					int iObjY = 0;
					int iRefWidth = 0;
					int iRefHeight = 0;
					try
					{
						// The private database holds one row per watermark file, with a saved
						// position and the reference photo size that position was taken at.
						sdb = openOrCreateDatabase("iwatermark", MODE_PRIVATE, null);

						String squery = "SELECT * FROM watermarks WHERE filename=?";
						Cursor c = sdb.rawQuery(squery, new String[] { aFileName });

						// With no row, or if the query throws, all four values stay 0.
						if (c.moveToFirst())
						{
							// This WM exist in DB
							int posx = c.getColumnIndex("position_x");
							iObjX = c.getInt(posx);
							int posy = c.getColumnIndex("position_y");
							iObjY = c.getInt(posy);
							int refw = c.getColumnIndex("reference_width");
							iRefWidth = c.getInt(refw);
							int refh = c.getColumnIndex("reference_height");
							iRefHeight = c.getInt(refh);
						}
						c.close();
					}
					catch (Exception ex)
					{

					}
					finally
					{
						if (sdb != null)
						{
							sdb.close();
						}
					}

					if (iObjX != 0 && iObjY != 0)
					{
						iObjX = 0;
						iObjY = 0;
						iRefWidth = 0;
						iRefHeight = 0;
					}

					// recalculate Objwidth and objheight
					// Check for valid Reference Height and Width
					int iNewWidth = fimgPhoto.getMeasuredWidth();
					int iNewHeight = fimgPhoto.getMeasuredHeight();
					int iOldWidth = iRefWidth;
					int iOldHeight = iRefHeight;
					float fOldWx = (iObjX == 0) ? 1 : iObjX;
					float fOldWy = (iObjY == 0) ? 1 : iObjY;

					// A position is rescaled only when a valid reference size exists; for example,
					// a stored x of 100 at reference width 500 on a photo now 1000 wide gives 1000
					// / 500 * 100 = 200. Otherwise the offset left by resetDragNDropItems is kept.
					if (iOldWidth > 0 && iOldHeight > 0)
					{
						fiCurObjX = (int) (((float) (iNewWidth) / iOldWidth) * fOldWx);
						fiCurObjY = (int) (((float) iNewHeight / iOldHeight) * fOldWy);
					}

					FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
					// The same margin rule as in onPreDraw, using the photo view's current size.
					flp.setMargins(fiCurObjX, fiCurObjY, fimgPhoto.getWidth() - (fiCurObjX + fiObjWidth), fimgPhoto.getHeight() - (fiCurObjY + fiObjHeight));
					flp.gravity = Gravity.TOP | Gravity.LEFT;
					flp.width = fiObjWidth;
					flp.height = fiObjHeight;
					fimgWM.setLayoutParams(flp);
					fimgWM.setScaleType(ScaleType.FIT_CENTER);
				}
			};

			fimgWM.setOnWMMeasuredListener(WMListener);

			// The overlay is first laid out at wrap-content size with zero margins, so its
			// measured size comes from the new bitmap alone.
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
			flp.setMargins(0, 0, 0, 0);
			flp.gravity = Gravity.TOP | Gravity.LEFT;
			flp.width = LayoutParams.WRAP_CONTENT;
			flp.height = LayoutParams.WRAP_CONTENT;
			fimgWM.setLayoutParams(flp);
			String sPath = CommonsLib.getWMStorage(this) + "/" + aFileName;
			Bitmap bmp = CommonsLib.getRotatedImage(this, sPath);
			fimgWM.setImageBitmap(bmp);
			fimgWM.setAdjustViewBounds(true);
			fimgWM.setScaleType(ScaleType.FIT_CENTER);
			// Clears the rotation left in the overlay's matrix by the previous watermark.
			fimgWM.fmRotate.reset();
		}
		catch (Exception ex)
		{

		}
	}
	/**
	 * Steps to the next selected photo; the photo size is recorded and fbPreDraw cleared before
	 * loadPhotoImage, so onPreDraw can rescale the overlay and BatchPhotoTask waits for the new
	 * layout.
	 */
	private void loadNextImage()
	{
		SelectedImages.moveToNext();
		fiPrevPhotoWidth = fimgPhoto.getWidth();
		fiPrevPhotoHeight = fimgPhoto.getHeight();
		fbPreDraw = false;
		loadPhotoImage();
	}
	private void hideListView()
	{
		// The flag changes first, so taps that arrive during the animation already see the list as
		// hidden.
		fbLvShown = false;
		animateHideWM(frlListViewContainer);
		frlListViewContainer.setVisibility(View.GONE);
	}
	private void showListView()
	{
		fbLvShown = true;
		animateShowWM(frlListViewContainer);
		frlListViewContainer.setVisibility(View.VISIBLE);
	}
	/**
	 * Clears gesture state before a new watermark is loaded; the offset is zeroed only when no
	 * overlay size is known, so a later watermark can start where the last one stood.
	 */
	private void resetDragNDropItems()
	{
		// Reset Drag N Drop Variables
		fbCanDrag = false;
		fbCanZoom = false;
		if (fiObjWidth == 0 && fiObjHeight == 0)
		{
			// Reset points back to 0
			fiCurObjX = 0;
			fiCurObjY = 0;
		}
		fiCurPointX = 0;
		fiCurPointY = 0;
		// Sizes are cleared so the next touch and the measured callback read fresh values from the
		// overlay.
		fiObjWidth = 0;
		fiPhotoWidth = 0;
		fiObjHeight = 0;
		fiPhotoHeight = 0;
		fiActualHeight = 0;
		fiActualWidth = 0;

		// Zoom and rotate items
		ffOldDistance = 0;
		ffNewDistance = 0;
		fiActualWidth = 0;
		fiActualHeight = 0;
		ffCurSlope = 0;
		fdPrevAngle = 0;
		fdPrimeAngle = 0;
	}
	public void AlertMe(String aTitle, String aAlert, DialogInterface.OnClickListener aListener)
	{
		// One alert per screen, so a new alert replaces any one that is showing instead of
		// stacking.
		if (alertMeDialog != null && alertMeDialog.isShowing())
			alertMeDialog.dismiss();

		// The title shown is always exportmessagetitle, and the only button runs aListener, which
		// may be null to just close.
		AlertDialog.Builder ab = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
		ab.setTitle(R.string.exportmessagetitle);
		ab.setMessage(aAlert);
		ab.setNegativeButton(getString(R.string.picktextpanelok), aListener);

		try
		{
			// show can throw BadTokenException once the activity's window is no longer valid, for
			// example after finish; the alert is then just not shown.
			alertMeDialog = ab.show();
		}
		catch (WindowManager.BadTokenException e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Straight-line distance between the first two pointers, so the event must hold at least two;
	 * pointers at offsets 30 and 40 give 50.
	 */
	private float spacing(MotionEvent event)
	{
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
	/**
	 * Burns the overlay into the current photo's full bitmap and writes the result to the share
	 * storage folder, leaving its path in fsTMPPhotoFileName. Returns false on any Exception,
	 * while OutOfMemoryError is an Error and reaches the caller's retry loop.
	 */
	private boolean watermarkImage(int iReduceImage)
	{
		boolean bSuccess = false;
		fData = SelectedImages.getCurrent();
		Bitmap bmp;

		try
		{
			// Determine what Bitmap to used From Photo
			if (iReduceImage <= 0)
			{
				bmp = CommonsLib.getRotatedImage(this, fData.getFsLocalFilePath(), true, 0);
			}
			else
			{
				bmp = CommonsLib.getRotatedImage(this, fData.getFsLocalFilePath(), iReduceImage);
			}

			// The overlay view, with its padding and rotation, is drawn into a bitmap at its
			// on-screen size.
			Bitmap bmpWM = Bitmap.createBitmap(fimgWM.getMeasuredWidth(), fimgWM.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvasWM = new Canvas(bmpWM);
			fimgWM.draw(canvasWM);

			int iSampleWidth = fimgPhoto.getWidth();
			int iSampleHeight = fimgPhoto.getHeight();
			int iBmpHeight = bmp.getHeight();
			int iBmpWidth = bmp.getWidth();
			// Screen-to-bitmap ratio: a 540 x 720 photo view showing a 2160 x 2880 bitmap gives
			// 0.25, so a 100 x 50 overlay becomes 400 x 200.
			float fPercentWidth = (float) iSampleWidth / iBmpWidth;
			float fPercentHeight = (float) iSampleHeight / iBmpHeight;
			int iSampleWHeight = bmpWM.getHeight();
			int iSampleWWidth = bmpWM.getWidth();
			int iBmpWHeight = (int) (iSampleWHeight / fPercentHeight);
			int iBmpWWidth = (int) (iSampleWWidth / fPercentWidth);
			bmpWM = Bitmap.createScaledBitmap(bmpWM, iBmpWWidth, iBmpWHeight, true);
			float fSampleWx = fiCurObjX;
			float fSampleWy = fiCurObjY;
			// Position is scaled by the same factor as the watermark size (about 1/fPercent).
			float fBmpWx = ((float) iBmpWWidth / iSampleWWidth) * fSampleWx;
			float fBmpWy = ((float) iBmpWHeight / iSampleWHeight) * fSampleWy;

			// Create New Canvas
			Bitmap bmOverlay = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
			Canvas canvas = new Canvas(bmOverlay);
			canvas.drawBitmap(bmp, new Matrix(), new Paint(Paint.FILTER_BITMAP_FLAG));
			bmp.recycle();
			canvas.drawBitmap(bmpWM, fBmpWx, fBmpWy, new Paint(Paint.FILTER_BITMAP_FLAG));
			bmpWM.recycle();

			if ("free".equals("free") || "free".equals("free_beta") || "free".equals("amazon_free"))
			{
				// add upgrade message
				Paint mPaint = new Paint();
				String sWM = getString(R.string.wmfree_wm);
				int sWMTextSize = 1;
				float ReqRight = (bmOverlay.getWidth() * 60 / 100);
				float ReqWidth = (bmOverlay.getWidth() * 40 / 100);
				int desiredWBound = (int) (ReqWidth - 190);
				int text_check_w;
				int text_check_h = 0;
				boolean found_desired_size = false;
				Rect bounds = new Rect();
				// Grows the text size one step at a time until the text is at least as wide as 40%
				// of the image width less 190 px; a 2000 px wide image aims for 610 px.
				while (!found_desired_size)
				{
					mPaint.setTextSize(sWMTextSize);
					mPaint.getTextBounds(sWM, 0, sWM.length(), bounds);
					text_check_w = bounds.width();
					text_check_h = bounds.height() + 10;
					sWMTextSize++;
					if (desiredWBound <= text_check_w)
					{
						found_desired_size = true;
					}
				}
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(getApplicationContext().getResources().getColor(R.color.upgrademessage_bg_color));
				RectF rectf = new RectF(text_check_h, bmOverlay.getHeight() - 90, bmOverlay.getWidth() - ReqRight, bmOverlay.getHeight() - 190);
				canvas.drawRoundRect(rectf, 80, 80, mPaint);

				Paint strokePaint = new Paint();
				strokePaint.setStyle(Paint.Style.STROKE);
				strokePaint.setColor(getApplicationContext().getResources().getColor(R.color.upgrademessage_border_color));
				strokePaint.setStrokeWidth(10);
				canvas.drawRoundRect(rectf, 80, 80, strokePaint);

				mPaint.setColor(getApplicationContext().getResources().getColor(R.color.upgrademessage_font_color));
				mPaint.setStrokeWidth(0);
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setTextSize(sWMTextSize);
				mPaint.setTextAlign(Paint.Align.LEFT);
				canvas.drawText(sWM, text_check_h + 40, bmOverlay.getHeight() - 100 - 10, mPaint);
			}

			// The composed bitmap is transformed by the matrix CommonsLib returns for the source
			// file before it is written.
			Matrix matrix = CommonsLib.getDisplayMatrix(fData.getFsLocalFilePath(), true);
			bmOverlay = Bitmap.createBitmap(bmOverlay, 0, 0, bmOverlay.getWidth(), bmOverlay.getHeight(), matrix, true);

			// Save
			String[] arrsplit = fData.getFsName().split("\\.");
			// The extension is the last dot-separated part of the name, so photo.2.jpg gives .jpg
			// and the compress format is chosen from it.
			String extension = "." + arrsplit[arrsplit.length - 1];

			boolean bDeletefSource = false;
			File fDest;
			File fSource;
			File outputfile = null;

			// Setup destination
			fsTMPPhotoFileName = CommonsLib.getSPStorage() + "/" + fData.getFsName();

			// Setup Source
			fSource = new File(fData.getFsLocalFilePath());

			// When the output path is the source itself, a copy of the source is first made in the
			// cache folder and deleted after the overwrite.
			if (fsTMPPhotoFileName.equals(fData.getFsLocalFilePath()))
			{
				File oldSrc = new File(fData.getFsLocalFilePath());
				String[] prefix = fData.getFsName().split("//.");
				String ext = ".tmp";
				File outputDir = getCacheDir(); // context being the Activity pointer
				outputfile = File.createTempFile(String.valueOf(prefix), ext, outputDir);
				// Copy old Src file to a new location
				CommonsLib.copyFile(oldSrc, outputfile);
				bDeletefSource = true;

				// Quality PQ_TOP (95) is passed to compress; formats that ignore quality are
				// unaffected.
				OutputStream out = CommonsLib.getImageOutStream(fsTMPPhotoFileName, getApplicationContext());
				bmOverlay.compress(CommonsLib.getCompressFormat(extension), PQ_TOP, out);
				bmOverlay.recycle();
				out.close();
			}
			else
			{
				OutputStream out = CommonsLib.getImageOutStream(fsTMPPhotoFileName, getApplicationContext());
				bmOverlay.compress(CommonsLib.getCompressFormat(extension), PQ_TOP, out);
				bmOverlay.recycle();
				out.close();

				// Setup destination
				fDest = new File(fsTMPPhotoFileName);
				// On a separate output file the source's EXIF data is copied onto it.
				Exif.copyExifData(fSource, fDest, new ArrayList<>());
			}

			if (bDeletefSource)
				outputfile.delete();

			bSuccess = true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// Be sure to release the Cached Bitmap
			fimgWM.setDrawingCacheEnabled(false);
		}

		return bSuccess;
	}

	private void animateShowWM(View v)
	{
		Animation slideToTop = AnimationUtils.loadAnimation(this, R.anim.slidetotop);
		frlListViewContainer.startAnimation(slideToTop);
	}

	private void animateHideWM(View v)
	{
		Animation slideToBottom = AnimationUtils.loadAnimation(this, R.anim.slidetobottom);
		frlListViewContainer.startAnimation(slideToBottom);
	}
	/**
	 * Animates only on a real change of visibility, so the stream of move events during a drag
	 * does not restart the slide.
	 */
	private void animateNavigator(boolean bHideNavigator)
	{
		if (bHideNavigator && frlNavigationContainer.getVisibility() == View.VISIBLE)
		{
			Animation slideToBottom = AnimationUtils.loadAnimation(this, R.anim.slidetobottom);
			frlNavigationContainer.startAnimation(slideToBottom);
			frlNavigationContainer.setVisibility(View.GONE);
		}
		else if (bHideNavigator == false && frlNavigationContainer.getVisibility() == View.GONE)
		{
			Animation slideToTop = AnimationUtils.loadAnimation(this, R.anim.slidetotop);
			frlNavigationContainer.startAnimation(slideToTop);
			frlNavigationContainer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Public with a View argument so it can serve as an onClick handler from layout XML; only a
	 * button that is now checked changes the value.
	 */
	public void onCreateWatermarkRadioButtonClicked(View view)
	{
		// Is the button now checked?
		boolean checked = ((RadioButton) view).isChecked();

		// Check which radio button was clicked
		switch (view.getId())
		{
		case R.id.RB_Graphic:
			if (checked)
				createWMValue = "graphic";
			break;
		case R.id.RB_Text:
			if (checked)
				createWMValue = "text";
			break;
		}
	}

	// Listeners and Click Events
	private class WaterMarkAdapter extends ArrayAdapter<String>
	{
		/**
		 * Same list object as the activity's falFileNames, so positions agree.
		 */
		private ArrayList<String> falFileNames;

		public WaterMarkAdapter(Context context, int textViewResourceId, ArrayList<String> items)
		{
			super(context, textViewResourceId, items);
			this.falFileNames = items;
		}

		/**
		 * Rows whose background is a plain colour, which is what the highlight sets, are inflated
		 * anew instead of reused, so the highlight never carries over to another row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			boolean bReInflate = false;

			if (v == null)
				bReInflate = true;
			else if (v.getBackground() instanceof ColorDrawable)
				bReInflate = true;

			if (bReInflate)
			{
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.photostore_item, null);
			}
			String sFileName = falFileNames.get(position);

			if (sFileName != null)
			{
				// Hide Delete and Edit Buttons
				ImageView imgDelete = v.findViewById(R.id.photo_item_img_delete);
				// Delete and edit icons from the shared row layout are hidden; this list is only
				// for choosing.
				imgDelete.setVisibility(View.GONE);

				ImageView imgEdit = v.findViewById(R.id.photo_item_img_edit);
				imgEdit.setVisibility(View.GONE);

				TextView tvTitle = v.findViewById(R.id.photo_item_title);

				// Drops the last four characters, so logo.png shows as logo; names shorter than
				// four characters make substring throw.
				String sPhotoName = sFileName.substring(0, sFileName.length() - 4);
				tvTitle.setText(sPhotoName);
			}

			// fiCurWMIndex holds the clicked row's id, which for an ArrayAdapter equals its
			// position.
			if (position == fiCurWMIndex)
			{
				// Highlight the selected watermark
				v.setBackgroundColor(Color.rgb(87, 115, 154));
			}
			return v;
		}
	}
	/**
	 * Adapter for the Save dialog rows: the text of each row decides whether it shows a share
	 * icon.
	 */
	private class SaveAdapter extends ArrayAdapter<String>
	{
		private ArrayList<String> FSaveNames;

		public SaveAdapter(Context context, int textViewResourceId, ArrayList<String> items)
		{
			super(context, textViewResourceId, items);
			this.FSaveNames = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.save_item, null);
			}
			String sSaveNames = FSaveNames.get(position);

			if (sSaveNames != null)
			{
				// Check if this choice should have an image shown
				ImageView img = (ImageView) v.findViewById(R.id.save_item_img);
				// The icon is hidden first because row views are reused, then shown again only for
				// the three share rows.
				img.setVisibility(View.GONE);
				if (sSaveNames.equals(getString(R.string.saveas_31normaltitle)) || sSaveNames.equals(getString(R.string.saveas_38normaltitle)) || sSaveNames.equals(getString(R.string.saveas_75normaltitle)))
				{
					if (sSaveNames.equals(getString(R.string.saveas_31normaltitle)))
					{
						img.setBackgroundResource(R.drawable.facebook);
					}
					else if (sSaveNames.equals(getString(R.string.saveas_38normaltitle)))
					{
						img.setBackgroundResource(R.drawable.twitter);
					}
					else if (sSaveNames.equals(getString(R.string.saveas_75normaltitle)))
					{
						img.setBackgroundResource(R.drawable.instagram);
					}
					img.setVisibility(View.VISIBLE);
				}

				TextView tvTitle = v.findViewById(R.id.save_item_title);
				tvTitle.setText(sSaveNames);
			}
			return v;
		}
	}
	/**
	 * Text-only rows for the done dialog.
	 */
	private class SaveAdapter2 extends ArrayAdapter<String>
	{
		private ArrayList<String> falSaveList;

		public SaveAdapter2(Context context, int textViewResourceId, ArrayList<String> items)
		{
			super(context, textViewResourceId, items);
			this.falSaveList = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.save_item, null);
			}
			String sSaveNames = falSaveList.get(position);

			if (sSaveNames != null)
			{
				TextView tvTitle = v.findViewById(R.id.save_item_title);
				tvTitle.setText(sSaveNames);
			}
			return v;
		}
	}
	/**
	 * Handles the done dialog; the negative button, and any index without its own case, does
	 * nothing more than the listed cases.
	 */
	private DialogInterface.OnClickListener foclSaveDoneClick = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			switch (which)
			{
			// Indexes follow alDoneItems: 0 advances one photo, 1 processes the rest with the same
			// command; the negative button stops.
			case 0:
				// Only move on to the next photo
				fbBatchProcess = false;
				fbWentOutToShare = false;
				loadNextImage();
				break;
			case 1:
				// Process the remaining photos
				fbBatchProcess = true;
				// The next photo is loaded first; each batch path then saves it and carries on to
				// the rest.
				loadNextImage();
				switch (fiCommand)
				{
				case COM_SAVETOLIB:
					// Library saves loop inside BatchPhotoTask without leaving the screen.
					new BatchPhotoTask().execute();
					break;
				case COM_UPFACEBOOK:
				case COM_UPTWITTER:
				case COM_UPINSTAGRAM:
				case COM_EMAIL:
					// Share commands save one photo now; onResume handles each later one when the
					// user comes back from the share app.
					new SavePhotoTask().execute(0);
					break;
				default:

					break;
				}
				break;
			case 2:
			case DialogInterface.BUTTON_NEGATIVE:
				fbBatchProcess = false;
				fbWentOutToShare = false;
				break;
			default:

				break;
			}
		}
	};
	/**
	 * Chooses a watermark: gesture state is reset before loading so the measured callback starts
	 * from cleared sizes, and the list is redrawn to move the highlight.
	 */
	private AdapterView.OnItemClickListener FLvWaterMarkItemClick = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			fiCurWMIndex = (int) id;
			String sFileName = falFileNames.get(position);
			resetDragNDropItems();
			loadWMImage(sFileName);
			fWaterMarkAdapter.notifyDataSetChanged();
			fbtnSave.setEnabled(true);
		}
	};
	/**
	 * Maps Save dialog rows to commands; rows 0 to 4 each save the current photo with one command,
	 * row 5 skips it.
	 */
	private DialogInterface.OnClickListener FItemClick = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// which start at 0
			switch (which)
			{
			case 0:
				fiCommand = COM_SAVETOLIB;
				new SavePhotoTask().execute(0);
				break;
			case 1:
				fiCommand = COM_EMAIL;
				new SavePhotoTask().execute(0);
				break;
			case 2:
				fiCommand = COM_UPFACEBOOK;
				new SavePhotoTask().execute(0);
				break;
			case 3:
				fiCommand = COM_UPTWITTER;
				new SavePhotoTask().execute(0);
				break;
			case 4:
				fiCommand = COM_UPINSTAGRAM;
				new SavePhotoTask().execute(0);
				break;
			case 5:
				// Go to next Photo
				if (SelectedImages.hasNext())
				{
					loadNextImage();
				}
				else
				{
					setResult(RESULT_OK);
					finish();
				}
				break;
			}
		}
	};
	/**
	 * Saves the current photo in the background; the single parameter is a delay in milliseconds
	 * before work starts.
	 */
	private class SavePhotoTask extends AsyncTask<Integer, Void, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
			// Show message that we are saving photo
			System.gc();
			String sMessage;
			// With more than one selected photo the message shows a one-based position, such as 2
			// of 5.
			if (SelectedImages.getCount() > 1)
			{
				// Showing Batch Message
				sMessage = String.format(getString(R.string.exportmessage4), (SelectedImages.getCurrentIndex() + 1), (SelectedImages.getCount()));
			}
			else
			{
				sMessage = getString(R.string.exportmessage3);
			}
			Dialog.ShowProgressSpinner(WaterMarkPhotoActivity.this, "", sMessage);
		}

		@Override
		protected Boolean doInBackground(Integer... aParams)
		{
			// Delay time here
			int iDelay = aParams[0];
			try
			{
				Thread.sleep(iDelay);
			}
			catch (Exception ex)
			{

			}

			// Starts at -10 so the first try passes 0 (full size); each OutOfMemoryError retries
			// with a reduction 10 higher.
			int iReduce = -10;
			boolean bStillAlive = true;
			boolean bReturn = false;
			while (bStillAlive)
			{
				iReduce += 10;
				try
				{
					bReturn = watermarkImage(iReduce);
					bStillAlive = false;
				}
				catch (OutOfMemoryError oome)
				{
					oome.printStackTrace();
				}
			}
			return bReturn;
		}
		@Override
		protected void onProgressUpdate(Void... aValues)
		{
		}
		@Override
		protected void onPostExecute(Boolean result)
		{
			// The spinner is closed before any dialog or share activity opens.
			Dialog.DismissProgressSpinner();
			fimgWM.setDrawingCacheEnabled(false);

			String sTitle = getSaveTitle(result);
			if (result)
			{
				// Done message
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + fsTMPPhotoFileName)));

				SaveDoneWork();
			}
			else
			{
				// Error
				AlertMe(getString(R.string.exportmessage2), sTitle, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						setResult(RESULT_OK);
						finish();
					}
				});
			}
		}
	}
	/**
	 * Saves the current photo and every later one to the library in one background loop, taking
	 * turns with the UI thread, which loads each next photo.
	 */
	private class BatchPhotoTask extends AsyncTask<Void, Void, Boolean>
	{
		// False from a pass's publishProgress until onProgressUpdate has moved on; the done dialog
		// has already loaded the first photo.
		private volatile boolean fbAdvanced = true;

		@Override
		protected void onPreExecute()
		{
			// Show message that we are saving photo
			System.gc();
			// The message uses the index of the photo already loaded by the done dialog,
			// one-based.
			Dialog.ShowProgressSpinner(WaterMarkPhotoActivity.this, "", String.format(getString(R.string.exportmessage4), (SelectedImages.getCurrentIndex() + 1), (SelectedImages.getCount())));
		}

		@Override
		protected Boolean doInBackground(Void... aParams)
		{
			// Batch Process
			try
			{
				// A first 500 ms pause lets the photo loaded by the done dialog be laid out.
				Thread.sleep(500);
			}
			catch (Exception ex)
			{

			}

			boolean bReturn = true;
			// The done dialog has already loaded the next photo, so each pass saves the current one
			// and the loop goes on while another follows it. That is read before the save, as the
			// UI thread may advance as soon as the save is published.
			boolean bMore;
			do
			{
				try
				{
					Thread.sleep(500);
				}
				catch (Exception ex)
				{

				}
				// The save reads the photo's views and position, so it waits until the UI thread
				// has loaded the photo and laid it out (fbPreDraw), however long that takes.
				while (!(fbAdvanced && fbPreDraw) && !isDestroyed())
					SystemClock.sleep(50);
				bMore = SelectedImages.hasNext();
				// Cleared before the save, so the next pass waits until onProgressUpdate has moved
				// on and the new photo has been drawn.
				fbAdvanced = false;
				// Same growing-reduction retry as in SavePhotoTask: 0, then 10, 20 and so on after
				// each OutOfMemoryError.
				int iReduce = -10;
				boolean bStillAlive = true;
				while (bStillAlive)
				{
					iReduce += 10;
					try
					{
						boolean bThrough = watermarkImage(iReduce);
						if (bThrough)
						{
							bStillAlive = false;
							// Image advancing happens in onProgressUpdate on the UI thread; the next
							// pass waits for it before the next image is saved.
							publishProgress();
						}
						else
						{
							bStillAlive = false;
							bReturn = false;
							// The failed image is passed too, so the batch goes on to the next one.
							publishProgress();
						}
					}
					catch (OutOfMemoryError ex)
					{

					}
				}
			} while (bMore);
			return bReturn;
		}
		/**
		 * Runs on the UI thread after each save: scans the file just written, loads the next photo
		 * if any and updates the spinner.
		 */
		@Override
		protected void onProgressUpdate(Void... aValues)
		{
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + fsTMPPhotoFileName)));

			if (SelectedImages.hasNext())
			{
				loadNextImage();
				Dialog.UpdateMessage(String.format(getString(R.string.exportmessage4), (SelectedImages.getCurrentIndex() + 1), (SelectedImages.getCount())));
			}
			// Set last, after loadNextImage has cleared fbPreDraw, so the worker waits for the new
			// photo to be laid out as well.
			fbAdvanced = true;
		}
		/**
		 * Both outcomes end the screen with RESULT_OK; only the message differs.
		 */
		@Override
		protected void onPostExecute(Boolean result)
		{
			Dialog.DismissProgressSpinner();

			// The title comes from fiCommand, which is COM_SAVETOLIB on this path.
			String sTitle = getSaveTitle(result);
			if (result)
			{
				// Done message
				AlertMe(getString(R.string.exportmessage2), sTitle, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						setResult(RESULT_OK);
						finish();
					}
				});
			}
			else
			{
				// Error
				AlertMe(getString(R.string.exportmessage2), sTitle, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						setResult(RESULT_OK);
						finish();
					}
				});
			}
		}
	}
	private View.OnClickListener frlPhotoContainerClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (fbLvShown)
			{
				hideListView();
			}
		}
	};
	/**
	 * Dispatches on the identity of the clicked button; Home cancels, Watermarks opens the list,
	 * Save opens the export list and the create button opens the new-watermark dialog.
	 */
	private View.OnClickListener FButtonClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Button caller = (Button) v;
			if (caller == fbtnHome)
			{
				HomeWork();
			}
			else if (caller == fbtnWaterMarks)
			{
				WaterMarksWork();
			}
			else if (caller == fbtnSave)
			{
				SaveWork();
			}
			else if (caller == fbtnCreateNewWaterMark)
			{
				showCreateDialog();
			}
		}
	};
	/**
	 * Gesture handler for the overlay: one finger drags it, and a second finger switches to
	 * scaling and rotating around its centre.
	 */
	private View.OnTouchListener WMTouch = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Perform tasks based on different actions
			switch (event.getAction() & MotionEvent.ACTION_MASK)
			{
			// On any finger lift the gesture ends: the navigator comes back, this gesture's
			// rotation is folded into fdPrevAngle and the current size becomes the base for the
			// next pinch.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// Show Navigator
				animateNavigator(false);

				// Reset Values
				fbCanZoom = false;
				fbCanDrag = false;
				fbFirstRotateZoom = true;

				// Rotate
				// reset Prev Rotation
				fdPrevAngle += fdPrimeAngle;
				fdPrimeAngle = 0;

				// Actual
				fiActualHeight = fiObjHeight;
				fiActualWidth = fiObjWidth;
				break;
			// One finger down starts a drag from the raw screen point and captures the current
			// overlay and frame sizes.
			case MotionEvent.ACTION_DOWN:
				if (fbLvShown)
				{
					hideListView();
				}
				// Photo will be moved
				fbCanDrag = true;
				fbCanZoom = false;
				fiCurPointX = (int) event.getRawX();
				fiCurPointY = (int) event.getRawY();
				fiPhotoWidth = fflPhotoFrame.getWidth();
				fiObjWidth = fimgWM.getWidth();
				fiPhotoHeight = fflPhotoFrame.getHeight();
				fiObjHeight = fimgWM.getHeight();

				if ((fiActualHeight & fiActualWidth) <= 0)
				{
					fiActualHeight = fimgWM.getHeight();
					fiActualWidth = fimgWM.getWidth();
				}

				break;
			// A second finger starts scale and rotate only when the fingers are more than 10 px
			// apart, which keeps the spacing ratio away from a tiny divisor.
			case MotionEvent.ACTION_POINTER_DOWN:
				if (fbLvShown)
					hideListView();
				ffOldDistance = spacing(event);

				if (ffOldDistance > 10f)
				{
					fiCurPointX = (int) event.getRawX();
					fiCurPointY = (int) event.getRawY();
					fiPhotoWidth = fflPhotoFrame.getWidth();
					fiObjWidth = fimgWM.getWidth();
					fiPhotoHeight = fflPhotoFrame.getHeight();
					fiObjHeight = fimgWM.getHeight();
					fbCanZoom = true;
					fbCanDrag = false;

					if ((fiActualHeight & fiActualWidth) <= 0)
					{
						fiActualHeight = fimgWM.getHeight();
						fiActualWidth = fimgWM.getWidth();
					}

					// Rotate initialization
					ffCurSlope = (event.getY(1) - event.getY(0)) / (event.getX(1) - event.getX(0));
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Drag: the raw movement since the last event shifts the offset, so moving from x
				// 300 to 320 takes an offset of 100 to 120.
				if (fbCanDrag)
				{
					// Hide Navigator
					animateNavigator(true);

					int iDiffX = (int) event.getRawX() - fiCurPointX;
					int iDiffY = (int) event.getRawY() - fiCurPointY;
					fiCurPointX = (int) event.getRawX();
					fiCurPointY = (int) event.getRawY();

					fiCurObjX = fiCurObjX + iDiffX;
					fiCurObjY = fiCurObjY + iDiffY;

					FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
					// Right and bottom margins take the rest of the frame, so the overlay keeps
					// its size while it moves.
					flp.setMargins(fiCurObjX, fiCurObjY, fiPhotoWidth - (fiCurObjX + fiObjWidth), fiPhotoHeight - (fiCurObjY + fiObjHeight));
					flp.gravity = Gravity.TOP | Gravity.LEFT;
					flp.width = fiObjWidth;
					flp.height = fiObjHeight;
					fimgWM.setLayoutParams(flp);
					fimgWM.invalidate();
				}
				else if (fbCanZoom)
				{
					ffNewDistance = spacing(event);

					if (ffNewDistance > 10f)
					{
						// Perform Scale
						float fScale = (ffNewDistance / ffOldDistance) * 100;
						int iCurScale = (int) fScale;
						if (iCurScale > 0)
						{
							// Scale Height
							Double d = Double.valueOf(iCurScale * 0.01 * fiActualHeight);
							int iHeight = d.intValue();
							d = Double.valueOf(iCurScale * 0.01 * fiActualWidth);
							int iWidth = d.intValue();
							// The overlay is kept square on its longer side: a 200 x 100 base at
							// 150% gives 300 x 150, so 300 x 300.
							iWidth = (iWidth > iHeight) ? iWidth : iHeight;
							iHeight = iWidth;

							// Padding
							int iPaddingLR = 20;
							int iPaddingTB = 20;

							// Adjust X and Y coordinates
							if (fbFirstRotateZoom)
							{
								// First Time Zoom
								fbFirstRotateZoom = false;
								// Only the first step shifts the offset back by half the growth,
								// keeping the centre: from 200 wide to 300 wide moves x back by
								// 50.
								fiCurObjX = (fiCurObjX - ((iWidth - fiObjWidth) / 2));
								fiCurObjY = (fiCurObjY - ((iHeight - fiObjHeight) / 2));
							}

							// Adjust Points if out of bounds
							int iRightMargin = 0;
							int iBottomMargin = 0;

							// Right
							int iRightEdge = fiCurObjX + iWidth;
							int iBottomEdge = fiCurObjY + iHeight;

							// Past the frame's right or bottom edge the margin goes negative by
							// the overhang, so the frame does not squeeze the overlay.
							if (iRightEdge > fflPhotoFrame.getWidth())
							{
								iRightMargin = fflPhotoFrame.getWidth() - iRightEdge;
							}
							// Bottom
							if (iBottomEdge > fflPhotoFrame.getHeight())
							{
								iBottomMargin = fflPhotoFrame.getHeight() - iBottomEdge;
							}

							// Properties
							fiObjWidth = iWidth;
							fiObjHeight = iHeight;
							FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(fflPhotoFrame.getLayoutParams());
							flp.width = fiObjWidth;
							flp.height = fiObjHeight;
							flp.setMargins(fiCurObjX, fiCurObjY, iRightMargin, iBottomMargin);
							flp.gravity = Gravity.TOP | Gravity.LEFT;
							fimgWM.setLayoutParams(flp);
							// 20 px padding on all sides leaves room inside the overlay while it
							// is rotated.
							fimgWM.setPadding(iPaddingLR, iPaddingTB, iPaddingLR, iPaddingTB);

							// Rotate
							float fNewSlope = (event.getY(1) - event.getY(0)) / (event.getX(1) - event.getX(0));
							// Tangent of the angle between the starting and current finger lines,
							// from the two slopes: (m2 - m1) / (1 + m1 * m2).
							double slopes = (fNewSlope - ffCurSlope) / ((ffCurSlope * fNewSlope) + 1);
							double angleR = Math.atan(slopes);
							fdPrimeAngle = angleR * (360 / Math.PI);
							if (fdPrimeAngle < 0)
								fdPrimeAngle = 360 + fdPrimeAngle;
							int ix = (fiObjWidth / 2);
							int iy = (fiObjHeight / 2);
							// Rotation is the saved angle plus this gesture's, around the
							// overlay's centre.
							fimgWM.fmRotate.setRotate((int) (fdPrevAngle + fdPrimeAngle), ix, iy);

							fimgWM.invalidate();
						}
					}
				}
				break;
			default:

				break;
			}

			// Every event is consumed, so the overlay keeps receiving the moves and lifts of a
			// gesture it started.
			return true;
		}
	};
}
