/*
 * Lets the user crop an image file to a square and returns the cropped copy to the caller.
 * onCreate reads the "image-path" extra, decodes a down-sampled, EXIF-rotated bitmap into the crop
 * view, and wires the crop and back buttons. Cropping runs off the main thread: the crop is
 * written as a timestamped PNG in the cast directory, and its path goes into the result under the
 * same "image-path" key. The progress dialog is then dismissed and the activity finished through a
 * post on the handler, and the exit paths go through closeActivity so the decoded bitmap is
 * recycled.
 */
package com.pelrerel.cast.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.pelrerel.cast.R;
import com.pelrerel.cast.SetApplication;
import com.pelrerel.cast.paging.BitmapScaler;
import com.pelrerel.cast.custom.MTouchImageCropView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;

public class MakePictureCropActivity extends BaseActivity {
	private MTouchImageCropView cropView;
	private Bitmap bitmap;
	/**
	 * Created while the activity is constructed on the main thread, so posts from the background
	 * crop run on the UI thread.
	 */
	private Handler handler = new Handler();
	private ProgressDialog progressDialog;
	/**
	 * Stays empty unless the intent carries a non-blank path; an empty value makes onCreate cancel
	 * at once.
	 */
	private String imagePath = "";

	/**
	 * Decodes the image file, down-sampled by a power of two to about the display size,
	 * and rotates it according to its EXIF orientation.
	 */
	private Bitmap decodeSampledBitmap(Context context, String filePath) {
		File f = new File(filePath);

		Bitmap decodeBitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		try {
			FileInputStream fis = new FileInputStream(f);
			// Bounds-only pass: with inJustDecodeBounds set, no pixels are allocated and only
			// outWidth and outHeight are filled in.
			BitmapFactory.decodeStream(fis, null, options);
			fis.close();

			int baseSize = BitmapScaler.getScreenSize(context);
			int overSize = 1024;

			// The target edge becomes the larger of the screen size and 1024.
			if(overSize >= baseSize) {
				baseSize = overSize;
			}

			int sampleSize = 1;
			// The exponent is log2(longest edge / baseSize) rounded to the nearest integer. For a
			// 4000x3000 image and baseSize 1024: 1024/4000 = 0.256, log(0.256)/log(0.5) ≈ 1.97,
			// rounded to 2, so sampleSize is 4 and the bitmap is 1000x750. Rounding can land below
			// baseSize: a 1500px edge gives sampleSize 2 and 750px.
			if ((options.outHeight > baseSize) || (options.outWidth > baseSize)) {
				sampleSize = (int) Math.pow(2d, (int) Math.round(Math.log((double) baseSize / (double) Math.max(options.outHeight, options.outWidth))
						/ Math.log(0.5d)));
			}

			// Fresh options so inJustDecodeBounds is off and the second pass decodes pixels.
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;

			fis = new FileInputStream(f);
			decodeBitmap = BitmapFactory.decodeStream(fis, null, options);
			fis.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		// A failed EXIF read leaves the bitmap unrotated; a failed decode leaves null, which
		// rotateBitmap passes straight through.
		try {
			ExifInterface exif = new ExifInterface(filePath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			int rotate = exifToDegrees(orientation);
			decodeBitmap = rotateBitmap(decodeBitmap, rotate);
		} catch (Exception e) {
		}

		return decodeBitmap;
	}

	/**
	 * Synchronized and null-guarded, so the calls from closeActivity and then onDestroy recycle
	 * only once.
	 */
	private synchronized void recycleBitmap() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	private void closeActivity() {
		recycleBitmap();
		finish();
	}

	/**
	 * Only the three pure rotation tags map to angles; flipped, transposed and unknown
	 * orientations give 0.
	 */
	public int exifToDegrees(int exifOrientation) {
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		}
		return 0;
	}

	/**
	 * Rotates about the centre; createBitmap sizes the output to the rotated bounds, so 90 and 270
	 * swap width and height. When a new bitmap comes back the input is recycled, so callers must
	 * use only the returned one. On OutOfMemoryError the input is returned unrotated.
	 */
	public Bitmap rotateBitmap(Bitmap bitmap, int rotationAngleDegree) {
		if ((rotationAngleDegree == 0) || (bitmap == null)) {
			return bitmap;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int newW = w, newH = h;
		Matrix mtx = new Matrix();
		mtx.setRotate(rotationAngleDegree, newW / 2.0f, newH / 2.0f);
		try {
			Bitmap rotatedBmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
			if (bitmap != rotatedBmp) {
				bitmap.recycle();
				bitmap = rotatedBmp;
			}
		} catch (OutOfMemoryError err) {
		}
		return bitmap;
	}

	public void cropAndReturn() {
		if (progressDialog != null) {
			progressDialog.show();
		}
		SetApplication.runInBackground(new Runnable() {
			@Override
			public void run() {
				Intent intent;
				Bitmap cropBitmap = cropView != null ? cropView.getCroppedImage() : null;
				if (cropBitmap != null) {
					int quality;
					// Quality steps by the larger edge: a side over 300 gives 70, over 200 gives
					// 80, over 100 gives 90, otherwise 100; a 250x150 crop gets 80.
					if (cropBitmap.getWidth() > 300 || cropBitmap.getHeight() > 300) {
						quality = 70;
					} else if (cropBitmap.getWidth() > 200 || cropBitmap.getHeight() > 200) {
						quality = 80;
					} else if (cropBitmap.getWidth() > 100 || cropBitmap.getHeight() > 100) {
						quality = 90;
					} else {
						quality = 100;
					}
					// The file name is the current time in milliseconds, so each crop writes a new
					// file.
					String outPath = SetApplication.getCastDir(MakePictureCropActivity.this).getAbsolutePath() + "/" + Calendar.getInstance().getTimeInMillis() + ".png";
					File dstFile = new File(outPath);
					boolean written = false;
					try (FileOutputStream out = new FileOutputStream(dstFile)) {
						written = cropBitmap.compress(Bitmap.CompressFormat.PNG, quality, out);
						cropBitmap.recycle();
					} catch (Throwable e) {
						e.printStackTrace();
						written = false;
					}
					intent = new Intent();
					intent.putExtra("image-path", dstFile.getAbsolutePath());
					// A failed write returns no result, as a failed crop does.
					setResult(written ? RESULT_OK : RESULT_CANCELED, intent);
				} else {
					intent = new Intent();
					intent.putExtra("image-path", "");
					setResult(RESULT_CANCELED, intent);
				}
				// setResult has already run on the background thread, so the result is in place
				// before closeActivity finishes on the UI thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						closeActivity();
					}
				});
			}
		});
	}

	@Override
	public void onBackPressed() {
		// The result is not set here, so the caller gets RESULT_CANCELED; closeActivity still runs
		// to recycle the bitmap.
		super.onBackPressed();
		closeActivity();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_crop_freesize);

		Intent intent = getIntent();

		progressDialog = new ProgressDialog(this);

		cropView = findViewById(R.id.touch_image);
		// The crop frame is fixed to a 1:1 square.
		cropView.setCropMode(MTouchImageCropView.CropMode.SQUARE_1_1);

		if (intent != null) {
			String path = intent.getStringExtra("image-path");
			if (path != null) {
				if (!"".equals(path.trim())) {
					imagePath = path;
				}
			}
		}

		// Blank or missing path: return a cancelled result with an empty path and stop before any
		// decode or button setup.
		if ("".equals(imagePath.trim())) {
			Intent result = new Intent();
			result.putExtra("image-path", "");
			setResult(RESULT_CANCELED, result);
			closeActivity();
			return;
		}

		// bitmap is null if the file could not be decoded; it is still handed to the view.
		bitmap = decodeSampledBitmap(this, imagePath);
		cropView.setImageBitmap(bitmap);

		findViewById(R.id.btn_crop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cropAndReturn();
			}
		});

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("image-path", "");
				setResult(RESULT_CANCELED, intent);
				closeActivity();
			}
		});
	}

	@Override
	protected void onDestroy() {
		recycleBitmap();
		super.onDestroy();
	}
}
