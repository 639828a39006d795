/*
 * Runs as a short-lived activity that lets the user pick a file or take a photo and hands the
 * result to ChooserCallbackHolder.callback. onCreate asks for camera and storage permissions when
 * any of them is denied, and both paths end in showFileChooser. That opens a system chooser over
 * every content picker and, when the camera permission is granted, every camera app, with the
 * camera writing to a new MediaStore entry held in cameraOutputUri. On return, fileChooserLauncher
 * copies picked content to a temp file shared through the FileProvider, falls back to the camera
 * URI when the camera answered, or hands back null on a cancel, removing a camera entry that was
 * not used. It then delivers the URIs, clears the callback and finishes.
 */
package com.galrorex.wellwebview;

import web.chooser.client.ChooserCallbackHolder;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class WellWebViewFileChooser extends AppCompatActivity {

  public static ValueCallback<Uri> fileCallback;
  /**
   * Result of the latest chooser round, shared statically across instances; null after a cancel.
   */
  public static Uri[] fileUris;
  public static String acceptType;
  public static Uri lastUri;
  /**
   * MediaStore image entry that the camera intent writes into; createChooserIntent resets it on
   * every round and re-creates it when the camera may be used, and the result callback reads it
   * back when the camera answers without a data URI.
   */
  private static Uri cameraOutputUri;

  /**
   * Request codes matched by the onRequestPermissionsResult and onActivityResult overrides; the
   * launchers registered in this class do not take these codes.
   */
  private static final int PERMISSION_REQUEST_CODE = 121;
  private static final int FILE_CHOOSER_REQUEST_CODE = 1;

  /**
   * Set only in onCreate when a permission is missing and null otherwise; checkPermissions treats
   * null as not granted.
   */
  private String[] requiredPermissions;
  private ActivityResultContracts.RequestMultiplePermissions permissionContract;
  private ActivityResultLauncher<String[]> permissionLauncher;

  /**
   * Registered in a field initializer so it exists before the activity starts, which
   * registerForActivityResult requires; its callback is where the chooser result is delivered.
   */
  public ActivityResultLauncher<Intent> fileChooserLauncher = registerForActivityResult(
          new ActivityResultContracts.StartActivityForResult(),
          new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
              // An OK result without a data URI takes the camera branch whenever cameraOutputUri
              // was created; a cancelled chooser hands back null.
              if (result != null && result.getData() != null && result.getData().getData() != null) {
                // The camera entry was not written unless the picked content is that entry.
                if (getCameraOutputUri() != null && !getCameraOutputUri().equals(result.getData().getData())) {
                  getContentResolver().delete(getCameraOutputUri(), null, null);
                }
                // The content URI's path serves only to guess an extension for the temp copy.
                String path = result.getData().getData().getPath();
                System.out.println("URI: " + result.getData().getData().toString());
                // The original URI comes first and is replaced by the FileProvider URI only once
                // the copy succeeds.
                fileUris = new Uri[]{result.getData().getData()};
                try {
                  // Copy the picked content into a temp file with a guessed extension
                  // and hand it out through the FileProvider.
                  InputStream in = getContentResolver().openInputStream(result.getData().getData());
                  // Example: a path ending in /IMG_1.jpg keeps .jpg, while /document/image:42 has
                  // no dot and no known type word and becomes .unknown.
                  path = getFileExtension(path);
                  File tmpFile = createTempFile(path);
                  // Open file via FileOutputStream and write the data contained in in, 4 KB at a
                  // time so large content is never held whole in memory; both streams are closed
                  // even when a read or write fails.
                  try (InputStream input = in; FileOutputStream out = new FileOutputStream(tmpFile.getPath())) {
                    byte[] buffer = new byte[1024 * 4];
                    int n;
                    while ((n = input.read(buffer, 0, buffer.length)) != -1) {
                      out.write(buffer, 0, n);
                    }
                  }
                  // getUriForFile resolves the temp file through the provider registered under the
                  // package name plus .wellwebview.FileProvider.
                  fileUris = new Uri[]{FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".wellwebview.FileProvider", tmpFile)};
                } catch (IOException e) {
                  e.printStackTrace();
                  // On a read or write failure the caller still receives the original content URI.
                  fileUris = new Uri[]{result.getData().getData()};
                }
              } else if (result != null && result.getResultCode() == RESULT_OK && getCameraOutputUri() != null) {
                fileUris = new Uri[]{getCameraOutputUri()};
              } else {
                fileUris = null;
                if (getCameraOutputUri() != null) {
                  getContentResolver().delete(getCameraOutputUri(), null, null);
                }
              }
              // Clearing the holder after delivery means a later round does not start with a stale
              // callback, and finish ends this activity.
              ChooserCallbackHolder.callback.onReceiveValue(fileUris);
              ChooserCallbackHolder.callback = null;
              finish();
            }
          });

  /**
   * Returns everything from the last dot onward, dot included and case kept, so photo.JPG gives
   * .JPG. Without a dot, it looks for known type words in the lowercased name in the order shown,
   * and the first match wins, with doc and xls taken only when docx and xlsx are absent. If
   * nothing matches, the result is .unknown.
   */
  public static String getFileExtension(String fileName) {
    String ext = "";
    if (fileName.contains(".")) {
      ext = fileName.substring(fileName.lastIndexOf("."));
    } else {
      fileName = fileName.toLowerCase();
      if (fileName.contains("png")) {
        ext = ".png";
      } else if (fileName.contains("jpg")) {
        ext = ".jpg";
      } else if (fileName.contains("jpeg")) {
        ext = ".jpeg";
      } else if (fileName.contains("bmp")) {
        ext = ".bmp";
      } else if (fileName.contains("webp")) {
        ext = ".webp";
      } else if (fileName.contains("mp3")) {
        ext = ".mp3";
      } else if (fileName.contains("mp4")) {
        ext = ".mp4";
      } else if (fileName.contains("avi")) {
        ext = ".avi";
      } else if (fileName.contains("csv")) {
        ext = ".csv";
      } else if (fileName.contains("doc") && !fileName.contains("docx")) {
        ext = ".doc";
      } else if (fileName.contains("docx")) {
        ext = ".docx";
      } else if (fileName.contains("json")) {
        ext = ".json";
      } else if (fileName.contains("pdf")) {
        ext = ".pdf";
      } else if (fileName.contains("xls") && !fileName.contains("xlsx")) {
        ext = ".xls";
      } else if (fileName.contains("xlsx")) {
        ext = ".xlsx";
      }
    }
    if (ext.isEmpty()) {
      ext = ".unknown";
    }
    return ext;
  }

  /**
   * Adds one copy of intent per activity that resolves it, each pinned to that app's package so
   * the chooser lists each app separately. Each package is granted read access to the external
   * images collection. Returns the list it was given, so calls can be nested.
   */
  private List<Intent> addResolvedIntents(List<Intent> intentsList, Intent intent) {
    List<ResolveInfo> resolvedIntentActivities = getPackageManager().queryIntentActivities(intent, 0);
    Uri URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    for (ResolveInfo resInfo : resolvedIntentActivities) {
      String packageName = resInfo.activityInfo.packageName;
      Intent updatedIntent = new Intent(intent);
      updatedIntent.setPackage(packageName);
      grantUriPermission(packageName, URI, Intent.FLAG_GRANT_READ_URI_PERMISSION);
      updatedIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intentsList.add(updatedIntent);
    }
    return intentsList;
  }

  private void requestPermissions(ActivityResultLauncher<String[]> requestLauncher) {
    // Launches the multiple-permissions request only when something is missing; that launcher's
    // callback opens the chooser whatever was granted, so both paths end in showFileChooser, which
    // leaves the camera out when its permission was denied.
    if (!checkPermissions(requiredPermissions)) {
      System.out.println("Launching multiple contract permission launcher for ALL required permissions");
      requestLauncher.launch(requiredPermissions);
    } else {
      System.out.println("All permissions are already granted");
      showFileChooser();
    }
  }

  // Permission helper methods
  private boolean checkPermissions(String[] permissions) {
    // A null array counts as not granted, and the loop returns at the first denied entry.
    if (permissions != null) {
      for (String permission : permissions) {
        if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
          System.out.println("Permission is not granted: " + permission);
          return false;
        }
        System.out.println("Permission already granted: " + permission);
      }
      return true;
    }
    return false;
  }


  /**
   * Reads in 4 KB chunks until read returns -1 and returns all bytes. A 10,000-byte stream takes
   * reads of 4096, 4096 and 1808 bytes. The try-with-resources closes the stream it was given.
   */
  public static byte[] readStream(InputStream in) throws IOException {
    // Read the stream
    byte[] buffer = new byte[1024 * 4];
    int n;
    try (InputStream input = in;
         ByteArrayOutputStream byteArray = new ByteArrayOutputStream()) {
      while ((n = input.read(buffer, 0, buffer.length)) != -1) {
        byteArray.write(buffer, 0, n);
      }
      return byteArray.toByteArray();
    }
  }

  public static Uri getCameraOutputUri() {
    return cameraOutputUri;
  }

  /**
   * Creates the file in temp_files under the app's external Pictures directory, making the folder
   * on first use. The name is the current time in milliseconds plus the random part
   * File.createTempFile adds, with path as the suffix. Any IOException is rethrown unchecked.
   */
  private File createTempFile(String path) {
    final String TMP_FILES_FOLDER = "temp_files";
    File storage;

    try {
      // Create folder
      storage = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), TMP_FILES_FOLDER);

      // Create the storage directory if it does not exist
      if (!storage.exists() && !storage.mkdir()) {
        throw new RuntimeException("Folder cannot be created.");
      }

      return File.createTempFile(String.valueOf(System.currentTimeMillis()), path, storage);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private Intent createChooserIntent() {
    cameraOutputUri = null;

    List<Intent> allIntents = new ArrayList<>();
    Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
    contentSelectionIntent.setType("*/*");  // accept all types
    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
    contentSelectionIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    allIntents = addResolvedIntents(allIntents, contentSelectionIntent);
    // The camera is offered only with its permission granted, since capturing without it fails.
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      ContentValues values = new ContentValues();
      values.put(MediaStore.Images.Media.TITLE, "New Picture");
      values.put(MediaStore.Images.Media.DESCRIPTION, "From the Camera");
      // Each chooser opening with the camera inserts one new row in the external images
      // collection, and the returned URI serves as both the camera's EXTRA_OUTPUT and the
      // fallback result.
      cameraOutputUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);
      // Content pickers are added first and camera apps last, so when a camera app resolves, it
      // becomes the chooser target below.
      allIntents = addResolvedIntents(allIntents, cameraIntent);
    }

    // the last intent becomes the chooser's target, the rest are offered as initial intents
    Intent chooserIntent;
    if (allIntents.size() > 0) {
      // Example: with two pickers and one camera app, the camera intent becomes the target and the
      // two pickers go in EXTRA_INITIAL_INTENTS; with no resolving apps the method returns null.
      chooserIntent = Intent.createChooser(allIntents.remove(allIntents.size() - 1), "Choose");
      chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new Parcelable[0]));
    } else {
      chooserIntent = null;
    }

    return chooserIntent;
  }

  public void showFileChooser() {
    System.out.println("onShowFileChooser!!");

    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);
    Intent fileIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
    fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    Intent[] intentArray = {takePictureIntent};
    fileIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

    // createChooserIntent also re-creates cameraOutputUri, so the result callback sees this
    // round's camera target.
    Intent chooserIntent = createChooserIntent();

    fileChooserLauncher.launch(chooserIntent);
  }

  /**
   * Only results with FILE_CHOOSER_REQUEST_CODE and a pending callback are parsed with
   * WebChromeClient.FileChooserParams.parseResult and delivered; everything else goes to the
   * superclass.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
      if (ChooserCallbackHolder.callback != null) {
        ChooserCallbackHolder.callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        ChooserCallbackHolder.callback = null;
        finish();
      } else {
        super.onActivityResult(requestCode, resultCode, data);
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);


    // Runtime checks apply only from API 23; on older releases, or when all three permissions are
    // granted, the chooser opens at once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)) {
      // Request permissions
      requiredPermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
      permissionContract = new ActivityResultContracts.RequestMultiplePermissions();
      // Registered during onCreate, before the activity is started, as the activity-result API
      // requires; the callback opens the chooser regardless of the grant results, and the chooser
      // itself leaves out the camera when its permission was denied.
      permissionLauncher = registerForActivityResult(permissionContract, result -> {
        System.out.println("Launcher result: " + result.toString());
        showFileChooser();
      });

      requestPermissions(permissionLauncher);
    } else {
      showFileChooser();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == PERMISSION_REQUEST_CODE) {
      // Only grantResults[0], the first requested permission, decides between opening the chooser
      // and delivering null before finishing.
      if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        showFileChooser();
      } else {
        ChooserCallbackHolder.callback.onReceiveValue(null);
        ChooserCallbackHolder.callback = null;
        finish();
      }
    }
  }
}
