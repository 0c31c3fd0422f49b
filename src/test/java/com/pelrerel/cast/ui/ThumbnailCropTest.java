/*
 * Tests the thumbnail path. ScreenCastActivity starts a gallery pick and resolves the picked
 * content URI to a file path through the media provider. It hands that path to
 * MakePictureCropActivity in the "image-path" extra and gets the cropped file back in the same
 * extra. The generated photos are JPEGs with a red left half and a blue right half, so the colour
 * at a sampled pixel shows which part of the photo the crop kept and how it was turned. Native
 * graphics mode gives the bitmaps real pixels. Gallery.path is static: it is set before the
 * provider is registered and read at query time.
 */
package com.pelrerel.cast.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.google.stub.StubServer;
import com.pelrerel.cast.R;
import com.pelrerel.cast.SetApplication;
import com.pelrerel.cast.Touch;
import com.pelrerel.cast.YouTubeTesting;
import com.pelrerel.cast.prefs.PrefsUtil;
import com.pelrerel.cast.service.ScreenKSYRecoderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Thumbnail: pick an image, crop it square in MakePictureCropActivity, show it, upload it with the broadcast; its file is deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailCropTest {

    /** The gallery's provider: answers the DATA column with the picked file's path. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the test before the screen queries; shared by every provider instance.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static void await(BooleanSupplier done) {
        // Runs up to 1000 rounds of a main-looper idle and a 10 ms sleep, roughly 10 s, then fails
        // with "timed out".
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // BooleanSupplier callers cannot take a checked exception, so an interrupt becomes
                // a test failure.
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** A JPEG, red on its left half and blue on its right, with the EXIF orientation given. */
    static String photo(int width, int height, int orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Fills the bitmap blue, then paints red only inside the left-half clip. For a 400x300
        // photo, x 0 to 199 is red.
        bitmap.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(0, 0, width / 2, height);
        canvas.drawColor(Color.RED);
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // The orientation is written as decimal text after the JPEG is compressed; saveAttributes
        // rewrites the file with the tag.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
        exif.saveAttributes();
        return file.getAbsolutePath();
    }

    /** The colour, as far as JPEG keeps it. */
    static boolean near(int color, int pixel) {
        // Adds up the three channel differences, which must stay under 90. A JPEG pixel of (230,
        // 20, 10) against pure red gives 25 + 20 + 10 = 55, which counts as near.
        return Math.abs(Color.red(color) - Color.red(pixel)) + Math.abs(Color.green(color) - Color.green(pixel))
                + Math.abs(Color.blue(color) - Color.blue(pixel)) < 90;
    }

    static Bitmap decode(String path) throws Exception {
        try (FileInputStream in = new FileInputStream(path)) {
            // Decodes the file at full size without applying its EXIF orientation, so any turning
            // seen in a result was done by the crop screen.
            return BitmapFactory.decodeStream(in);
        }
    }

    /** Opens the crop screen on the path, touches the image as given and presses the button; returns the finished screen. */
    static MakePictureCropActivity crop(Intent intent, int button, Consumer<View> touches) {
        MakePictureCropActivity activity = Robolectric.buildActivity(MakePictureCropActivity.class, intent).setup().get();
        touches.accept(activity.findViewById(R.id.touch_image));
        activity.findViewById(button).performClick();
        // Finishing is the sign that the screen has set its result, so callers can read it
        // straight after.
        await(activity::isFinishing);
        return activity;
    }

    static Bitmap cropped(String path, Consumer<View> touches) throws Exception {
        // Runs a standard crop with btn_crop and decodes the file named in the result.
        return decode(shadowOf(crop(cropIntent(path), R.id.btn_crop, touches)).getResultIntent().getStringExtra("image-path"));
    }

    static Intent cropIntent(String path) {
        // An explicit intent carrying only the path, the form the cast screen also sends.
        return new Intent(RuntimeEnvironment.getApplication(), MakePictureCropActivity.class).putExtra("image-path", path);
    }

    /** Taps the thumbnail, picks the photo from the gallery, crops it; returns the cropped file, once shown. */
    static File pickAndCrop(ScreenCastActivity cast) throws Exception {
        // The 400x300 normal-orientation photo whose square crop is expected to be 300 px.
        Gallery.path = photo(400, 300, ExifInterface.ORIENTATION_NORMAL);
        Robolectric.setupContentProvider(Gallery.class, "media");
        ImageView thumb = cast.findViewById(R.id.iv_thumimg);
        thumb.performClick();
        Intent pick = shadowOf(cast).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        // Gallery ignores the URI, so the trailing id only has to form a valid media URI.
        Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
        shadowOf(cast).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent toCrop = shadowOf(cast).getNextStartedActivity();
        // The cast screen must have resolved the picked URI to the file path through the provider.
        assertEquals(Gallery.path, toCrop.getStringExtra("image-path"));

        MakePictureCropActivity crop = crop(toCrop, R.id.btn_crop, view -> { });
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Intent result = shadowOf(crop).getResultIntent();
        File cropped = new File(result.getStringExtra("image-path"));
        // The crop is written into the cast folder, the one that closing the screen cleans up.
        assertEquals(SetApplication.getCastDir(cast), cropped.getParentFile());
        Bitmap square = decode(cropped.getPath());
        // With no touches, the crop is the photo's short side: 300 by 300.
        assertEquals(300, square.getWidth());
        assertEquals(300, square.getHeight());

        shadowOf(cast).receiveResult(toCrop, Activity.RESULT_OK, result);
        // Returning the crop's result must put an image on the thumbnail view.
        await(() -> thumb.getDrawable() != null);
        return cropped;
    }

    @Test
    public void pickedImageIsCroppedSquareShownOnThumbnailAndDeletedWhenScreenCloses() throws Exception {
        ActivityController<ScreenCastActivity> controller = Robolectric.buildActivity(ScreenCastActivity.class).setup();
        File cropped = pickAndCrop(controller.get());
        // Destroying the cast screen deletes the cropped file.
        controller.pause().stop().destroy();
        assertFalse(cropped.exists());
    }

    @Test
    public void croppedThumbnailGoesUpWithTheBroadcastAndIsDeleted() throws Exception {
        StubServer server = YouTubeTesting.server();
        YouTubeTesting.addAccount(YouTubeTesting.OWNER);
        Application app = RuntimeEnvironment.getApplication();
        PrefsUtil.setStringPref(app, "account", YouTubeTesting.OWNER);
        // Grants the permissions and the overlay right that the broadcast start needs, so the
        // start is not diverted to a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
        ScreenKSYRecoderService service = Robolectric.buildService(ScreenKSYRecoderService.class).create().get();
        // bindService to the recorder service hands back this created instance's binder, so the
        // cast screen works with a real service object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenKSYRecoderService.class), service.onBind(null));

        ScreenCastActivity cast = Robolectric.buildActivity(ScreenCastActivity.class).setup().get();
        File cropped = pickAndCrop(cast);
        cast.findViewById(R.id.btn_go).performClick();
        // Starting the broadcast must close the screen and delete the cropped file once the upload
        // is done.
        YouTubeTesting.await(server, () -> cast.isFinishing() && !cropped.exists());
        Bitmap uploaded;
        // Fetches the uploaded thumbnail from the URL that the server records for the owner's
        // first video.
        try (InputStream in = new URL(server.videos(YouTubeTesting.OWNER).get(0).thumbnailUrl()).openStream()) {
            uploaded = BitmapFactory.decodeStream(in);
        }
        // the thumbnail box as shown: the square's red left half, its blue right half
        assertTrue(near(Color.RED, uploaded.getPixel(10, uploaded.getHeight() / 2)));
        assertTrue(near(Color.BLUE, uploaded.getPixel(uploaded.getWidth() - 10, uploaded.getHeight() / 2)));
    }

    /** Without external storage (no external files folder) the cast folder is in the app's own files. */
    @Test
    public void castFolderIsInTheAppsFilesWithoutExternalStorage() {
        Application app = RuntimeEnvironment.getApplication();
        // Returns no external files folder, so getCastDir has to fall back to a "cast" folder
        // under the app's files.
        Context noExternal = new ContextWrapper(app) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        };
        assertEquals(new File(app.getFilesDir(), "cast"), SetApplication.getCastDir(noExternal));
    }

    @Test
    public void backReturnsEmptyPathWithResultZero() throws Exception {
        MakePictureCropActivity crop = crop(cropIntent(photo(40, 30, ExifInterface.ORIENTATION_NORMAL)), R.id.btn_back, view -> { });
        // Back gives result code 0, the value of RESULT_CANCELED, and an empty path rather than a
        // missing one.
        assertEquals(0, shadowOf(crop).getResultCode());
        assertEquals("", shadowOf(crop).getResultIntent().getStringExtra("image-path"));
    }

    /** The 400x300 photo's 300 px square is shown 240 px wide: a drag moves it, a pinch zooms it (1x to 5x), the frame stays covered. */
    @Test
    public void dragAndPinchChooseTheSquare() throws Exception {
        String path = photo(400, 300, ExifInterface.ORIENTATION_NORMAL);
        // The square is shown at 240 / 300 = 0.8 scale. A 1000 px drag left is 1250 photo px, far
        // past the 100 px the square can move, so it stops at the right edge: photo x 100 to 399.
        // The red half, x 0 to 199, then fills only crop x 0 to 99.
        Bitmap dragged = cropped(path, view -> {
            Touch.send(view, Touch.DOWN, 160, 150);
            Touch.send(view, Touch.MOVE, -840, 150);
            Touch.send(view, Touch.UP, -840, 150);
        });
        assertEquals(300, dragged.getWidth()); // the photo's right 300 px: red only in the first 100
        assertTrue(near(Color.RED, dragged.getPixel(90, 150)));
        assertTrue(near(Color.BLUE, dragged.getPixel(110, 150)));
        // A spreading pinch is held at the 5x limit, so the crop is 300 / 5 = 60 px.
        assertEquals(60, cropped(path, view -> Touch.pinch(view, view.getWidth() / 2f, view.getHeight() / 2f, 50, 50, 500)).getWidth());
        // A closing pinch cannot go below 1x. The centred square covers photo x 50 to 349, so the
        // red/blue edge at photo x 200 falls at crop x 150.
        Bitmap pinchedIn = cropped(path, view -> Touch.pinch(view, view.getWidth() / 2f, view.getHeight() / 2f, 300, 300, 30));
        assertEquals(300, pinchedIn.getWidth());
        assertTrue(near(Color.RED, pinchedIn.getPixel(140, 150)));
        assertTrue(near(Color.BLUE, pinchedIn.getPixel(160, 150)));
    }

    /** Sample size: the long side is brought near 1024 px by a power of two, and the crop is the decoded image's short side. */
    @Test
    public void largeImagesAreDownSampledByPowerOfTwo() throws Exception {
        // Each row is width, height and expected square side. 1400x700 decodes whole and gives
        // 700; 1500x750 is halved to 750x375 and gives 375; 3000x1500 is quartered to 750x375 and
        // also gives 375.
        int[][] sides = {{1400, 700, 700}, {1500, 750, 375}, {3000, 1500, 375}};
        for (int[] side : sides) {
            Bitmap square = cropped(photo(side[0], side[1], ExifInterface.ORIENTATION_NORMAL), view -> { });
            assertEquals(side[0] + "x" + side[1], side[2], square.getWidth());
        }
    }

    /** EXIF degrees: the red half of the photo ends up left (normal), right (180), top (90) or bottom (270). */
    @Test
    public void imageIsTurnedByItsExifOrientation() throws Exception {
        // Each case is an orientation and a crop point that must be red. For a 200x100 photo, the
        // 100 px square is centred, so under normal orientation the red half covers crop x 0 to
        // 49.
        int[][] cases = {{ExifInterface.ORIENTATION_NORMAL, 5, 50}, {ExifInterface.ORIENTATION_ROTATE_180, 95, 50},
                {ExifInterface.ORIENTATION_ROTATE_90, 50, 5}, {ExifInterface.ORIENTATION_ROTATE_270, 50, 95}};
        for (int[] c : cases) {
            Bitmap square = cropped(photo(200, 100, c[0]), view -> { });
            // Turning 90 or 270 degrees makes the photo 100x200, so the square side stays 100.
            assertEquals(100, square.getWidth());
            assertTrue("orientation " + c[0], near(Color.RED, square.getPixel(c[1], c[2])));
        }
    }
}
