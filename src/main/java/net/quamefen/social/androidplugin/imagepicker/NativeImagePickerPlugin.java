package net.quamefen.social.androidplugin.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.quamefen.social.androidplugin.LocalizationManager;
import net.quamefen.social.androidplugin.utils.Utils;

/**
 * Builds a chooser that offers camera apps and image pickers, and turns the activity result into
 * an image URI. onCreate must run before showPicker or onActivityResult.
 */
public class NativeImagePickerPlugin {

	private static final int REQUEST_CODE = 777;

	private Activity mActivity;

	public void onCreate(Activity activity) {
		mActivity = activity;
	}

	public void showPicker() {
		mActivity.startActivityForResult(createPickImageIntent(), REQUEST_CODE);
	}

	public ActivityResultResponse onActivityResult(int requestCode, int resultCode, Intent data) {
		ActivityResultResponse response = new ActivityResultResponse();
		if(requestCode == REQUEST_CODE) {
			response.mHandled = true;

			// The camera target path is kept in default shared preferences rather than a field, so
			// it outlives this instance while the camera app is in front.
			String cameraFileStr = PreferenceManager.getDefaultSharedPreferences(mActivity).getString("cameraFile", null);
			File cameraFile = null;
			if (cameraFileStr != null) cameraFile = new File(cameraFileStr);

			if (resultCode == Activity.RESULT_OK) {
				// A camera app writing to EXTRA_OUTPUT usually returns no data URI, so a null
				// intent or null data is taken to mean the camera was used.
				response.mFromCamera = data == null || data.getData() == null;
				if (response.mFromCamera) {
					// If the photo file is missing, mFromCamera is true but mImageUri stays null.
					if(cameraFile != null && cameraFile.exists()) {
						addPictureToGallery(cameraFile);
						response.mImageUri =
								FileProvider.getUriForFile(mActivity, "net.quamefen.selfiego.fileprovider", cameraFile);
					}
				} else {
					response.mImageUri = data.getData(); //pickFromGallery
				}
			} else if (cameraFile != null && cameraFile.exists()) {
				cameraFile.delete();
			}
		}
		return response;
	}

	public void onDestroy() {
		mActivity = null;
	}

	private Intent createPickImageIntent() {
		Intent chooserIntent = null;
		List<Intent> intentList = new ArrayList<>();
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (takePictureIntent.resolveActivity(mActivity.getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			try {
				photoFile = Utils.createImageFile(mActivity);
			} catch (Exception ignored) { }
			// Continue only if the File was successfully created
			if (photoFile != null) {
				Uri photoURI =
						FileProvider.getUriForFile(mActivity, "net.quamefen.selfiego.fileprovider", photoFile);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				intentList = addIntentsToList(intentList, takePictureIntent);
				// Only one path is kept, so each opening of the picker overwrites the previous
				// one.
				PreferenceManager.getDefaultSharedPreferences(mActivity).edit()
						.putString("cameraFile", photoFile.getAbsolutePath()).apply();
			}
		}
		Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);

		pickIntent.setType("image/*");
		intentList = addIntentsToList(intentList, pickIntent);
		// The last targeted intent becomes the chooser's main entry and the rest go in
		// EXTRA_INITIAL_INTENTS. With no matching apps the result is null.
		if (intentList.size() > 0) {
			chooserIntent =
					Intent.createChooser(intentList.remove(intentList.size() - 1), LocalizationManager.get("key.image.pick_image_intent_chooser_title"));
			// Add the rest of the intents
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
		}
		return chooserIntent;
	}

	/**
	 * Adds one copy of the intent per resolving activity, each pinned to its package, so the
	 * chooser lists every app separately. Appends to the given list and returns that same list.
	 */
	private List<Intent> addIntentsToList(List<Intent> list, Intent intent) {
		List<ResolveInfo> resInfo = mActivity.getPackageManager().queryIntentActivities(intent, 0);
		for (ResolveInfo resolveInfo : resInfo) {
			String packageName = resolveInfo.activityInfo.packageName;
			Intent targetedIntent = new Intent(intent);
			targetedIntent.setPackage(packageName);
			list.add(targetedIntent);
		}
		return list;
	}

	private void addPictureToGallery(File file) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(file);
		mediaScanIntent.setData(contentUri);
		mActivity.sendBroadcast(mediaScanIntent);
	}

	/**
	 * When mHandled is false the request code was not ours, and the other fields keep their
	 * defaults.
	 */
	public static class ActivityResultResponse {
		private boolean mHandled;
		private boolean mFromCamera;
		private Uri mImageUri;

		public boolean isHandled() {
			return mHandled;
		}

		public boolean isFromCamera() {
			return mFromCamera;
		}

		public Uri getImageUri() {
			return mImageUri;
		}
	}
}
