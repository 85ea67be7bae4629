/*
 * onCreate decodes the picture once into mBitmap, which the inner CropView then reads for its
 * size, its drawing and its clamping. Either the whole picture goes straight to save(), or the
 * view is shown and the save button passes CropView's mFrame. That frame is kept in picture
 * pixels, not screen pixels, so save() can cut it directly. CropView must be built after mBitmap
 * is set, because its frame's initializer reads the picture's size.
 */
package com.zenderel.android.screenshotit.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.zenderel.android.screenshotitfree.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows the picture in the "image_path" extra with a frame that the user drags to choose the part
 * to keep, and saves that part into the save folder in the chosen format. With preview off the
 * whole picture is saved at once. An "image_error" or an unreadable picture is reported and the
 * activity closes.
 */
public class Crop extends Activity
{
    private SharedPreferences mPreferences;
    private Bitmap mBitmap;
    private CropView mCropView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mPreferences = getSharedPreferences(ScreenShotIt.PREFERENCES_NAME, Context.MODE_PRIVATE);

        // With image_error set, mBitmap stays null and the error branch below runs.
        if (!getIntent().getBooleanExtra("image_error", false))
        {
            // decodeFile yields null for a missing or undecodable file, which also ends in
            // crop_error.
            mBitmap = BitmapFactory.decodeFile(getIntent().getStringExtra(ScreenShotIt.KEY_IMAGE_PATH));
        }

        if (mBitmap == null)
        {
            Toast.makeText(this, R.string.crop_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Preview defaults to on; with it off, the full picture is saved and the activity closes
        // without showing anything.
        if (!mPreferences.getBoolean(ScreenShotIt.KEY_PREVIEW, true))
        {
            save(new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()));
            finish();
            return;
        }

        setContentView(R.layout.crop);
        mCropView = new CropView(this);
        ((FrameLayout)findViewById(R.id.crop_frame)).addView(mCropView);

        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // If the user never dragged, mFrame still spans the whole picture.
                save(mCropView.mFrame);
                finish();
            }
        });

        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    /**
     * Writes the part as a new file under external storage + save_directory_path, then hands it to
     * an editor when edit_after_save is on.
     */
    private void save(Rect part)
    {
        // Only the exact text jpg picks JPEG; any other value compresses as PNG but still becomes
        // the file extension.
        String format = mPreferences.getString(ScreenShotIt.KEY_IMAGE_FORMAT, "png");
        // The setting is joined to the storage root as text, so "/mine/" gives <storage>/mine/.
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
            mPreferences.getString(ScreenShotIt.KEY_SAVE_DIRECTORY_PATH,
                "/data/com.zenderel.android.screenshotitfree/screenshots/"));
        File file = new File(dir, "screenshot_" +
            new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()) + "." + format);
        // If the folder cannot be made, opening the stream throws and the save_error toast shows
        // instead.
        dir.mkdirs();

        try
        {
            FileOutputStream out = new FileOutputStream(file);
            Bitmap.createBitmap(mBitmap, part.left, part.top, part.width(), part.height()).compress(
                format.equals("jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
        catch (IOException e)
        {
            Toast.makeText(this, R.string.save_error, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.saved) + " " + file.getPath(), Toast.LENGTH_LONG).show();

        if (mPreferences.getBoolean(ScreenShotIt.KEY_EDIT_AFTER_SAVE, false))
        {
            try
            {
                // With no editor installed, the exception is ignored and the saved file stays.
                startActivity(new Intent(Intent.ACTION_EDIT).setDataAndType(Uri.fromFile(file), "image/*"));
            }
            catch (ActivityNotFoundException e)
            {
            }
        }
    }

    /**
     * The picture, fitted to the view, under the frame. A drag spans the frame from where the
     * finger went down to where it is.
     */
    private class CropView extends View
    {
        final Rect mFrame = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        private final Paint mPaint = new Paint();
        private int mDownX;
        private int mDownY;

        CropView(Context context)
        {
            super(context);
            mPaint.setColor(Color.RED);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(3);
        }

        /**
         * The smaller ratio fits the whole picture: a 40x30 picture in a 400x600 view gives
         * min(10, 20) = 10.
         */
        private float scale()
        {
            return Math.min((float)getWidth() / mBitmap.getWidth(), (float)getHeight() / mBitmap.getHeight());
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            float scale = scale();
            // Scaling the canvas lets the picture and the frame be drawn in picture pixels; the
            // 3-pixel stroke scales with them.
            canvas.scale(scale, scale);
            canvas.drawBitmap(mBitmap, 0, 0, null);
            canvas.drawRect(mFrame, mPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            float scale = scale();
            // Touch points are divided back into picture pixels and clamped to 0..width, so with
            // scale 10 a touch at x 305 lands on 30, and one past the edge lands on the border.
            int x = Math.max(0, Math.min(mBitmap.getWidth(), (int)(event.getX() / scale)));
            int y = Math.max(0, Math.min(mBitmap.getHeight(), (int)(event.getY() / scale)));

            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                mDownX = x;
                mDownY = y;
            }
            else if (x != mDownX && y != mDownY)
            {
                // Moves where either coordinate equals the anchor are skipped, so the frame never
                // gets zero width or height. Min and max order the corners so any drag direction
                // works: down at (30,25) and a move to (10,5) give 10,5,30,25, a 20x20 part.
                mFrame.set(Math.min(mDownX, x), Math.min(mDownY, y), Math.max(mDownX, x), Math.max(mDownY, y));
                invalidate();
            }
            // Returning true claims the gesture, so the move and up events that follow reach this
            // view.
            return true;
        }
    }
}
