/*
 * Shows an action sheet that offers a camera shot or a library pick, and turns either one into a
 * JPEG in the app's internal files directory whose absolute path is returned as the activity
 * result. A button click asks for storage permissions, plus camera permission for a shot.
 * onRequestPermissionsResult then starts the camera intent with request code 1 or the picker with
 * request code 2, and onActivityResult copies the outcome inward. photoExternalPath carries the
 * data along that path: it names the camera target file or the picked file, and it is saved across
 * recreation. Both copy routes end by setting the result and dismissing the action sheet.
 */
package com.pelvizo.companion.components;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;
import com.pelvizo.companion.base.ActionSheetDialogActivity;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.DeviceFeatureUtil;
import com.pelvizo.companion.util.PermissionsManager;
import com.pelvizo.companion.views.CallToActionButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class ActionSheetAddPhotoActivity extends ActionSheetDialogActivity
{
    private static final String TAG = ActionSheetAddPhotoActivity.class.getCanonicalName();

    CallToActionButton cameraButton;
    CallToActionButton libraryButton;
    /**
     * Absolute path of the source image: either the temporary file the camera writes into or the
     * file path looked up for a library pick. It is read again in onActivityResult, after the
     * other app has run.
     */
    String photoExternalPath;
    String photoInternalPath;
    /**
     * JPEG compression quality passed to Bitmap.compress for every saved copy; onCreate keeps it
     * within 0 to 100.
     */
    int jpegQuality;

    @Override public int getContentLayout()
    {
        return R.layout.action_sheet_add_photo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle extras = intent != null ? intent.getExtras() : null;
        // The quality extra is optional; without it the default of 40 applies.
        if (extras != null && extras.containsKey("actionsheetaddphotoactivity_arg_jpeg_quality"))
        {
            jpegQuality = intent.getIntExtra("actionsheetaddphotoactivity_arg_jpeg_quality", 40);
        }
        else
        {
            jpegQuality = 40;
        }

        // Clamps the value to the range Bitmap.compress accepts: -5 becomes 1 and 150 becomes 100,
        // while 0 is left as 0.
        if (jpegQuality < 0)
        {
            jpegQuality = 1;
        }
        else if (jpegQuality > 100)
        {
            jpegQuality = 100;
        }

        // Restores the source path so that a result arriving after the activity was recreated, for
        // example while the camera app was in front, still finds the file the camera wrote.
        if (savedInstanceState != null && savedInstanceState.containsKey("key_external_photo_path"))
        {
            photoExternalPath = savedInstanceState.getString("key_external_photo_path");
        }
        if (savedInstanceState != null && savedInstanceState.containsKey("key_internal_photo_path"))
        {
            photoInternalPath = savedInstanceState.getString("key_internal_photo_path");
        }

        cameraButton = findViewById(R.id.cameraButton);
        cameraButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                // Two checks come first: without camera hardware, or without something able to
                // capture, an error dialog is shown instead of asking for permissions.
                if (DeviceFeatureUtil.hasCamera(ActionSheetAddPhotoActivity.this))
                {
                    if (DeviceFeatureUtil.hasCaptureCapacity(ActionSheetAddPhotoActivity.this))
                    {
                        // Storage permissions are requested along with the camera because the
                        // photo is first written under the public Pictures directory; the outcome
                        // comes back through onRequestPermissionsResult with code 3.
                        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA};
                        // request code 3: camera access
                        PermissionsManager.getPermission(
                                ActionSheetAddPhotoActivity.this,
                                3,
                                R.string.snackbar_rationale_camera,
                                R.string.snackbar_rationale_camera_disk,
                                permissions);
                    }
                    else
                    {
                        AlertDialogUtil.showDefaultDialog(
                                ActionSheetAddPhotoActivity.this,
                                R.string.title_error,
                                R.string.no_camera_access,
                                R.string.ok,
                                0,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i)
                                    {
                                        dialogInterface.dismiss();
                                    }
                                },
                                null);
                    }
                }
                else
                {
                    AlertDialogUtil.showDefaultDialog(
                            ActionSheetAddPhotoActivity.this,
                            R.string.title_error,
                            R.string.no_camera_hardware,
                            R.string.ok,
                            0,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    dialogInterface.dismiss();
                                }
                            },
                            null);
                }
            }
        });

        libraryButton = findViewById(R.id.libraryButton);
        libraryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                // A library pick needs only the storage permissions, and the answer comes back
                // with code 5.
                if (DeviceFeatureUtil.hasAccessToImagePicker(ActionSheetAddPhotoActivity.this))
                {
                    // request code 5: select from gallery
                    PermissionsManager.getPermission(
                            ActionSheetAddPhotoActivity.this,
                            5,
                            R.string.snackbar_rationale_gallery,
                            R.string.snackbar_rationale_internal_disk,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}
                    );
                }
                else
                {
                    onPhotoAccessError();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Results that arrive while the activity is closing are ignored, so no intent is started
        // from a finishing screen.
        if (isFinishing())
        { return; }

        // Any denied permission, in any position, ends the camera flow by dismissing the sheet. If
        // grantResults is empty, as with a cancelled request, the loop does nothing and the check
        // below also fails, so the sheet is dismissed as well.
        if (requestCode == 3)
        {
            for (int i = 0; i < grantResults.length; i++)
            {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                {
                    //Permission denied by user, dismiss action sheet
                    getActionSheet().dismiss();
                    return;
                }
            }

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                File file;
                try
                {
                    // The camera needs an existing target file before it starts; the path is kept
                    // in the field so onActivityResult can read it back.
                    file = createImageFile();
                    photoExternalPath = file.getAbsolutePath();
                }
                catch (IOException e)
                {
                    stacktrace(e);
                    photoExternalPath = null;
                    onPhotoAccessError();
                    return;
                }

                if (TextUtils.isEmpty(photoExternalPath))
                {
                    photoAccessError("Error setting up external photo file for taking a photo.");
                    return;
                }

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                //fix for uri format file://~ used by photo processing functions. Now must be used content://~
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.pelvizo.companion.fileprovider", file));
                // Request code 1 marks a camera capture in onActivityResult.
                startActivityForResult(takePictureIntent, 1);
            }
            else
            {
                getActionSheet().dismiss();
            }
        }
        else if (requestCode == 5)
        {
            // In the library flow a denial also shows the error dialog, while an empty result
            // array passes through both checks and leaves the sheet open.
            for (int i = 0; i < grantResults.length; i++)
            {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                {
                    getActionSheet().dismiss();
                    onPhotoAccessError();
                    return;
                }
            }

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                Intent pickPhoto = new Intent(Intent.ACTION_PICK);
                pickPhoto.setType("image/*");
                // Request code 2 marks a library pick in onActivityResult.
                startActivityForResult(pickPhoto, 2);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (isFinishing())
        { return; }

        // Cancelled or failed results are dropped without a dialog or a result.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                // captured image
                case 1:
                {
                    // A RESULT_OK from the camera does not guarantee the file was written, so
                    // nothing is copied unless it has content.
                    File f = new File(photoExternalPath);
                    if (f.length() > 0)
                    {
                        // The shot is announced to the media scanner before it is copied inward,
                        // so it also appears in the public gallery.
                        galleryAddPic();
                        savePhotoToInternal();
                    }
                    break;
                }
                // selected image
                case 2:
                {
                    Uri uri = data.getData();
                    if (uri == null)
                    {
                        onPhotoAccessError();
                        break;
                    }
                    // The picked URI is resolved to a file path through the MediaStore DATA
                    // column, so it can be read like the camera file, including its EXIF rotation.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                    if (cursor != null)
                    {
                        cursor.moveToFirst();
                        int imageIndex = cursor.getColumnIndex(filePathColumn[0]);
                        // getColumnIndex returns -1 when the provider lacks the DATA column, and
                        // that case is reported as an error.
                        if (imageIndex < 0)
                        {
                            cursor.close();
                            photoAccessError("Error accessing the library photo");
                            break;
                        }
                        photoExternalPath = cursor.getString(imageIndex);
                        cursor.close();
                        // When the column exists but holds no path, the image is decoded straight
                        // from the URI instead.
                        if (!TextUtils.isEmpty(photoExternalPath))
                        {
                            savePhotoToInternal();
                        }
                        else
                        {
                            savePhotoToInternalFromBitmap(uri);
                        }
                    }
                    else
                    {
                        photoAccessError("Error accessing the library photo");
                    }
                    break;
                }
            }
        }
    }

    /**
     * Logs the detail message, then shows the same generic error dialog as onPhotoAccessError.
     */
    private void photoAccessError(String message)
    {
        log(message);
        onPhotoAccessError();
    }

    /**
     * This adds the external photo to public gallery
     */
    private void galleryAddPic()
    {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(photoExternalPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

    /**
     * Save photo from Uri to internal
     *
     * @param uri selected image uri
     */
    private void savePhotoToInternalFromBitmap(Uri uri)
    {
        // A random UUID name keeps each saved copy distinct, so a repeated pick never overwrites
        // an earlier file.
        String fileName = UUID.randomUUID().toString() + ".jpg";
        if (uri.getAuthority() != null)
        {
            final File internalFile = new File(PelvizoApp.getInstance().getFilesDir(), fileName);
            Glide.with(this)
                    .asBitmap()
                    .load(uri)
                    .fitCenter()
                    .into(new CustomTarget<Bitmap>(1200, 1200)
                    {
                        // Glide calls this on the main thread once the bitmap is ready. The
                        // finally block recycles the bitmap whether or not the write succeeded.
                        @Override public void onResourceReady(@NonNull Bitmap bmp, @Nullable Transition<? super Bitmap> transition)
                        {
                            OutputStream out = null;
                            try
                            {
                                out = new FileOutputStream(internalFile);
                                bmp.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);
                            }
                            catch (FileNotFoundException e)
                            {
                                stacktrace(e);
                            }
                            finally
                            {
                                try
                                {
                                    if (out != null)
                                    {
                                        out.flush();
                                        out.close();
                                    }
                                }
                                catch (IOException e)
                                {
                                    stacktrace(e);
                                }
                                bmp.recycle();
                            }

                            // Success is judged by the file existing; the result is set before the
                            // sheet is dismissed.
                            if (internalFile.exists())
                            {
                                finishingTasks(internalFile);
                            } else
                            {
                                photoAccessError("Error saving photo");
                            }

                            //dismiss the underlying ActionSheetDialog
                            getActionSheet().dismiss();
                        }

                        @Override public void onLoadCleared(@Nullable Drawable placeholder)
                        {}
                    });
        }
        else
        {
            photoAccessError("Incorrect photo URI format");
            getActionSheet().dismiss();
        }
    }

    /**
     * This will handle copying the external photo into PelvizoApp local storage
     */
    private void savePhotoToInternal()
    {
        // Unlike the Glide route, this decodes the source at full size and applies its EXIF
        // rotation before compressing.
        String fileName = UUID.randomUUID().toString() + ".jpg";
        File internalFile = new File(PelvizoApp.getInstance().getFilesDir(), fileName);
        File externalFile = new File(photoExternalPath);

        InputStream streamIn = null;
        OutputStream streamOut = null;

        try
        {
            streamIn = new FileInputStream(externalFile);
            Bitmap bmp = BitmapFactory.decodeStream(streamIn);
            // The orientation is read from the source file's EXIF data because the decoded bitmap
            // carries none. The rotated bitmap replaces the original, which rotateImage recycles.
            bmp = ActionSheetAddPhotoActivity.rotateImageIfRequired(bmp, Uri.fromFile(externalFile));
            streamOut = new FileOutputStream(internalFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, jpegQuality, streamOut);

            streamIn.close();
            streamOut.flush();
            streamOut.close();
        }
        catch (FileNotFoundException e)
        {
            stacktrace(e);
        }
        catch (Exception e)
        {
            stacktrace(e);
        }
        finally
        {
            // The streams are closed again here so they are also released on the failure paths;
            // closing a file stream that is already closed has no effect.
            try
            {
                if (streamIn != null)
                {
                    streamIn.close();
                }
            }
            catch (IOException e)
            {
                stacktrace(e);
            }
            try
            {
                if (streamOut != null)
                {
                    streamOut.close();
                }
            }
            catch (IOException e)
            {
                stacktrace(e);
            }
        }

        // A file at the target path counts as success and its path becomes the result; otherwise
        // the error dialog appears. Either way the sheet is dismissed afterwards.
        if (internalFile.exists())
        {
            finishingTasks(internalFile);
        }
        else
        {
            photoAccessError("Error saving photo");
        }

        //dismiss the underlying ActionSheetDialog
        getActionSheet().dismiss();
    }

    /**
     * Returns the internal copy to the caller under key_internal_photo_path with RESULT_OK. It
     * only sets the result; each caller dismisses the sheet right after.
     */
    private void finishingTasks(File internalFile)
    {
        Intent intent = new Intent();
        intent.putExtra("key_internal_photo_path", internalFile.getAbsolutePath());
        setResult(RESULT_OK, intent);
    }

    /**
     * Shows a one-button error dialog whose button only closes the dialog, so the sheet stays up
     * unless the caller dismisses it.
     */
    private void onPhotoAccessError()
    {
        AlertDialogUtil.showDefaultDialog(
                ActionSheetAddPhotoActivity.this,
                R.string.title_error,
                R.string.photo_gallery_repair,
                R.string.ok,
                0,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.dismiss();
                    }
                },
                null);
    }

    /**
     * Only non-empty paths are saved, so a missing key on restore leaves the field null.
     */
    @Override protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (!TextUtils.isEmpty(photoExternalPath))
        {
            outState.putString("key_external_photo_path", photoExternalPath);
        }
        if (!TextUtils.isEmpty(photoInternalPath))
        {
            outState.putString("key_internal_photo_path", photoInternalPath);
        }
    }

    //region image file/dir setup
    @SuppressLint("SimpleDateFormat")
    private File createImageFile() throws IOException
    {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // The prefix is IMG_ plus the local time as yyyyMMdd_HHmmss plus an underscore.
        // createTempFile then appends a unique run of digits and .jpg, so two shots in the same
        // second still get separate files.
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = getAlbumDir();
        // If getAlbumDir returned null, createTempFile falls back to the system temporary
        // directory.
        return File.createTempFile(
                imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir  /* directory */
        );
    }

    /**
     * Returns a folder named after the app package inside the public Pictures directory, creating
     * it when external storage is mounted.
     */
    private File getAlbumDir()
    {
        @SuppressLint("InlinedApi")
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "com.pelvizo.companion");
        String state = Environment.getExternalStorageState();
        boolean mkDirResult;
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            mkDirResult = dir.mkdirs();
            // mkdirs returns false both on failure and when the folder already exists, so exists()
            // tells the two apart; only a real failure yields null.
            if (!mkDirResult && !dir.exists())
            {
                log("failed to create directory");
                return null;
            }
        }
        else
        {
            // When storage is not mounted the folder is still returned without being created, and
            // createTempFile then reports the problem as an IOException.
            log("External storage is not mounted READ/WRITE.");
        }
        return dir;
    }
    //endregion


    /**
     * Rotate an image if required.
     *
     * @param img       input image bitmap
     * @param imageUri  file uri of the input image
     * @return          the imge bitmap after rotation
     * @throws IOException
     */
    private static Bitmap rotateImageIfRequired(Bitmap img, Uri imageUri) throws IOException
    {
        ExifInterface ei = new ExifInterface(imageUri.getPath());
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        Bitmap rotatedImg;
        // Only the three plain rotations are applied; mirrored orientations and unknown values
        // fall to the default and leave the bitmap as decoded.
        switch (orientation)
        {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotatedImg = rotateImage(img, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotatedImg = rotateImage(img, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotatedImg = rotateImage(img, 270);
                break;
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                rotatedImg = img;
        }
        return rotatedImg;
    }

    /**
     * Rotate an image by the degree.
     *
     * @param img       input bitmap
     * @param degree    degree to rotate
     * @return          image bitmap after rotated
     */
    private static Bitmap rotateImage(Bitmap img, int degree)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // For 90 and 270 degrees the rotation matrix swaps the sides, so a 4000 by 3000 bitmap
        // becomes 3000 by 4000. The filter flag smooths the resampled pixels.
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        // The source bitmap is recycled here, so callers must use only the returned bitmap.
        img.recycle();
        return rotatedImg;
    }
}
