/*
 * Stand-in for ParaCamera (com.mindorks:paracamera), which no registry serves. It holds the members
 * the app calls: takePicture asks the camera app (ACTION_IMAGE_CAPTURE) to write its picture to a
 * file named from the builder's directory, name and format, with request code REQUEST_TAKE_PHOTO;
 * getCameraBitmapPath and getCameraBitmap give that file and its picture, null while there is none.
 * The picture is kept as the camera app wrote it.
 */
package com.mindorks.paracamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

public class Camera {
    /** The request code of takePicture, set by the builder. */
    public static int REQUEST_TAKE_PHOTO = 1234;

    private final Activity activity;
    private final String directory;
    private final String name;
    private final String imageFormat;
    private String cameraBitmapPath;

    private Camera(Builder builder, Activity activity) {
        this.activity = activity;
        this.directory = builder.directory;
        this.name = builder.name;
        this.imageFormat = builder.imageFormat;
    }

    public void takePicture() {
        File dir = activity.getExternalFilesDir(directory);
        dir.mkdirs();
        File file = new File(dir, name + "." + imageFormat);
        cameraBitmapPath = file.getAbsolutePath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName() + ".paracamera", file));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    public String getCameraBitmapPath() {
        return cameraBitmapPath;
    }

    public Bitmap getCameraBitmap() {
        if (cameraBitmapPath == null || new File(cameraBitmapPath).length() == 0) {
            return null;
        }
        return BitmapFactory.decodeFile(cameraBitmapPath);
    }

    public static class Builder {
        private String directory = "pics";
        private String name = "photo";
        private String imageFormat = "jpg";

        public Builder resetToCorrectOrientation(boolean reset) {
            return this;
        }

        public Builder setTakePhotoRequestCode(int requestCode) {
            REQUEST_TAKE_PHOTO = requestCode;
            return this;
        }

        public Builder setDirectory(String directory) {
            this.directory = directory;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setImageFormat(String imageFormat) {
            this.imageFormat = imageFormat;
            return this;
        }

        public Builder setCompression(int compression) {
            return this;
        }

        public Builder setImageHeight(int height) {
            return this;
        }

        public Camera build(Activity activity) {
            return new Camera(this, activity);
        }
    }
}
