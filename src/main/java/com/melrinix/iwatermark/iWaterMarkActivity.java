/*
 * Runs the app's main screen. A photo comes from a picker activity, from the camera, or as a
 * stream shared in the launching intent. It becomes the single entry of the shared SelectedImages
 * list and is previewed with its pixel size, and only then are the three watermark buttons
 * enabled. Those buttons start the photo, text and graphic watermark activities, and
 * onActivityResult routes each result back into the preview state by request code. Startup sets up
 * the views, asks for permissions and then runs initUtilities, which also keeps a launch counter
 * and guide flags in the "PLUM" preferences. When the edition string equals "pro", initUtilities
 * waits for the license callback instead.
 */
package com.melrinix.iwatermark;

import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.content.ContentValues.TAG;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.melrinix.iwatermark.objects.FileData;
import com.melrinix.iwatermark.objects.SelectedImages;
import com.melrinix.iwatermark.utils.CommonsLib;
import com.melrinix.iwatermark.utils.Dialog;
import com.melrinix.iwatermark.utils.LicenseVerifier;
import com.melrinix.iwatermark.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Main Activity for the product, provides access to the water marking features
 * and other functionalities like iWatermark + release
 */
public class iWaterMarkActivity extends AppCompatActivity
{
	static {
		// Lets AppCompat load vector drawables referenced from resources, such as the compound
		// drawable set on the iWatermark+ button. It sits in a static initializer so the flag is
		// in place before any view of this class inflates.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	/**
	 * Static handle to the live activity, set in onCreate together with context.
	 * checkAndRequestPermissions is static and needs both to check and request, so it must not run
	 * before onCreate has assigned them.
	 */
	private static iWaterMarkActivity instance ;
	/** Current captured photo file **/
	private File ffCurCaptureFile;
	/** License verifier **/
	private LicenseVerifier fVerifier;
	/** Numbers of operations before showing ask for user rating **/
	private final int OP_COUNT5th = 5, OP_COUNT12th = 12;
	/** Request code for select photo **/
	private final int SP_REQUESTCODE = 1001;
	/** Request code for watermark photo **/
	private final int WP_REQUESTCODE = 1002;
	/** Request code for text watermark **/
	private final int WT_REQUESTCODE = 1003;
	/** Request code for graphic watermark **/
	private final int WG_REQUESTCODE = 1004;
	/** Request code for about dialog **/
	private final int AB_REQUESTCODE = 1005;
	/** Request code for take photo **/
	private final int TP_REQUESTCODE = 1008;
	/** Select photo button **/
	private Button fbtnSelectPhoto;
	/** Take photo button **/
	private Button fbtnTakePhoto;
	/** Watermark photo button **/
	private Button fbtnWMPhoto;
	/** Text watermark button **/
	private Button fbtnTextWM;
	/** Graphic watermark button **/
	private Button fbtnGraphicWM;
	/** iWatermark plus button **/
	private Button fbtniWatermarkPlus;
	private TextView copyright_textView;
	/** Get iwatermark pro button  **/
	private Button fbtnFullVersion;
	/** lite logo **/
	private TextView liteLogo;
	/** pro logo **/
	private TextView proLogo;
	/** Container for image view **/
	private RelativeLayout frlPhotoContainer;
	/** Selected photo text view control **/
	private TextView ftvPhotoSize;
	/** Selected photo image view control **/
	private ImageView fimgPhotoImage;
	/** About Button **/
	private ImageButton fbtnAbout;
	/** Info button and version text **/
	private ImageButton iwm_btn_Info; private TextView iwm_textview_Info;
	/** Activity context **/
	public static Context context;

	/**
	 * Request code used by checkAndRequestPermissions. It is the only code that
	 * onRequestPermissionsResult inspects; the codes 6, 7 and 9 used by the other helpers arrive
	 * there and are ignored.
	 */
	private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 4;

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	@RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
	public void onCreate(Bundle savedInstanceState)
	{
		// The layout must be set before initializeResources looks up views by id; otherwise every
		// findViewById returns null.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.iwatermark_main);

		// A device that starts in landscape is switched to portrait, so the screen is only laid
		// out for portrait use.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Both statics are set before any permission helper runs, because
		// checkAndRequestPermissions reads context and instance rather than taking parameters.
		context=this;
		instance=this;
		// Runtime permissions exist only from API 23. Below that, the manifest grants them at
		// install time and this block is skipped.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
		{
			// If any one of the six permissions is missing, the whole set is requested below. For
			// example, if storage is granted but CAMERA is denied, the condition is still true.
			if(ActivityCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.checkSelfPermission(this,Manifest.permission.READ_PHONE_STATE)!=PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.checkSelfPermission(this,Manifest.permission.INTERNET)!=PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.checkSelfPermission(this,Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.checkSelfPermission(this,Manifest.permission.READ_MEDIA_IMAGES)!= PackageManager.PERMISSION_GRANTED)
			{
				// Logs the localized "not permitted" text under ContentValues.TAG, which is the
				// shared tag used by all logging in this class.
				Log.i(TAG,getString(R.string.NotPermission));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				{
					// Requests every missing permission from its own fixed list in a single dialog
					// under code 4; the boolean result is ignored here.
					checkAndRequestPermissions();
				}
			}

		}

		// Wires the buttons and shows the edition-specific labels. It ends with the watermark
		// buttons disabled until a photo is chosen.
		initializeResources();

		// Runs a second permission pass through RequestPermission. That pass requests the media,
		// storage and camera set under code 7 when none of the three read permissions is held.
		AskAllPermissions();
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());

		// Stays true unless a license check has to finish first. In that case initUtilities runs
		// later from MyLicenseCheckerCallback.allow, or not at all if the license is refused.
		boolean bInit=true;

		// Compares the edition string with "pro". Only that edition builds a verifier; every other
		// edition initializes right away.
		if ("free".equals("pro"))
		{
			fVerifier=new LicenseVerifier(this);

			// A license that has already been verified skips the network check and initializes
			// immediately.
			if (!fVerifier.isVerified())
			{
				bInit=false;
				// The spinner stays up until one of the three callback methods dismisses it.
				Dialog.ShowProgressSpinner (this, "", "Checking License....");
				fVerifier.checkLicense(new MyLicenseCheckerCallback());
			}
		}

		// initUtilities reads the launching intent and the preferences, so it must run after
		// initializeResources has bound the preview views.
		if (bInit)
			initUtilities();


	}

	/**
	 * Builds the list of missing permissions one check at a time, so only ungranted ones are
	 * requested. Returns true when nothing is missing. Returns false after calling
	 * requestPermissions, whose answer arrives asynchronously in onRequestPermissionsResult under
	 * REQUEST_ID_MULTIPLE_PERMISSIONS.
	 */
	@RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
	public static boolean checkAndRequestPermissions() {
		int permissionExternalStorage = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int permissionExternalStorageRead = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
		int permissionCamera = ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
		int permissionNetworkState = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE);
		int permissionReadMediaStorage = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES);

		List<String> listPermissionsNeeded = new ArrayList<>();

		if (permissionExternalStorage != PackageManager.PERMISSION_GRANTED)
		{
			listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (permissionExternalStorageRead != PackageManager.PERMISSION_GRANTED)
		{
			listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		if (permissionExternalStorageRead != PackageManager.PERMISSION_GRANTED)
		{
			listPermissionsNeeded.add(Manifest.permission.INTERNET);
		}
		if (permissionCamera != PackageManager.PERMISSION_GRANTED)
		{
			listPermissionsNeeded.add(Manifest.permission.CAMERA);
		}
		if (permissionNetworkState != PackageManager.PERMISSION_GRANTED)
		{
			listPermissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
		}

		if (permissionReadMediaStorage != PackageManager.PERMISSION_GRANTED)
		{
			listPermissionsNeeded.add(READ_MEDIA_IMAGES);
		}
		// toArray with a presized array yields exactly the collected names; for example, with only
		// CAMERA missing it passes a one-element array.
		if (!listPermissionsNeeded.isEmpty()) {
			ActivityCompat.requestPermissions(iWaterMarkActivity.instance, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
			return false;
		}
		return true;
	}

	/* Asking to all Permission */
	@RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
	private boolean AskAllPermissions()
	{

		// Calls the superclass onStart directly before delegating to RequestPermission. The return
		// value of this method is always false.
		super.onStart();
		RequestPermission();

		return false;
	}

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	public void onDestroy()
	{
		// Tears down the verifier and any alert or progress dialog still shown through the static
		// Utils and Dialog helpers. This keeps them from outliving the activity window.
		super.onDestroy();
		if (fVerifier!=null)
			fVerifier.onDestroy();
		if (Utils.isAlertShowing())
			Utils.dismissAlert ();
		if (Dialog.isProgressShowing())
			Dialog.dismissProgress ();
	}

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	private void initializeResources()
	{
		// Every view field is bound here, and later code such as enableWatermarkers,
		// onActivityResult and FButtonClick uses them without null checks. This method must
		// therefore run before any of those.
		fbtnAbout = (ImageButton) findViewById(R.id.iwm_btnAbout);
		fbtnAbout.setOnClickListener(FAboutClick);

		fbtnSelectPhoto = (Button)findViewById(R.id.iwm_btnSelectPhoto);
		// The label comes from a string resource rather than the layout, so changing that resource
		// changes the button text.
		fbtnSelectPhoto.setText(getResources().getString(R.string.main_gv6_3u_igonormaltitle));
		fbtnSelectPhoto.setOnClickListener(FButtonClick);

		fbtnTakePhoto = (Button)findViewById(R.id.iwm_btnTakePhoto);
		fbtnTakePhoto.setText(getResources().getString(R.string.main_lzs_ds_kopnormaltitle));
		fbtnTakePhoto.setOnClickListener(FButtonClick);

		fbtnWMPhoto = (Button)findViewById(R.id.iwm_iWaterMarkPhoto);
		fbtnWMPhoto.setText(getResources().getString(R.string.main_4hu_wm_o32normaltitle));
		fbtnWMPhoto.setOnClickListener(FButtonClick);

		fbtnTextWM= (Button)findViewById(R.id.iwm_CreateTextWM);
		// The text and graphic buttons share FButtonClick with the other buttons, which tells
		// callers apart by reference comparison against these fields.
		fbtnTextWM.setOnClickListener(FButtonClick);

		fbtnGraphicWM= (Button)findViewById(R.id.iwm_CreateGraphWM);
		fbtnGraphicWM.setOnClickListener(FButtonClick);

		fbtniWatermarkPlus= (Button)findViewById(R.id.iwm_btnPlus);

		/////Buttons for Info & Copyright Features
		iwm_btn_Info= (ImageButton)findViewById(R.id.iwm_btn_Info);
		// Opens the about screen with plain startActivity, unlike FAboutClick, which passes
		// AB_REQUESTCODE.
		iwm_btn_Info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(iWaterMarkActivity.this, AboutActivity.class);
				startActivity(intent);
			}
		});

		//////...........Get current version from Manifest & Set to TextView..................//////
		iwm_textview_Info=(TextView)findViewById(R.id.iwm_textview_Info);
		// getPackageInfo on the app's own package name is looked up in a try block because the API
		// declares NameNotFoundException. On failure the text view keeps its layout text.
		try {
			iwm_textview_Info.setText("VER. "+getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			iwm_textview_Info.setTextSize(12.0f);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		//////...........Get Current Year & Set to TextView..................//////
		copyright_textView = (TextView)findViewById(R.id.copyright_textView);
		int iYear = Calendar.getInstance().get(Calendar.YEAR);
		copyright_textView.setText(Html.fromHtml("&#169")+" 2014-"+iYear+" Example Studio");
		/////Buttons for Info & Copyright Features

		fbtniWatermarkPlus.setOnClickListener(FButtonClick);

		//if lite version then show the full version offer

		if ("free".equals("free")||"free".equals("free_beta")||"free".equals("amazon_free"))
		{
			// Free editions show the full-version button and the lite logo and hide the pro logo.
			// The button is only looked up in this branch, so fbtnFullVersion stays null in other
			// editions.
			fbtnFullVersion= (Button)findViewById(R.id.iwm_btnFullVersion);
			fbtnFullVersion.setVisibility(Button.VISIBLE);
			liteLogo=(TextView)findViewById(R.id.lite_logo);
			liteLogo.setVisibility(TextView.VISIBLE);
			proLogo=(TextView)findViewById(R.id.pro_logo);
			proLogo.setVisibility(TextView.GONE);
			fbtnFullVersion.setText("Get Full Version");
			fbtnFullVersion.setOnClickListener(FButtonClick);
		}

		if (("free".equals("amazon_pro"))||("free".equals("amazon_free")))
		{
		}

		if ("free".equals("free")||"free".equals("free_beta")||"free".equals("amazon_free"))
		{
			// Free editions relabel the iWatermark+ button and give it a left-hand icon;
			// FButtonClick sends them to a store page instead of an activity.
			fbtniWatermarkPlus.setText("New! iWatermark+");
			fbtniWatermarkPlus.setCompoundDrawablesWithIntrinsicBounds (R.drawable.iwatermarkfree,0,0,0);
		}

		if (("free".equals("amazon_pro"))||("free".equals("amazon_free")))
		{
			// The Amazon editions take the button label from a string resource instead.
			fbtniWatermarkPlus.setText(getResources().getString(R.string.main_iwatermark_plus));
		}

		// The preview container, size label and image view are switched together by every code
		// path that shows or clears a photo.
		frlPhotoContainer = (RelativeLayout)findViewById(R.id.iwm_PhotoContainer);
		ftvPhotoSize      = (TextView)findViewById(R.id.iwm_txtPhotoSize);
		fimgPhotoImage	  = (ImageView)findViewById(R.id.iwm_imgPhotoImage);

		// No photo is selected at startup, so the three watermark buttons begin disabled.
		enableWatermarkers(false);
	}


	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	private void initUtilities()
	{
		// Clears any earlier selection before trying to adopt a shared image, so a fresh launch
		// never previews a stale photo.
		SelectedImages.clear ();

		// create application folders
		CommonsLib.createWatermarkDirectory ();
		// Creates the font folder next to the watermark folder, then lets CommonsLib initialize
		// with this activity.
		CommonsLib.createFontsDirectory ();
		CommonsLib.initializeEverything (this);

		try
		{
			// Asks for a garbage collection before a full bitmap is decoded. The same call is made
			// before each decode in onActivityResult.
			System.gc ();

			Intent intent = getIntent ();
			// Reads a shared image from EXTRA_STREAM. If the intent has no extras or no stream,
			// the resulting exception is caught below and no preview is shown.
			Uri imageUri = (Uri) intent.getExtras ().get(Intent.EXTRA_STREAM);
			// Resolves the content URI to a filesystem path through the MediaStore DATA column,
			// because later decoding works from file paths.
			String sFilePath = getRealPathFromURI (imageUri);
			File fileImage = new File(sFilePath);

			FileData data = new FileData();
			data.setFsLocalFilePath(sFilePath);
			data.setFsName(fileImage.getName());	// use file name
			// The shared image becomes the only selected entry, and the cursor moves to it so
			// getCurrent returns it in the watermark activities.
			SelectedImages.clear ();
			SelectedImages.addFile (data);
			SelectedImages.moveToFirst ();

			BitmapFactory.Options options = new BitmapFactory.Options ();
			// With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
			// allocated. The size text therefore reports the file's stored dimensions, while the
			// displayed bitmap comes separately from getRotatedImage.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile (data.getFsLocalFilePath(), options);

			Bitmap bmp = CommonsLib.getRotatedImage (iWaterMarkActivity.this,data.getFsLocalFilePath());
			frlPhotoContainer.setVisibility(View.VISIBLE);
			fimgPhotoImage.setImageBitmap(bmp);
			// The format resource receives width then height, for example 4000 and 3000 for a
			// 4000x3000 photo.
			ftvPhotoSize.setText(String.format(getString(R.string.imagesizemessage), options.outWidth, options.outHeight));
			// The watermark actions only become available once a picture is on screen.
			enableWatermarkers(true);
		}
		catch (Exception e)
		{
		}

		// "upped" records that the user accepted the rating prompt, and "accessed" counts
		// initUtilities runs, starting at 1 when absent.
		SharedPreferences sp = getSharedPreferences("PLUM", Context.MODE_PRIVATE);
		boolean bRated = sp.getBoolean("upped", false);
		int iOpened	= sp.getInt("accessed", 1);

		// The prompt appears only on the 5th and 12th counted run. Tracing an unrated user: the
		// first run stores 2, and at 5 the prompt shows and 6 is stored.
		if(iOpened==OP_COUNT5th||iOpened==OP_COUNT12th)
		{
			if (!bRated)
			{
				AlertDialog.Builder ab = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
				ab.setTitle(getString(R.string.ratemetitle));
				ab.setMessage(String.format(getString(R.string.ratememessage), getString(R.string.app_name)));
				ab.setPositiveButton(getString(R.string.ratemeok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// Accepting saves "upped" first, so the prompt is not offered again even
						// if the store cannot be opened.
						SharedPreferences.Editor spe = sp.edit();
						spe.putBoolean("upped", true);
						spe.commit();
						try
						{
							// Tries the primary store URL for this package. If starting it throws,
							// for example because no app handles it, the alternate form is used.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CommonsLib.getMarketURL (false) + iWaterMarkActivity.this.getPackageName ())));
						} catch (Exception e) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CommonsLib.getMarketURL (true) +	iWaterMarkActivity.this.getPackageName ())));
						}
					}
				});
				ab.setNegativeButton(getString(R.string.ratemecancel), null);
				// The dialog cannot be dismissed by back or outside taps; only its two buttons
				// close it.
				ab.setCancelable(false);
				ab.show();
			}

			// This write happens on run 5 or 12 whether or not the user has rated. For a rated
			// user, run 5 stores 6, and after that the counter stays at 6 because the second block
			// below is skipped.
			SharedPreferences.Editor spe = sp.edit();
			spe.putInt("accessed", iOpened + 1);
			spe.commit();
		}

		// For unrated users the counter grows up to run 12, storing 13, and then stops. On run 5
		// this block writes the same value as the one above.
		if (!bRated && iOpened <= OP_COUNT12th)
		{
			SharedPreferences.Editor spe = sp.edit();
			spe.putInt("accessed", iOpened + 1);
			spe.commit();
		}

		// The guides are chained: the font tip can only appear once "guide_directory" is true.
		// Each tip passes its own preference key as pref_title.
		if (!sp.getBoolean("guide_directory", false))
		{
			Intent intentGuide = new Intent(this, GuideActivity.class);
			intentGuide.putExtra("tip", getString(R.string.guide_folder_location));
			intentGuide.putExtra("pref_title", "guide_directory");
			startActivity(intentGuide);
		}
		else if (!sp.getBoolean("guide_font", false))
		{
			Intent intentGuide = new Intent(this, GuideActivity.class);
			intentGuide.putExtra("tip", getString(R.string.guide_font));
			intentGuide.putExtra("pref_title", "guide_font");
			startActivity(intentGuide);
		}
	}

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	/* Checking write external storage permission */
	private boolean PermissionWriteExternalStorage(){

		// Requests WRITE_EXTERNAL_STORAGE alone under code 9 when it is missing. The answer is not
		// processed by onRequestPermissionsResult, so the user must repeat the action afterwards.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
		{
			if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED){
				Log.v(TAG,getString(R.string.Permission));
				return true;
			}
			else{
				Log.v(TAG,getString(R.string.NotPermission));
				//requesting permission
				ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},9);
				return false;
			}
		}
		else
			return true;

	}

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The help menu item opens the about screen. Any other item is passed to the superclass so
		// standard items such as home still work.
		switch (item.getItemId())
		{
		case R.id.action_help:
			Intent intent = new Intent(this, AboutActivity.class);
			startActivityForResult(intent, AB_REQUESTCODE);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Each branch below keys on the request code passed to startActivityForResult.
		// AB_REQUESTCODE and unknown codes fall through the switch without action.
		super.onActivityResult(requestCode, resultCode, data);

		FileData fdata=null;
		Bitmap bmp;
		BitmapFactory.Options options;

		switch (requestCode)
		{
		case SP_REQUESTCODE:
			if (resultCode == Activity.RESULT_OK)
			{
				System.gc ();

				// The picker fills SelectedImages itself. Only its first entry is previewed; an
				// empty result hides the preview and disables the watermark buttons.
				SelectedImages.moveToFirst ();
				fdata = SelectedImages.getCurrent ();
				if (fdata != null)
				{
					options = new BitmapFactory.Options ();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile (fdata.getFsLocalFilePath(), options);
					bmp = CommonsLib.getRotatedImage (iWaterMarkActivity.this,
							fdata.getFsLocalFilePath());
					frlPhotoContainer.setVisibility (View.VISIBLE);
					fimgPhotoImage.setImageBitmap (bmp);
					ftvPhotoSize.setText (String.format(
							getString (R.string.imagesizemessage), options.outWidth,
							options.outHeight));
					enableWatermarkers (true);
				}
				else
				{
					frlPhotoContainer.setVisibility (View.GONE);
					fimgPhotoImage.setImageBitmap (null);
					ftvPhotoSize.setText ("");
					enableWatermarkers (false);
				}
			}
			break;

		case WP_REQUESTCODE:
			// RESULT_OK from the photo watermark screen clears the selection and resets the
			// preview, so the next job starts from a new photo.
			if (resultCode == Activity.RESULT_OK)
			{
				SelectedImages.clear ();
				frlPhotoContainer.setVisibility (View.GONE);
				fimgPhotoImage.setImageBitmap (null);
				ftvPhotoSize.setText ("");
				enableWatermarkers (false);
			}
			else
			{
				// Any other result keeps the current selection and redraws it, since the watermark
				// screen may have moved the cursor.
				fdata = SelectedImages.getCurrent ();
				if (fdata != null)
				{

					options = new BitmapFactory.Options ();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile (fdata.getFsLocalFilePath(), options);
					bmp = CommonsLib.getRotatedImage(iWaterMarkActivity.this,
							fdata.getFsLocalFilePath());
					frlPhotoContainer.setVisibility (View.VISIBLE);
					fimgPhotoImage.setImageBitmap (bmp);
					ftvPhotoSize.setText (String.format(
							getString (R.string.imagesizemessage), options.outWidth,
							options.outHeight));
					enableWatermarkers (true);
				}
				else
				{
					frlPhotoContainer.setVisibility (View.GONE);
					fimgPhotoImage.setImageBitmap (null);
					ftvPhotoSize.setText ("");
					enableWatermarkers (false);
				}
			}
			break;

		case WT_REQUESTCODE:
		case WG_REQUESTCODE:
			if (resultCode == Activity.RESULT_OK)
			{
				System.gc ();

				// The success flag is keyed by a string resource value, and 1 means the watermark
				// was saved. This branch needs a non-null result intent with extras, which
				// RESULT_OK from these screens carries.
				int iSuccess = data.getExtras ().getInt (getString (R.string.ButtonSuccess));
				String sFilename = data.getExtras().getString ("filename");

				if (iSuccess == 1)
				{
					// The saved filename is inserted into the confirmation message.
					Utils.Alert(this, String.format(getString(R.string.savewatermarkmessage1), sFilename),
							getString(R.string.savewatermarkmessagetitle), null);

					// The tip after the first successful text or graphic watermark appears only
					// until its "guide_textgraphwmdone" flag is set.
					if (!getSharedPreferences("PLUM", Context.MODE_PRIVATE).getBoolean("guide_textgraphwmdone", false))
					{
						Intent intentGuide = new Intent(this, GuideActivity.class);
						intentGuide.putExtra("tip", getString(R.string.guide_textgraphwmdone));
						intentGuide.putExtra("pref_title", "guide_textgraphwmdone");
						startActivity(intentGuide);
					}
				} else
					Utils.Alert (this, getString (R.string.savewatermarkerror1), "", null);
			}
			break;

		case TP_REQUESTCODE: {
			if (resultCode == Activity.RESULT_OK) {
				try {
					System.gc();

					fdata = new FileData();
					// ffCurCaptureFile is the target chosen in TakePhoto before the camera
					// started. If it is null here, the NullPointerException is caught below and
					// nothing is shown.
					fdata.setFsLocalFilePath(ffCurCaptureFile.getAbsolutePath());
					fdata.setFsName(ffCurCaptureFile.getName());
					// A captured photo replaces the whole selection, just as a shared image does.
					SelectedImages.clear();
					SelectedImages.addFile(fdata);
					SelectedImages.moveToFirst();

					options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(ffCurCaptureFile.getAbsolutePath(), options);
					// The size text is built before the full decode from the bounds-only pass.
					String sFileDimension = String.format(getString(R.string.imagesizemessage), options.outWidth, options.outHeight);

					Bitmap b = CommonsLib.getRotatedImage(iWaterMarkActivity.this, ffCurCaptureFile.getAbsolutePath());
					// View updates have their own catch, so a failure there still lets the media
					// scan and button enabling run.
					try {
						frlPhotoContainer.setVisibility(View.VISIBLE);
						fimgPhotoImage.setImageBitmap(b);
						fimgPhotoImage.invalidate();
						ftvPhotoSize.setText(sFileDimension);
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					// Broadcasting a scan request on the file URI lets the device's media index
					// pick up the new photo so other gallery apps can see it.
					Intent intentScan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + ffCurCaptureFile.getAbsolutePath()));
					sendBroadcast(intentScan);

					enableWatermarkers(true);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}

		} break;

		}
	}

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	private void enableWatermarkers(boolean enable)
	{
		// Only the three watermark buttons are switched. The select and take photo buttons stay
		// usable at all times.
		fbtnWMPhoto.setEnabled(enable);
		fbtnTextWM.setEnabled(enable);
		fbtnGraphicWM.setEnabled(enable);

		// The text colour is read back from the enabled state, giving white for usable buttons and
		// the button_color resource for disabled ones.
		if (fbtnWMPhoto.isEnabled())
			fbtnWMPhoto.setTextColor(Color.WHITE);
		else
			fbtnWMPhoto.setTextColor(getResources().getColor(R.color.button_color));

		if (fbtnTextWM.isEnabled())
			fbtnTextWM.setTextColor(Color.WHITE);
		else
			fbtnTextWM.setTextColor(getResources().getColor(R.color.button_color));

		if (fbtnGraphicWM.isEnabled())
			fbtnGraphicWM.setTextColor(Color.WHITE);
		else
			fbtnGraphicWM.setTextColor(getResources().getColor(R.color.button_color));
	}

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	public String getRealPathFromURI(Uri contentUri)
	{
		// Projects only the DATA column, which holds the file path. The first row is read, and an
		// empty cursor makes getString throw, which initUtilities catches.
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();

		return cursor.getString(column_index);
	}

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	private void SelectPhotoWork()
	{
		// The result comes back to onActivityResult under SP_REQUESTCODE, where the picked photo
		// is previewed.
		Intent intent = new Intent(this, SelectPhotoActivity.class);
		startActivityForResult(intent, SP_REQUESTCODE);
	}

	private void TakePhoto() {

		Intent intentCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// The file name is IMG_ plus a timestamp to the second, so two captures within the same
		// second get the same name.
		Date date = new Date();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String sFile = "IMG_" + simpleDateFormat.format(date) + ".jpg";
		// The photo is written into the storage folder returned by CommonsLib.getSPStorage, and
		// the field is kept for the TP_REQUESTCODE branch to read.
		ffCurCaptureFile = new File (CommonsLib.getSPStorage (), sFile);

		Uri outputFileUri = Uri.fromFile (ffCurCaptureFile);
		intentCapture.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

		startActivityForResult (intentCapture, TP_REQUESTCODE);
	}

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	private void WaterMarkPhotoWork()
	{
		// RESULT_OK from this screen clears the current selection in onActivityResult; any other
		// result keeps and redraws it.
		Intent intent = new Intent(this, WaterMarkPhotoActivity.class);
		startActivityForResult(intent, WP_REQUESTCODE);
	}

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	private void WaterMarkTextWork()
	{
		// The text and graphic screens share one result branch that reads a success flag and a
		// filename.
		Intent intent = new Intent(this, WaterMarkTextActivity.class);
		startActivityForResult(intent, WT_REQUESTCODE);
	}

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	private void WaterMarkGraphWork()
	{
		Intent intent = new Intent(this, WaterMarkGraphActivity.class);
		startActivityForResult(intent, WG_REQUESTCODE);
	}

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	@RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
	private boolean PermissionReadExternalStorage(){

		// From API 33 photo reading needs READ_MEDIA_IMAGES; between 23 and 32 it needs
		// READ_EXTERNAL_STORAGE. Either is requested alone under code 6, and the method returns
		// false until it is granted.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
				if(checkSelfPermission(READ_MEDIA_IMAGES)== PackageManager.PERMISSION_GRANTED){
					Log.v(TAG,getString(R.string.Permission));
					return true;
				}else{
					Log.v(TAG,getString(R.string.NotPermission));
					//requesting permission
					ActivityCompat.requestPermissions(this,new String[]{READ_MEDIA_IMAGES},6);

					return false;
				}
			}else {
				if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					Log.v(TAG, getString(R.string.Permission));
					return true;
				} else {
					Log.v(TAG, getString(R.string.NotPermission));
					//requesting permission
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 6);

					return false;
				}
			}
		}
		else
			return true;
	}

	/**
	 * Creates the watermark and font folders before the picker opens. It always returns true, and
	 * callers ignore the value.
	 */
	private boolean directoriesCreation() {

		// create application folders
		CommonsLib.createWatermarkDirectory();
		CommonsLib.createFontsDirectory();

		return true;
	}

	private boolean permissionCamera()
	{
		// Below API 23 the camera permission is granted at install, so true is returned straight
		// away.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
		{
			if(checkSelfPermission(Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED){
				Log.v(TAG,getString(R.string.Permission));
				return true;
			}else{
				Log.v(TAG,getString(R.string.NotPermission));
				//requesting permission
				ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},6);

				return false;
			}
		}
		else
			return true;
	}


	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	@RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
	public Boolean RequestPermission() {
		// Returns false and requests a combined set under code 7 only when images,
		// external-storage read and video access are all denied. Holding any one of the three lets
		// it return true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
				Log.v(TAG, getString(R.string.Permission));

				ActivityCompat.requestPermissions(iWaterMarkActivity.this, new String[]{READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 7);
				return false;
			}

			Log.v(TAG, getString(R.string.Permission));
		}

		return true;
	}

	@RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{

		Log.d(TAG, "Permission callback called-------");
		switch (requestCode)
		{
			case REQUEST_ID_MULTIPLE_PERMISSIONS: {

				// Every expected permission starts as granted, so names that were not part of this
				// request do not count as denied. Actual answers then overwrite the matching
				// entries.
				Map<String, Integer> perms = new HashMap<>();
				// Initialize the map with all permissions
				perms.put(READ_MEDIA_IMAGES, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.ACCESS_NETWORK_STATE, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.INTERNET, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);

				// Fill with actual results from user
				if (grantResults.length > 0) {
					// permissions and grantResults are parallel arrays from the system; an empty
					// grantResults, as on a cancelled request, skips the check entirely.
					for (int i = 0; i < permissions.length; i++) {
						perms.put(permissions[i], grantResults[i]);
					}
					// Check for all permissions
					if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && perms.get(READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && perms.get(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED && perms.get(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED && perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
						Log.d(TAG, getString(R.string.Permission));
						// process the normal flow
						//else any of the permissions is not granted
					} else {
						Log.d(TAG, getString(R.string.NotPermission));
						if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) || (ActivityCompat.shouldShowRequestPermissionRationale(this, READ_MEDIA_IMAGES)) || (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) || (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_NETWORK_STATE)) || (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_NETWORK_STATE)) || (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.INTERNET)) || (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))) {
							DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
											checkAndRequestPermissions();
										}
										break;
								}
							};
						}
					}
				}
			}
		}

	}

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	private View.OnClickListener FAboutClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// The about screen opens without a transition animation, and its result code has no
			// branch in onActivityResult.
			Intent intent = new Intent(iWaterMarkActivity.this, AboutActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivityForResult(intent, AB_REQUESTCODE);
		}
	};

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	private View.OnClickListener FButtonClick = new View.OnClickListener() {
		// ..............................................................................................................//
		// ..............................................................................................................//
		// ..............................................................................................................//
		@RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
		public void onClick(View v)
		{

			// Each button is identified by reference against the fields bound in
			// initializeResources. Only Button views are registered with this listener, so the
			// cast holds.
			Button caller = (Button) v;
			if (caller == iWaterMarkActivity.this.fbtnSelectPhoto)
			{

				// The select flow proceeds only when RequestPermission reports access; otherwise a
				// request is already pending and nothing else happens on this tap.
				boolean granted = iWaterMarkActivity.this.RequestPermission();

				if (granted) {
					if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
							// On API 33 and above, a missing READ_MEDIA_IMAGES triggers separate
							// read and write requests instead of opening the picker.
							if (checkSelfPermission(READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
								Log.v(TAG, getString(R.string.NotPermission));
								PermissionReadExternalStorage();
								PermissionWriteExternalStorage();
							} else if (checkSelfPermission(READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
								Log.v(TAG, getString(R.string.Permission));
								//resume tasks needing this permission

								directoriesCreation();
								iWaterMarkActivity.this.SelectPhotoWork();
							}
						}
						// Before Android 13 the older storage permissions stand for the media-images one.
						else if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
							// Both storage permissions must be held before the folders are created
							// and the picker opens.
							if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
								Log.v(TAG, getString(R.string.Permission));
								//resume tasks needing this permission

								directoriesCreation();
								iWaterMarkActivity.this.SelectPhotoWork();
							}
						} else {
							Log.v(TAG, getString(R.string.NotPermission));
							PermissionReadExternalStorage();
							PermissionWriteExternalStorage();
						}
					} else {
						iWaterMarkActivity.this.SelectPhotoWork();
					}
				}
			}
			else if (caller == iWaterMarkActivity.this.fbtnTakePhoto)
			{
				// On API 23 and above the camera opens only when CAMERA is already granted.
				// Otherwise it is requested and the tap ends there.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{

					if (ActivityCompat.checkSelfPermission(iWaterMarkActivity.this,
							Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
					{

						Log.i("GraphicsWMActivity", getString(R.string.NotPermission));
						permissionCamera();

					}
					else if(checkSelfPermission(Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED){
						Log.v(TAG,getString(R.string.Permission));
						//resume tasks needing this permission
						iWaterMarkActivity.this.TakePhoto();
					}

				} else
					iWaterMarkActivity.this.TakePhoto();
			}

			else if (caller == iWaterMarkActivity.this.fbtnWMPhoto) {
				// The photo, text and graphic buttons are enabled only while a photo is selected,
				// so these calls run with a current entry in SelectedImages.
				iWaterMarkActivity.this.WaterMarkPhotoWork();
			}
			else if (caller == iWaterMarkActivity.this.fbtnTextWM) {
				iWaterMarkActivity.this.WaterMarkTextWork();
			}
			else if (caller == iWaterMarkActivity.this.fbtnGraphicWM)
			{
				iWaterMarkActivity.this.WaterMarkGraphWork();
			}
			else if (caller == iWaterMarkActivity.this.fbtnFullVersion)
			{
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);

					// Opens the store page for the fixed base package. If starting the intent
					// throws, the alternate market URL form is tried instead.
					intent.setData(Uri.parse(CommonsLib.getMarketURL (false) + "com.melrinix.iwatermark"));

					iWaterMarkActivity.this.startActivity(intent);
				} catch (Exception e) {
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(CommonsLib.getMarketURL (true)+ "com.melrinix.iwatermark"));
					iWaterMarkActivity.this.startActivity(myIntent);
				}
			}

			else if (caller == iWaterMarkActivity.this.fbtniWatermarkPlus)
			{
				// Free Type APK opens the store page
				if (("free".equals("free")||"free".equals("free_beta")||"free".equals("amazon_free"))) {
					// Free editions open the store page of the separate iWatermark+ free package.
					Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(CommonsLib.getMarketURL (true) + "com.melrinix.iwatermarkplusfree"));
					iWaterMarkActivity.this.startActivity(myIntent);
				}
				// Paid Type APK opens the activity
				if (("free".equals("amazon_pro"))||(("free".equals("pro")))) {
					// Paid editions open the bundled WatermarkPlusActivity instead of a store
					// page.
					Intent intent = new Intent(iWaterMarkActivity.this, WatermarkPlusActivity.class);
					iWaterMarkActivity.this.startActivity(intent);
				}
			}


		}
	};

	// ..............................................................................................................//
	// ..............................................................................................................//
	// ..............................................................................................................//
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback
	{
		/**
		 * Called by the license checker once the license is accepted. The spinner is dismissed
		 * first, and nothing else happens if the activity is already finishing.
		 */
		public void allow()
		{
			Dialog.DismissProgressSpinner ();
			if (isFinishing())
				return;

			// The Handler binds to the looper of the thread creating it, and the posted work then
			// moves initUtilities onto the UI thread explicitly.
			Handler handler = new Handler ();
			handler.post (new Runnable () {
				public void run ()
				{
					SharedPreferences sp = getSharedPreferences("PLUM", 0);
					SharedPreferences.Editor spe = sp.edit ();
					// Stores the fixed value under "DRIVERINSTALLED" in the same "PLUM"
					// preferences used for the rating counter.
					spe.putInt("DRIVERINSTALLED", 12124756);
					spe.commit ();

					iWaterMarkActivity.this.runOnUiThread (new Runnable ()
					{
						public void run()
						{
							// initUtilities touches views and starts activities, so it must run on
							// the UI thread.
							initUtilities ();
						}
					});
				}
			});
		}

		/**
		 * Called when the license is refused. The dialog offers buying or quitting, and both
		 * buttons close the activity, so initUtilities never runs.
		 */
		public void dontAllow()
		{
			Dialog.DismissProgressSpinner ();
			if (isFinishing())
				return;

			final AlertDialog ab = new AlertDialog.Builder(iWaterMarkActivity.this, R.style.AlertDialogTheme).setTitle(R.string.unlicensed_dialog_title).
					setMessage(R.string.unlicensed_dialog_body).setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						// Tries the primary store URL for this package, falls back to the
						// alternate form if starting it throws, and then finishes.
						iWaterMarkActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(CommonsLib.getMarketURL (false) +
								iWaterMarkActivity.this.getPackageName())));
					} catch (Exception e) {
						iWaterMarkActivity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(CommonsLib.getMarketURL (true) +
								iWaterMarkActivity.this.getPackageName())));
					}
					finish();
				}
			}).setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).create();

			ab.show();
		}

		/**
		 * A license-check error shows its enum name as the alert message; confirming the alert
		 * finishes the activity.
		 */
		public void applicationError(LicenseCheckerCallback.ApplicationErrorCode errorCode)
		{
			Dialog.DismissProgressSpinner ();
			if (isFinishing())
				return;

			Utils.Alert (iWaterMarkActivity.this, errorCode.name (), getString (R.string.LicenceCheckError),
					new DialogInterface.OnClickListener()
					{
				public void onClick(DialogInterface dialog,
						int which)
				{
					finish();
				}
			});
		}
	}

}
