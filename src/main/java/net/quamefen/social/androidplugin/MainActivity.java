/*
 * Hosts the Unity player and forwards its lifecycle, activity results, permission results and back
 * key to a set of native plugin objects, while exposing public methods the game engine calls to
 * drive those plugins. Most results return to a web page as JavaScript strings built here and
 * passed to evaluateJS, which hands them to the web view plugin on the UI thread. Image picking
 * runs pickImage, then onActivityResult, then onImagePicked or onCameraPhotoCaptured, an optional
 * MD5 check, the editor and finally onImageEdited. Settings travel between those steps through
 * default shared preferences. A flag set at the end of onCreate gates the plugin teardown and
 * foreground calls, so an early return for a Play services update leaves the plugins untouched.
 */
package net.quamefen.social.androidplugin;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.facebook.accountkit.AccountKitLoginResult;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.quamefen.social.androidplugin.facebookauth.FacebookSmsAuthPlugin;
import net.quamefen.social.androidplugin.facebooklogin.FacebookLoginPlugin;
import net.quamefen.social.androidplugin.foreground.ForegroundManager;
import net.quamefen.social.androidplugin.foreground.SendOnlineTimePlugin;
import net.quamefen.social.androidplugin.google.GooglePlayServicesManager;
import net.quamefen.social.androidplugin.image.ImageEditorPlugin;
import net.quamefen.social.androidplugin.imagepicker.NativeImagePickerPlugin;
import net.quamefen.social.androidplugin.location.GpsStatusManager;
import net.quamefen.social.androidplugin.location.LocationJobService;
import net.quamefen.social.androidplugin.location.LocationService;
import net.quamefen.social.androidplugin.log.Logger;
import net.quamefen.social.androidplugin.sms.ReceiveSmsManager;
import net.quamefen.social.androidplugin.systemui.SystemUIPlugin;
import net.quamefen.social.androidplugin.utils.AdvertisingIdLoadAsyncTask;
import net.quamefen.social.androidplugin.utils.CalculateMD5AsyncTask;
import net.quamefen.social.androidplugin.utils.Utils;
import net.quamefen.social.androidplugin.webview.WebViewPlugin;

/**
 * Implements the three callback interfaces so the image editor, the MD5 task and the advertising
 * ID task report their results back to this activity.
 */
public class MainActivity extends UnityPlayerActivity implements ImageEditorPlugin.ImageEditorPluginDelegate, CalculateMD5AsyncTask.OnMD5CalculatedListener, AdvertisingIdLoadAsyncTask.OnAdvertisingIdLoadedListener
{
	/**
	 * Plugin objects are built with the activity but only wired to it in onCreate; each then
	 * receives lifecycle calls from the matching methods below.
	 */
	private final ImageEditorPlugin mImageEditorPlugin = new ImageEditorPlugin();
	private final FacebookLoginPlugin mFacebookLoginPlugin = new FacebookLoginPlugin();
	private final FacebookSmsAuthPlugin mFacebookSmsAuthPlugin = new FacebookSmsAuthPlugin();
	private final PermissionsManager mPermissionsManager = new PermissionsManager();
	private final GpsStatusManager mGpsStatusManager = new GpsStatusManager();
	private final ReceiveSmsManager mReceiveSmsManager = new ReceiveSmsManager();
	private final SendOnlineTimePlugin mSendOnlineTimePlugin = new SendOnlineTimePlugin();
	private final NativeImagePickerPlugin mNativeImagePickerPlugin = new NativeImagePickerPlugin();
	private final WebViewPlugin mWebViewPlugin = new WebViewPlugin();
	private final SystemUIPlugin mSystemUIPlugin = new SystemUIPlugin();
	private final GooglePlayServicesManager mGooglePlayServicesPlugin = new GooglePlayServicesManager();

	/**
	 * Absolute paths of the last edited image and avatar, null until onImageEdited runs; the
	 * avatar path stays null when the editor returns no avatar file.
	 */
	private String mFilteredImage;
	private String mAvatarImage;
	/**
	 * Becomes true only when onCreate reaches its end, and stays false after the early return for
	 * a Play services update.
	 */
	private boolean mPluginsInitialized;
	/**
	 * Hash of the last picked image, passed to the page by onImageEdited; it is set to an empty
	 * string when no hash check runs or the photo came from the camera.
	 */
	private String mHash;
	/**
	 * Chosen in onCreate according to whether the device has a camera, and read by pickImage and
	 * hasImagePickerPermissions.
	 */
	private String[] mImagePickerPermissions;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logger.log("MainActivity", "onCreate");

		// Play services are checked before any other setup; when an update is needed onCreate
		// returns, so no plugin is wired and mPluginsInitialized stays false.
		mGooglePlayServicesPlugin.onCreate(this);

		if (mGooglePlayServicesPlugin.isNeedToUpdate())
		{
			return;
		}

		LocalizationManager.init(this);

		mPermissionsManager.onActivityCreated(this);
		mImageEditorPlugin.onActivityCreated(this);
		mFacebookLoginPlugin.onActivityCreated(this);
		mFacebookSmsAuthPlugin.onActivityCreated(this);
		mGpsStatusManager.onActivityCreated(this);
		mSendOnlineTimePlugin.onCreate(this);
		mWebViewPlugin.onCreate(this);
		mNativeImagePickerPlugin.onCreate(this);
		mSystemUIPlugin.onCreate(this, mUnityPlayer);

		// The camera permission is requested only when the device reports a camera feature, so
		// devices without one are asked for storage alone.
		if (deviceHasCamera())
		{
			mImagePickerPermissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
		}
		else
		{
			mImagePickerPermissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		}

		final int intentFlags = getIntent().getFlags();

		// A relaunch from the recent tasks list carries the old intent and its URL again, so the
		// deep link is handled only on a fresh launch.
		if ((Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY & intentFlags) == 0)
		{
			final String dataString = getIntent().getDataString();

			if (dataString != null)
			{
				handleLaunchFromUrl(dataString);
			}
		}

		// Set last, so the lifecycle methods below call plugins only after every plugin above has
		// been wired.
		mPluginsInitialized = true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (mPluginsInitialized)
		{
			mSendOnlineTimePlugin.onResume();
			ForegroundManager.setApplicationForeground(getApplicationContext(), true);
		}
	}

	@Override
	protected void onPause()
	{
		// The foreground flag is cleared and online time paused before super.onPause, in the
		// reverse order of onResume.
		if (mPluginsInitialized)
		{
			ForegroundManager.setApplicationForeground(getApplicationContext(), false);
			mSendOnlineTimePlugin.onPause();
			super.onPause();
		}
		else
		{
			super.onPause();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Plugins are torn down before super.onDestroy, and only when onCreate wired them.
		if (mPluginsInitialized)
		{
			mSystemUIPlugin.onDestroy();
			mImageEditorPlugin.onActivityDestroyed();
			mFacebookSmsAuthPlugin.onActivityDestroyed();
			mReceiveSmsManager.onActivityDestroyed(this);
			mPermissionsManager.onActivityDestroyed();
			mFacebookLoginPlugin.onActivityDestroyed();
			mNativeImagePickerPlugin.onDestroy();
			mWebViewPlugin.onDestroy();
			super.onDestroy();
		}
		else
		{
			super.onDestroy();
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		// A link delivered to the running activity is handled here; unlike onCreate, no history
		// flag is checked.
		if (intent.getDataString() != null)
		{
			handleLaunchFromUrl(intent.getDataString());
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data)
	{
		// The image picker gets the first chance at every result; results it does not handle go to
		// the Facebook SMS auth plugin, and results neither claims go to super. A handled result
		// with no image URI does nothing.
		final NativeImagePickerPlugin.ActivityResultResponse response = mNativeImagePickerPlugin.onActivityResult(requestCode, resultCode, data);

		if (response.isHandled())
		{
			if (response.getImageUri() != null)
			{
				// The camera or gallery source decides the next step: camera photos skip the hash
				// check that gallery picks may run.
				mWebViewPlugin.executeCommand(new Runnable()
				{
					@Override
					public void run()
					{
						if (response.isFromCamera())
						{
							onCameraPhotoCaptured(response.getImageUri());
						}
						else
						{
							onImagePicked(response.getImageUri());
						}
					}
				});
			}
		}
		else
		{
			final AccountKitLoginResult result = mFacebookSmsAuthPlugin.handleActivityResult(requestCode, data);

			if (result != null)
			{
				if (result.wasCancelled())
				{
					// A cancelled verification is treated as a back press and goes through the
					// same chain as the back key.
					onBackPressed();
				}
				else if (result.getError() != null)
				{
					logError(result.getError().getErrorType().getMessage());
				}
				else if (result.getAccessToken() != null)
				{
					// The access token is sent to the Unity object GameContext through the named
					// callback method.
					UnityPlayer.UnitySendMessage("GameContext", "OnPhoneVerifiedFacebookCallback", result.getAccessToken().getToken());
				}
			}
			else
			{
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
									   @NonNull int[] grantResults)
	{
		// The permissions manager returns true when it owns the request code; any other request
		// falls through to the default handling.
		if (!mPermissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults))
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back goes first to the image editor, then to the Facebook login, and each returns true
		// when it consumed it. After that it goes to the page if shown, else to the default. Without
		// initialized plugins it goes straight to the default.
		if (!mPluginsInitialized)
		{
			super.onBackPressed();
		}
		else if (!mImageEditorPlugin.onBackPressed() && !mFacebookLoginPlugin.onBackPressed())
		{
			if (mWebViewPlugin.isWebViewVisible())
			{
				evaluateJS("WebViewBridge.backPressed();");
			}
			else
			{
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onStop()
	{
		// When the activity stops while the page is shown, the page is told the home button was
		// pressed.
		if (mPluginsInitialized && mWebViewPlugin.isWebViewVisible())
		{
			evaluateJS("WebViewBridge.homePressed();");
		}

		super.onStop();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		final boolean handled;

		// Back key releases always go through onBackPressed and are reported as handled, so they
		// never reach super.onKeyUp.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			onBackPressed();
			handled = true;
		}
		else
		{
			handled = super.onKeyUp(keyCode, event);
		}

		return handled;
	}

	@Override
	public ImageEditorPlugin getImageEditorPlugin()
	{
		return mImageEditorPlugin;
	}

	@Override
	public void onImageEdited(File imageFile, File avatarFile)
	{
		mFilteredImage = imageFile.getAbsolutePath();
		mAvatarImage = (avatarFile == null) ? null : avatarFile.getAbsolutePath();

		// Without an avatar file the page gets an empty avatar path.
		evaluateJS("WebViewBridge.imagePickerCallback('file://" + mFilteredImage + "', '" + (mAvatarImage == null ? "" : "file://" + mAvatarImage) + "', '" + mHash + "');");
	}

	@Override
	public void onMD5Calculated(String hash)
	{
		// The hash is stored for onImageEdited; the loading view shown by onImagePicked is hidden
		// and the page is asked to check the hash, but this method does not open the editor
		// itself.
		mHash = hash;

		setWebViewLoadingViewVisible(false);
		evaluateJS("WebViewBridge.checkImageHash('" + hash + "');");
	}

	@Override
	public void onAdvertisingIdLoaded(String advertisingId)
	{
		// The advertising ID is saved under advertisingId before being passed to the page.
		PreferenceManager.getDefaultSharedPreferences(this)
				.edit()
				.putString("advertisingId", advertisingId)
				.apply();

		evaluateJS("WebViewBridge.onAdvertisingIdLoaded('" + advertisingId +"');");
	}

	public void setWebViewLoadingViewVisible(boolean visible)
	{
		// The boolean concatenates as the literal true or false, so the page receives a real
		// boolean argument.
		evaluateJS("WebViewBridge.setLoadingViewVisible(" + visible + ");");
	}

	public void onSmsReceived(String body)
	{
		// The SMS body is arbitrary text, so it is escaped before being placed inside a quoted
		// JavaScript string.
		evaluateJS("WebViewBridge.onSmsReceived('" + escapeJsString(body) + "');");
	}

	public void onRequestPermissionResult(String permission, boolean granted)
	{
		evaluateJS("WebViewBridge.onRequestPermissionResult('" + permission + "', " + granted + ");");
	}

	public void log(String message)
	{
		evaluateJS("WebViewBridge.log('" + message + "');");
	}

	public void logError(String message)
	{
		evaluateJS("WebViewBridge.logError('" + message + "');");
	}

	public void openImageEditor()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Editor settings are read from what pickImage stored, falling back to 1080, 128
				// and false when pickImage never saved them.
				mImageEditorPlugin.setMaxWidth(PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getInt("maxWidth", 1080));
				mImageEditorPlugin.setAvatarWidth(PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getInt("avatarWidth", 128));
				mImageEditorPlugin.setForAvatar(PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean("forAvatar", false));
				mImageEditorPlugin.showImageEditor();
			}
		});
	}

	public void initWebView()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Loads the page, then starts the advertising ID task whose result arrives in
				// onAdvertisingIdLoaded, then sets up the system UI.
				mWebViewPlugin.loadWebView();
				new AdvertisingIdLoadAsyncTask(getApplicationContext(), MainActivity.this).execute();
				mSystemUIPlugin.init();
			}
		});
	}

	public void setDebugMode(final boolean devMode)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// This debugging switch is static on WebView, so it applies to every web view in
				// the process.
				WebView.setWebContentsDebuggingEnabled(devMode);
			}
		});
	}

	public void initTranslations(String json)
	{
		// Replaces the strings loaded in onCreate with those in the given JSON.
		LocalizationManager.init(json, this);
	}

	public String getFilteredImage()
	{
		return mFilteredImage;
	}

	public String getAvatarImage()
	{
		return mAvatarImage;
	}

	public void loginWithFacebook(final String url)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mFacebookLoginPlugin.show(url);
			}
		});
	}

	public void hideFacebookLogin()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mFacebookLoginPlugin.hide();
			}
		});
	}

	public String getGpsStatus()
	{
		return mGpsStatusManager.getGpsStatus();
	}

	public void requestGpsPermission()
	{
		mGpsStatusManager.requestGpsPermission();
	}

	public void initReceiveSms()
	{
		// With the permission already granted the SMS listener is registered at once; otherwise a
		// dialog explains the request first.
		if (mPermissionsManager.hasPermission(Manifest.permission.RECEIVE_SMS))
		{
			mReceiveSmsManager.registerSmsListener(this);
		}
		else
		{
			// The engine may call this from its own thread, and a dialog needs the UI thread.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					new AlertDialog.Builder(MainActivity.this)
							.setTitle(android.R.string.dialog_alert_title)
							.setMessage(LocalizationManager.get("key.registration.receive_sms_permission"))
							.setPositiveButton(LocalizationManager.get("key.ok"), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									dialog.dismiss();
									mPermissionsManager.requestPermissions(new PermissionsManager.OnPermissionResultCallback()
									{
										@Override
										public void onPermissionResult(boolean isAllRequestedPermissionsGranted)
										{
											// The page learns the outcome of the request either
											// way, but the listener is registered only when the
											// permission was granted.
											MainActivity.this.onRequestPermissionResult(Manifest.permission.RECEIVE_SMS, isAllRequestedPermissionsGranted);
											if (isAllRequestedPermissionsGranted)
											{
												mReceiveSmsManager.registerSmsListener(MainActivity.this);
											}
										}
									}, Manifest.permission.RECEIVE_SMS);
								}
							})
							.setNegativeButton(LocalizationManager.get("key.cancel"), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									dialog.dismiss();
								}
							})
							.create()
							.show();
				}
			});
		}
	}

	public void openAppGpsSettings()
	{
		mGpsStatusManager.openAppGpsSettings();
	}

	public void openSystemGpsSettings()
	{
		mGpsStatusManager.openSystemGpsSettings();
	}

	public void openAppSettings()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Utils.openSystemAppSettings(MainActivity.this);
			}
		});
	}

	public String getInternalStoragePath()
	{
		return getFilesDir().getAbsolutePath();
	}

	public void verifyThroughFacebook()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mFacebookSmsAuthPlugin.startSmsVerification();
			}
		});
	}

	public void clearFacebookAuth()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mFacebookSmsAuthPlugin.logout();
			}
		});
	}

	public void shareUrl(String chooserTitle, String url)
	{
		// Sends the URL as plain text through a chooser titled with chooserTitle, so the user
		// picks the target app.
		final Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, url);
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, chooserTitle));
	}

	public void pickImage(final boolean checkHash, final boolean forAvatar, final int maxWidth, final int avatarWidth)
	{
		// Settings are saved before the picker opens because onImagePicked and openImageEditor
		// read them after the picker activity returns.
		PreferenceManager.getDefaultSharedPreferences(this)
				.edit()
				.putBoolean("checkHash", checkHash)
				.putBoolean("forAvatar", forAvatar)
				.putInt("maxWidth", maxWidth)
				.putInt("avatarWidth", avatarWidth)
				.apply();

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (!hasImagePickerPermissions())
				{
					// When any missing permission calls for a rationale, the settings dialog is
					// shown instead of a request and the method stops there.
					for (String permission : mImagePickerPermissions)
					{
						if (!mPermissionsManager.hasPermission(permission) && mPermissionsManager.shouldShowRequestPermissionRationale(permission))
						{
							showImagePickerPermissionDialog();
							return;
						}
					}

					mPermissionsManager.requestPermissions(new PermissionsManager.OnPermissionResultCallback()
					{
						@Override
						public void onPermissionResult(boolean isAllRequestedPermissionsGranted)
						{
							// All permissions are checked again rather than trusting the callback
							// flag, and the picker opens only when every one is granted.
							if (hasImagePickerPermissions())
							{
								mNativeImagePickerPlugin.showPicker();
							}
						}
					}, mImagePickerPermissions);
				}
				else
				{
					mNativeImagePickerPlugin.showPicker();
				}
			}
		});
	}

	public void startLocationService()
	{
		// The location work starts only with fine location granted, using a scheduled job from API
		// 21 and a plain service before it; the wake-up job is scheduled on API 21 and up
		// regardless of the permission.
		if(mPermissionsManager.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				LocationJobService.schedule(this);
			}
			else
			{
				startService(new Intent(this, LocationService.class));
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			WakeUpJobService.schedule(this);
		}
	}

	public void stopLocationService()
	{
		// Location work stops without any permission check; the wake-up job scheduled by
		// startLocationService is left in place.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			LocationJobService.stopSchedule(this);
		}
		else
		{
			stopService(new Intent(this, LocationService.class));
		}
	}

	public boolean deviceHasCamera()
	{
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	public void onImagePicked(Uri uri)
	{
		mImageEditorPlugin.setImageUri(uri);

		// With checkHash set, the loading view is shown and the MD5 task reports to
		// onMD5Calculated; otherwise the hash is emptied and the editor opens directly.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("checkHash", false))
		{
			setWebViewLoadingViewVisible(true);

			new CalculateMD5AsyncTask(this, this).execute(uri);
		}
		else
		{
			mHash = "";
			openImageEditor();
		}
	}

	public void onCameraPhotoCaptured(Uri uri)
	{
		// Camera photos are never hash-checked, so the hash is emptied before the editor opens.
		mHash = "";
		mImageEditorPlugin.setImageUri(uri);
		openImageEditor();
	}

	public void evaluateJS(final String js)
	{
		// runOnUiThread runs the call at once on the UI thread and posts it from any other thread,
		// so the engine may call this from its own thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWebViewPlugin.evaluateJS(js);
			}
		});
	}

	public void evaluateBottomWebViewJS(final String js)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWebViewPlugin.evaluateBottomWebViewJS(js);
			}
		});
	}

	public void showWebView()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWebViewPlugin.showWebView();
			}
		});
	}

	public void hideWebView()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWebViewPlugin.hideWebView();
			}
		});
	}

	public String getLocales()
	{
		final String locales;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			final LocaleList localeList = Resources.getSystem().getConfiguration().getLocales();
			final StringBuilder localesBuilder = new StringBuilder();

			// All languages but the last get a trailing comma and the last is appended alone, so a
			// list of en and de gives "en,de" and an empty list gives "".
			for (int i = 0; i < localeList.size() - 1; i++)
			{
				localesBuilder.append(localeList.get(i).getLanguage());
				localesBuilder.append(",");
			}

			if (localeList.size() > 0)
			{
				localesBuilder.append(localeList.get(localeList.size() - 1).getLanguage());
			}

			locales = localesBuilder.toString();
		}
		else
		{
			// Before API 24 only the single primary locale is available.
			locales = Resources.getSystem().getConfiguration().locale.getLanguage();
		}

		return locales;
	}

	public void setPreferenceString(String key, String value)
	{
		// commit writes the value synchronously before returning, unlike the apply calls elsewhere
		// in this class.
		PreferenceManager.getDefaultSharedPreferences(this)
				.edit()
				.putString(key, value)
				.commit();
	}

	public String getPreferenceString(String key)
	{
		return PreferenceManager.getDefaultSharedPreferences(this).getString(key, null);
	}

	public void setPortal(String name)
	{
		String lastPortal = getPreferenceString("portal");

		// Only a non-null name that differs from the stored one is saved and sent to the page:
		// with "a" stored, setPortal("a") does nothing and setPortal("b") stores and sends "b".
		if(name != null && !name.equals(lastPortal))
		{
			setPreferenceString("portal", name);
			evaluateJS("WebViewBridge.setPortal('" + name +"');");

			Logger.log("MainActivity", "new portal = " + name);
		}
	}

	public PermissionsManager getPermissionsManager()
	{
		return mPermissionsManager;
	}

	private void requestPermissionsIfNeeded()
	{
		// Runtime permissions exist from API 23; only permissions currently denied are collected
		// and requested together under request code 1.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			final String[] permissions = getPermissions();
			final List<String> notGrantedPermissions = new ArrayList<>();

			for (String permission : permissions)
			{
				final int result = ContextCompat.checkSelfPermission(this, permission);

				if (result == PackageManager.PERMISSION_DENIED)
				{
					notGrantedPermissions.add(permission);
				}
			}

			if (!notGrantedPermissions.isEmpty())
			{
				final String[] notGrantedPermissionsArray = new String[notGrantedPermissions.size()];
				ActivityCompat.requestPermissions(this, notGrantedPermissions.toArray(notGrantedPermissionsArray), 1);
			}
		}
	}

	private static String[] getPermissions()
	{
		return new String[] {Manifest.permission.READ_CONTACTS};
	}

	private boolean hasImagePickerPermissions()
	{
		// Returns true only when every picker permission is granted; an empty array also yields
		// true.
		for (String permission : mImagePickerPermissions)
		{
			if (!mPermissionsManager.hasPermission(permission))
			{
				return false;
			}
		}

		return true;
	}

	private void showImagePickerPermissionDialog()
	{
		// Reached when the system asks for a rationale, so the dialog sends the user to this app's
		// settings rather than requesting again.
		new AlertDialog.Builder(MainActivity.this)
				.setTitle(android.R.string.dialog_alert_title)
				.setMessage(LocalizationManager.get("key.image_picker.permission.message"))
				.setPositiveButton(LocalizationManager.get("key.location_screen.go_to_settings"), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
						Utils.openSystemAppSettings(MainActivity.this);
					}
				})
				.setNegativeButton(LocalizationManager.get("key.cancel"), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
					}
				})
				.create()
				.show();
	}

	private void handleLaunchFromUrl(String dataString)
	{
		// The whole URL is lowercased before parsing, so segments arrive lowercase: a path
		// /Link/Abc/7 gives segments link, abc and 7 and calls launchFromUrl('abc', '7'). Paths
		// with any other segment count or first segment are ignored.
		final Uri decodedUri = Uri.parse(dataString.toLowerCase());
		final List<String> pathSegments = decodedUri.getPathSegments();

		if (pathSegments.size() == 3 && "link".equals(pathSegments.get(0)))
		{
			evaluateJS("LaunchUrlController.launchFromUrl('" + escapeJsString(pathSegments.get(1)) + "', '" + escapeJsString(pathSegments.get(2)) + "');");
		}
	}

	// Escapes a value for use inside a single-quoted JavaScript string literal
	private static String escapeJsString(String value)
	{
		// A null value becomes an empty string, so callers never concatenate the text null.
		if (value == null)
		{
			return "";
		}

		// Backslashes are doubled first so the backslashes added by later replacements are not
		// doubled again; it's becomes it\'s, line terminators become escapes, and angle brackets
		// become unicode escapes so no markup tag appears in the script text.
		return value.replace("\\", "\\\\")
				.replace("'", "\\'")
				.replace("\"", "\\\"")
				.replace("\n", "\\n")
				.replace("\r", "\\r")
				.replace("\u2028", "\\u2028")
				.replace("\u2029", "\\u2029")
				.replace("<", "\\u003C")
				.replace(">", "\\u003E");
	}
}
