/*
 * Checks WellWebViewFileChooser, the activity that answers a WebView file request held in
 * ChooserCallbackHolder. setUp registers one content picker and one camera app with the package
 * manager and points the callback at received; each test then starts the activity, reads the
 * chooser it opened, feeds back a result and checks what the callback got, which temporary files
 * were kept or deleted, and that the activity finishes. Permission handling and the file-extension
 * rules are checked on their own.
 */
package com.galrorex.wellwebview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import web.chooser.client.ChooserCallbackHolder;

@RunWith(RobolectricTestRunner.class)
public class WellWebViewFileChooserTest {
    /**
     * The three permissions the chooser is expected to request together, in this order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A one-slot array lets the callback lambda store the Uri array it receives; null there can
     * also mean the callback was given null.
     */
    private final Uri[][] received = new Uri[1][];

    @Before
    public void setUp() {
        // The host's part: one content picker and one camera app resolve.
        Intent content = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        // Without these entries the package manager resolves nothing, and the chooser would have
        // no picker or camera app to offer.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(content, resolveInfo("com.example.files"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE), resolveInfo("com.example.camera"));
        // Each test starts with a fresh callback, since the chooser is expected to clear the
        // holder once it answers.
        ChooserCallbackHolder.callback = uris -> received[0] = uris;
    }

    /**
     * The package name set here is what the chooser checks read to tell which app an Intent is
     * pinned to.
     */
    private static ResolveInfo resolveInfo(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }

    /** Checks the chooser that the activity opened, and returns it. */
    private static Intent chooser(Activity activity) {
        // The chooser is expected to carry the camera capture as its main Intent, pinned to the
        // camera app and writing to getCameraOutputUri, with the content picker as its only
        // initial intent.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent camera = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals("com.example.camera", camera.getPackage());
        assertEquals(WellWebViewFileChooser.getCameraOutputUri(), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        Parcelable[] pickers = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, pickers.length);
        assertEquals("com.example.files", ((Intent) pickers[0]).getPackage());
        return chooser;
    }

    @Test
    public void pickedContentComesBackAsAFileProviderCopy() throws Exception {
        // With all three permissions granted the chooser opens at once, without a permission
        // request.
        shadowOf(app).grantPermissions(PERMISSIONS);
        Activity activity = Robolectric.buildActivity(WellWebViewFileChooser.class).setup().get();
        Intent chooser = chooser(activity);
        Uri camera = WellWebViewFileChooser.getCameraOutputUri();

        // Fixed-seed random bytes give a 10000-byte body whose copy can be compared byte for byte.
        byte[] bytes = new byte[10000];
        new java.util.Random(7).nextBytes(bytes);
        Uri picked = Uri.parse("content://com.example.files/document/photo.png");
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(bytes));
        // A result carrying data means content was picked rather than a photo taken.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));

        assertEquals(1, received[0].length);
        Uri uri = received[0][0];
        // The page receives a FileProvider URI for a copy, not the picked content URI itself.
        assertEquals("com.md.fashion.battle.catwalk.queen.wellwebview.FileProvider", uri.getAuthority());
        // The copy lives in temp_files under the app's external Pictures directory, named by the
        // URI's last segment and keeping the .png extension of the picked path.
        File copy = new File(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "temp_files"),
                uri.getLastPathSegment());
        assertTrue(copy.getName(), copy.getName().endsWith(".png"));
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        // The unused camera output is deleted, and it is the only deletion the content resolver
        // saw.
        assertEquals(Collections.singletonList(camera), shadowOf(app.getContentResolver()).getDeletedUris());
        assertNull(ChooserCallbackHolder.callback);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aResultWithoutDataGivesTheCameraUriAndACancelGivesNull() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        Activity activity = Robolectric.buildActivity(WellWebViewFileChooser.class).setup().get();
        Intent chooser = chooser(activity);

        // RESULT_OK without data is read as a camera capture, so the page gets the camera URI and
        // nothing is deleted.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);

        assertNotNull(WellWebViewFileChooser.getCameraOutputUri());
        assertArrayEquals(new Uri[]{WellWebViewFileChooser.getCameraOutputUri()}, received[0]);
        assertNull(ChooserCallbackHolder.callback);
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(app.getContentResolver()).getDeletedUris().isEmpty());

        // A second run with a fresh callback checks cancel: the callback receives null,
        // overwriting the earlier array, and the camera URI is deleted.
        ChooserCallbackHolder.callback = uris -> received[0] = uris;
        activity = Robolectric.buildActivity(WellWebViewFileChooser.class).setup().get();
        chooser = chooser(activity);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
        assertEquals(Collections.singletonList(WellWebViewFileChooser.getCameraOutputUri()),
                shadowOf(app.getContentResolver()).getDeletedUris());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingPermissionsAreAskedForAndADeniedCameraIsLeftOutOfTheChooser() {
        // Without granted permissions, setup asks for all three before opening any chooser.
        Activity activity = Robolectric.buildActivity(WellWebViewFileChooser.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // Robolectric records the request itself as the only activity started so far.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // No chooser opens until the permission answer arrives.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // With every permission denied the chooser still opens, offering the content picker as its
        // main Intent, no initial intents and no camera output URI.
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[]{
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("com.example.files", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getPackage());
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        assertNull(WellWebViewFileChooser.getCameraOutputUri());
    }

    @Test
    public void fileExtensionRules() {
        // A path with a dot keeps its last extension as written, case included.
        assertEquals(".JPG", WellWebViewFileChooser.getFileExtension("/sdcard/IMG_1.backup.JPG"));
        // Without a dot, a type word in the path is expected to give its lower-case extension, as
        // PNG:12 gives .png and docx_7 gives .docx; a path with no such word, like image:42, gives
        // .unknown.
        assertEquals(".png", WellWebViewFileChooser.getFileExtension("/document/PNG:12"));
        assertEquals(".jpeg", WellWebViewFileChooser.getFileExtension("/media/jpeg42"));
        assertEquals(".docx", WellWebViewFileChooser.getFileExtension("/document/docx_7"));
        assertEquals(".unknown", WellWebViewFileChooser.getFileExtension("/media/image:42"));
    }
}
