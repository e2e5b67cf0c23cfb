/*
 * Draws its image as a circle whose diameter is the view's shorter side. The image is scaled to
 * cover the circle and centred on it. onDraw replaces the ImageView drawing without calling super:
 * toBitmap turns the drawable into a bitmap, and a BitmapShader carrying shaderMatrix paints that
 * bitmap through a circle. The paint and matrix are reused on every draw; only the shader is new
 * each time.
 */
package cn.teldanor.socialsec.client.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that shows its picture cropped to a circle, used for the person's photo.
 */
public class MLRoundedImageView extends ImageView {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Matrix shaderMatrix = new Matrix();

	public MLRoundedImageView(Context context) {
		super(context);
	}

	public MLRoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MLRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int width = getWidth();
		int height = getHeight();
		// Nothing is drawn before layout gives the view a size, or when no image is set.
		if (drawable == null || width == 0 || height == 0) {
			return;
		}
		Bitmap bitmap = toBitmap(drawable, width, height);
		if (bitmap == null) {
			return;
		}

		// The picture is scaled to cover the circle and centred on it; the rest is cut off.
		float diameter = Math.min(width, height);
		// For a 200x100 view and a 400x300 bitmap, the diameter is 100 and scale = max(0.25,
		// 0.333) = 0.333. The image becomes about 133x100, shifted 33 px right, which centres it
		// on the circle at (100, 50) with radius 50.
		float scale = Math.max(diameter / bitmap.getWidth(), diameter / bitmap.getHeight());
		shaderMatrix.setScale(scale, scale);
		shaderMatrix.postTranslate((width - bitmap.getWidth() * scale) / 2f,
				(height - bitmap.getHeight() * scale) / 2f);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP);
		shader.setLocalMatrix(shaderMatrix);
		paint.setShader(shader);
		canvas.drawCircle(width / 2f, height / 2f, diameter / 2f, paint);
	}

	/**
	 * The drawable's bitmap, or the drawable drawn into a new bitmap (its own size, else the
	 * view's).
	 */
	private Bitmap toBitmap(Drawable drawable, int width, int height) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// getIntrinsicWidth is -1 for drawables without a natural size, such as color drawables,
		// and then the view's size is used.
		int bitmapWidth = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
		int bitmapHeight = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
		Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
		Canvas bitmapCanvas = new Canvas(bitmap);
		Rect oldBounds = drawable.copyBounds();
		drawable.setBounds(0, 0, bitmapWidth, bitmapHeight);
		drawable.draw(bitmapCanvas);
		// The old bounds are restored because the same drawable may also be drawn elsewhere with
		// its own bounds.
		drawable.setBounds(oldBounds);
		return bitmap;
	}
}
