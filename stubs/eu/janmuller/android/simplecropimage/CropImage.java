/*
 * Stand-in for eu.janmuller.android.simplecropimage.CropImage (the simple-crop-image library's
 * crop screen), written from the app's caller. It shows no crop frame: it cuts the largest centred
 * part of the image at "image-path" with the "aspectX":"aspectY" shape, writes it back to the same
 * path as JPEG and returns RESULT_OK, or RESULT_CANCELED when the image can't be read or written.
 * "scale" is sent too, but with no output size given there is nothing to scale to.
 */
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String path = getIntent().getStringExtra("image-path");
        int aspectX = getIntent().getIntExtra("aspectX", 1);
        int aspectY = getIntent().getIntExtra("aspectY", 1);

        Bitmap bmp = path != null ? BitmapFactory.decodeFile(path) : null;
        int result = RESULT_CANCELED;
        if (bmp != null) {
            int width = bmp.getWidth();
            int height = bmp.getHeight();
            if ((long) width * aspectY > (long) height * aspectX)
                width = height * aspectX / aspectY;
            else
                height = width * aspectY / aspectX;
            Bitmap cropped = Bitmap.createBitmap(bmp, (bmp.getWidth() - width) / 2,
                    (bmp.getHeight() - height) / 2, width, height);

            try {
                FileOutputStream out = new FileOutputStream(path);
                try {
                    cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } finally {
                    out.close();
                }
                result = RESULT_OK;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setResult(result);
        finish();
    }
}
