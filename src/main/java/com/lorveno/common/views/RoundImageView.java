package com.lorveno.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView for user avatars: a bitmap is drawn as a circle fitted to the smaller side of the view.
 * Any other drawable, or none, is drawn as a plain ImageView would.
 */
public class RoundImageView extends ImageView {

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Matrix mMatrix = new Matrix();

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		Bitmap bmp = (drawable instanceof BitmapDrawable) ? ((BitmapDrawable)drawable).getBitmap() : null;
		int size = Math.min(getWidth(), getHeight());
		// Falls back to ImageView drawing when the drawable is not a bitmap or the view has no
		// size yet.
		if (bmp == null || size <= 0) {
			super.onDraw(canvas);
			return;
		}

		// Scales the bitmap to a size x size square centred in the view, then paints it through
		// a circle.
		float left = (getWidth() - size) / 2f;
		float top = (getHeight() - size) / 2f;
		// Each axis is scaled on its own, so a non-square bitmap is stretched. A 200x100 bitmap in
		// a 50 px circle is scaled by 0.25 and 0.5.
		mMatrix.setScale((float)size / bmp.getWidth(), (float)size / bmp.getHeight());
		mMatrix.postTranslate(left, top);
		// A new shader on every draw picks up a changed bitmap or view size.
		BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(mMatrix);
		mPaint.setShader(shader);
		// For a 100x60 view: size is 60, left is 20, top is 0, the centre is (50, 30) and the
		// radius is 30.
		canvas.drawCircle(left + size / 2f, top + size / 2f, size / 2f, mPaint);
	}
}
