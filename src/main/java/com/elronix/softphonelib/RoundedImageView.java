package com.elronix.softphonelib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

/**
 * An ImageView that holds a round (oval) or rounded, bordered copy of its image. getDrawable()
 * returns that copy, so it can be handed to plain ImageViews. The setters re-apply to the copy
 * already held, so they may be called before or after the image is set.
 */
public class RoundedImageView extends ImageView {
	private float cornerRadius = 0f;
	private float borderWidth = 0f;
	private int borderColor = Color.BLACK;
	private boolean isOval = false;
	private boolean mutateBackground = false;
	private ScaleType scaleType = ScaleType.FIT_CENTER;

	public RoundedImageView(Context context) {
		super(context);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(RoundedDrawable.fromDrawable(drawable));
		updateDrawableAttrs();
	}

	/**
	 * ImageView loads the URI without going through setImageDrawable, so the loaded image is
	 * wrapped here.
	 */
	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		setImageDrawable(super.getDrawable());
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		super.setScaleType(scaleType);
		this.scaleType = scaleType;
		updateDrawableAttrs();
	}

	public void setCornerRadius(float radius) {
		cornerRadius = radius;
		updateDrawableAttrs();
	}

	public void setBorderWidth(float width) {
		borderWidth = width;
		updateDrawableAttrs();
	}

	public void setBorderColor(int color) {
		borderColor = color;
		updateDrawableAttrs();
	}

	public void setOval(boolean oval) {
		isOval = oval;
		updateDrawableAttrs();
	}

	/**
	 * When set, the background is rounded the same way as the image.
	 */
	public void mutateBackground(boolean mutate) {
		mutateBackground = mutate;
		if (mutate && getBackground() != null)
			super.setBackground(RoundedDrawable.fromDrawable(getBackground()));
		updateDrawableAttrs();
	}

	private void updateDrawableAttrs() {
		apply(super.getDrawable());
		if (mutateBackground)
			apply(getBackground());
		invalidate();
	}

	private void apply(Drawable drawable) {
		// scaleType is still null while the ImageView constructor runs.
		if (drawable instanceof RoundedDrawable && scaleType != null)
			((RoundedDrawable) drawable).set(scaleType, cornerRadius, borderWidth, borderColor, isOval);
	}

	/**
	 * Draws a bitmap through a shader, clipped to an oval or rounded rectangle, with an optional
	 * border inside that shape.
	 */
	static class RoundedDrawable extends Drawable {
		private final Bitmap bitmap;
		private final Paint bitmapPaint;
		private final Paint borderPaint;
		private final BitmapShader shader;
		private final RectF drawRect = new RectF();
		private final RectF borderRect = new RectF();
		private final Matrix shaderMatrix = new Matrix();
		private ScaleType scaleType = ScaleType.FIT_CENTER;
		private float cornerRadius = 0f;
		private float borderWidth = 0f;
		private boolean oval = false;

		RoundedDrawable(Bitmap bitmap) {
			this.bitmap = bitmap;
			shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			bitmapPaint.setShader(shader);
			borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			borderPaint.setStyle(Paint.Style.STROKE);
		}

		/**
		 * null stays null and a drawable already rounded is kept; any other drawable is drawn
		 * into a bitmap of its own size first.
		 */
		static Drawable fromDrawable(Drawable drawable) {
			if (drawable == null || drawable instanceof RoundedDrawable)
				return drawable;
			if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
				return new RoundedDrawable(((BitmapDrawable) drawable).getBitmap());
			int width = Math.max(drawable.getIntrinsicWidth(), 2);
			int height = Math.max(drawable.getIntrinsicHeight(), 2);
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
			return new RoundedDrawable(bitmap);
		}

		void set(ScaleType scaleType, float cornerRadius, float borderWidth, int borderColor, boolean oval) {
			this.scaleType = scaleType;
			this.cornerRadius = cornerRadius;
			this.borderWidth = borderWidth;
			this.oval = oval;
			borderPaint.setColor(borderColor);
			borderPaint.setStrokeWidth(borderWidth);
			updateShaderMatrix();
			invalidateSelf();
		}

		@Override
		protected void onBoundsChange(Rect bounds) {
			super.onBoundsChange(bounds);
			updateShaderMatrix();
		}

		/**
		 * CENTER_CROP fills the bounds and cuts off the overflow; any other scale type fits the
		 * whole bitmap, centred.
		 */
		private void updateShaderMatrix() {
			Rect bounds = getBounds();
			float bw = bitmap.getWidth();
			float bh = bitmap.getHeight();
			if (bounds.isEmpty()) {
				drawRect.set(0, 0, bw, bh);
			} else {
				float scale;
				if (scaleType == ScaleType.CENTER_CROP)
					scale = Math.max(bounds.width() / bw, bounds.height() / bh);
				else
					scale = Math.min(bounds.width() / bw, bounds.height() / bh);
				float w = Math.min(bw * scale, bounds.width());
				float h = Math.min(bh * scale, bounds.height());
				drawRect.set(bounds.centerX() - w / 2f, bounds.centerY() - h / 2f,
						bounds.centerX() + w / 2f, bounds.centerY() + h / 2f);
			}
			float scale = (scaleType == ScaleType.CENTER_CROP)
					? Math.max(drawRect.width() / bw, drawRect.height() / bh)
					: Math.min(drawRect.width() / bw, drawRect.height() / bh);
			shaderMatrix.setScale(scale, scale);
			shaderMatrix.postTranslate(drawRect.centerX() - bw * scale / 2f,
					drawRect.centerY() - bh * scale / 2f);
			shader.setLocalMatrix(shaderMatrix);
			borderRect.set(drawRect);
			borderRect.inset(borderWidth / 2f, borderWidth / 2f);
		}

		@Override
		public void draw(Canvas canvas) {
			if (oval) {
				canvas.drawOval(drawRect, bitmapPaint);
				if (borderWidth > 0)
					canvas.drawOval(borderRect, borderPaint);
			} else {
				canvas.drawRoundRect(drawRect, cornerRadius, cornerRadius, bitmapPaint);
				if (borderWidth > 0)
					canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint);
			}
		}

		@Override
		public int getIntrinsicWidth() {
			return bitmap.getWidth();
		}

		@Override
		public int getIntrinsicHeight() {
			return bitmap.getHeight();
		}

		@Override
		public void setAlpha(int alpha) {
			bitmapPaint.setAlpha(alpha);
			invalidateSelf();
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
			bitmapPaint.setColorFilter(colorFilter);
			invalidateSelf();
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
