/*
 * Starts a camera capture, a photo-library pick or a generic document pick, and hands the chosen
 * Uris back through a Handler.Callback. One shared instance stores the calling activity, the
 * callback and the list of results between the startActivityForResult call and the moment the
 * result comes back. The imagePickerController... methods then add the returned Uris and call
 * doCompletion, which passes a copy of the list once and drops the callback. Camera requests
 * create an empty file in the app's external cache folder and pass it to the camera through a
 * FileProvider Uri. Those files are remembered so that cleanup can delete them.
 */
package com.bridabex.goservice.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;

import com.bridabex.goservice.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImagePicker {

    /**
     * When true, the photo-library and document pickers request multiple selection.
     */
    public boolean allowMultiple;

    private enum UISourceType {
        UISourceTypeCamera,
        UISourceTypePhotoLibrary,
        UISourceDocument
    }

    /**
     * Request codes passed to startActivityForResult. The document picker reuses SELECT_PHOTO.
     */
    public final static int SELECT_PHOTO = 1000;
    public final static int TAKE_PHOTO = 1001;

    private Handler.Callback completion;
    private Activity activity;
    private File appDir;
    /**
     * Paths of the camera output files created so far; cleanup deletes them and empties the list.
     */
    private List<String> removableFiles = new ArrayList<>();
    private Uri lastPhotoTaken;
    private List<Uri> capturedImages = new ArrayList<>();

    private static ImagePicker instance;
    /**
     * The first call creates the instance with that context; later calls return the same object
     * and ignore the context passed in.
     */
    public static ImagePicker getInstance(Context context) {
        if (instance == null) {
            instance = new ImagePicker(context);
        }
        return instance;
    }

    private ImagePicker(Context context) {
        // The folder is "<external cache dir>/<app name>/", created at once so camera files can be
        // made inside it.
        String appDirPath =
                context.getExternalCacheDir() +
                String.format("/%s/", context.getString(R.string.app_name));

        appDir = new File(appDirPath);
        appDir.mkdirs();
    }

    /**
     * Records the activity and callback and starts a new result list. An action tag other than
     * OPEN_CAMERA or OPEN_GALLERY launches nothing.
     */
    public void takeOrSelectImageWithViewController(Activity activity, View sender, int uiActionSheetTag, Handler.Callback completion) {
        this.activity = activity;
        this.completion = completion;
        this.capturedImages = new ArrayList<>();

        switch (uiActionSheetTag) {
            case ConstantsKt.OPEN_CAMERA:
                showImagePickerForCamera();
                break;
            case ConstantsKt.OPEN_GALLERY:
                showImagePickerForPhotoPicker();
                break;
        }
    }

    /**
     * The callback gets a copy of the results in Message.obj, and only if at least one Uri was
     * collected. It is cleared in every case, so one request triggers it at most once.
     */
    private void doCompletion() {
        if(completion != null && (capturedImages.size() > 0) ) {
            Message message = new Message();
            message.obj = new ArrayList<>(capturedImages);
            completion.handleMessage(message);
        }
        completion = null;
    }

    public void showImagePickerForCamera() {
        showImagePickerForSourceType(UISourceType.UISourceTypeCamera);
    }

    private void showImagePickerForPhotoPicker() {
        showImagePickerForSourceType(UISourceType.UISourceTypePhotoLibrary);
    }

    public void showDocumentPicker(Activity activity, View sender, Handler.Callback completion) {
        this.activity = activity;
        this.completion = completion;
        this.capturedImages = new ArrayList<>();
        showImagePickerForSourceType(UISourceType.UISourceDocument);
    }

    private void showImagePickerForSourceType(UISourceType sourceType) {
        capturedImages.clear();
        // Cleared so that lastPhotoTaken only returns a Uri from a camera request started here.
        lastPhotoTaken = null;
        if (sourceType == UISourceType.UISourceTypePhotoLibrary) {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            if(allowMultiple && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            activity.startActivityForResult(photoPickerIntent, SELECT_PHOTO);
        } else if(sourceType == UISourceType.UISourceTypeCamera) {
            String imageFilePath = String.format("%s/%s%s.jpg",
                    appDir, activity.getString(R.string.app_name), Utilities.getUtilities().generateUniqueIdString());
            File imageFile = new File(imageFilePath);
            // Creates the empty file the camera will write into and records it for cleanup.
            try { imageFile.createNewFile(); removableFiles.add(imageFilePath); } catch(IOException ex){}
            Uri outputFileUri = FileProvider.getUriForFile(
                    activity, activity.getApplicationContext().getPackageName() + ".provider", imageFile);
            lastPhotoTaken = outputFileUri;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

            List<ResolveInfo> resInfoList =
                    activity.getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);

            // The camera runs in another app, so each activity that can handle the capture intent
            // gets read and write access to the output Uri.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                activity.grantUriPermission(packageName, outputFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            activity.startActivityForResult(takePictureIntent, TAKE_PHOTO);
        }
        else if(sourceType == UISourceType.UISourceDocument) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            if(allowMultiple && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            activity.startActivityForResult(intent, SELECT_PHOTO);
        }
    }

    /**
     * With a nonzero orientation, the image is rotated and written back over the same Uri before
     * it is added. A null Uri adds nothing, but still ends the request and drops the callback.
     */
    public void imagePickerControllerDidFinishPickingMediaWithInfo(Context context, Uri data, int orientation) {
        if(data != null) {
            if(orientation != 0) {
                rotateImageWithAngle(context, data, orientation); // this will cause to have a corrected image.
            }
            capturedImages.add(data);
        }
        doCompletion();
    }

    public void imagePickerControllerDidFinishPickingMediaWithInfo(List<Uri> images) {
        if(images != null) {
            capturedImages.addAll(images);
        }
        doCompletion();
    }

    /**
     * Emptying the list first means doCompletion drops the callback without calling it.
     */
    public void imagePickerControllerDidCancel() {
        capturedImages.clear();
        doCompletion();
    }

    /**
     * The camera writes into the Uri passed as EXTRA_OUTPUT, so this is where a finished camera
     * capture can be found.
     */
    public Uri lastPhotoTaken() {
        return lastPhotoTaken;
    }

    /**
     * Copies the recorded paths into an array for Utilities.removeFiles, then forgets them.
     */
    public void cleanup() {
        if(removableFiles != null && removableFiles.size() > 0) {
            String[] list = new String[removableFiles.size()];
            for(int i=0; i <removableFiles.size(); i++) {
                list[i] = removableFiles.get(i);
            }
            Utilities.getUtilities().removeFiles(list);
            removableFiles.clear();
        }
    }

    /**
     * The bounds pass gives the dimensions used as the rotation pivot. The rotated image is saved
     * over the original.
     */
    private void rotateImageWithAngle(
            Context context, Uri imageUri, int angle) {

        /* Read the image bounds */
        BitmapFactory.Options options = new BitmapFactory.Options();
        InputStream imageStream = Utilities.getUtilities().openInputStreamFromUri(context, imageUri);
        if(imageStream != null) {
            // Decodes only the dimensions, without loading the pixels, to get the pivot point.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(imageStream, null, options);
            try{ imageStream.close();} catch(IOException ex) {Log.e("LOG", "Unable to close stream");}
        }

        try {
            /* Open the stream */
            InputStream imageInputStream = context.getContentResolver().openInputStream(imageUri);
            Bitmap selectedImage = BitmapFactory.decodeStream(imageInputStream);
            imageInputStream.close();

            /* DO the rotation */
            Matrix m = new Matrix();
            m.setRotate(angle, options.outWidth / 2, options.outHeight / 2);
            // createBitmap with the matrix sizes the output to the rotated bounds, so a 90-degree
            // turn of a 4000x3000 image gives a 3000-wide, 4000-high bitmap. Passing true applies
            // filtering while transforming.
            selectedImage = Bitmap.createBitmap(selectedImage, 0, 0, selectedImage.getWidth(),
                    selectedImage.getHeight(), m, true);

            saveBitmap(context, imageUri, selectedImage);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes through the content resolver, so a content Uri works too. PNG is lossless, so the
     * quality value 100 is ignored.
     */
    private File saveBitmap(Context context, Uri imageUri, Bitmap bitmapImage){
        // The File is built from the Uri's path text alone; the write below goes through the
        // content resolver.
        String path = imageUri.getPath();
        File imageFile = new File(path);
        OutputStream fout = null;
        try {
            fout = context.getContentResolver().openOutputStream(imageUri);
            try {
                bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fout);
                fout.flush();
            } finally {
                fout.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imageFile;
    }

}
