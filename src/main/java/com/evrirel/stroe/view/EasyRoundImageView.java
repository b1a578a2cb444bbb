/*
 * Draws an ImageView's picture with chosen corners rounded, by filling a rounded-rectangle path
 * with a BitmapShader instead of drawing the drawable. Each setImage call turns the image into
 * sourceBitmap, and updateShader rebuilds the shader and paint from it; onSizeChanged does the
 * same rebuild for the new size. The shader's matrix scales the bitmap to cover the view and
 * centres it. The radius and corner flags come from XML attributes, and onDraw rebuilds the path
 * from them on every draw.
 */
package com.evrirel.stroe.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.asappstore.noauth2.store.R;

/**
 * 部分 圆角 imageview
 * 
 */
public class EasyRoundImageView extends ImageView {
	/**
	 * Null until updateShader has run with a non-null bitmap; onDraw checks it to choose plain
	 * drawing.
	 */
	private Paint paint;
	private Bitmap sourceBitmap;
	private BitmapShader bitmapShader;
	private Matrix shaderMatrix;
	private Rect bounds;

	/**
	 * Pixels from the radius attribute; addRoundRectPath may lower it, and the lowered value stays
	 * for later draws.
	 */
	private float cornerRadius;
	/**
	 * Copied from the bitmap in updateShader before updateMatrix divides by them.
	 */
	private int bitmapHeight;
	private int bitmapWidth;
	private boolean roundTopLeft;
	private boolean roundTopRight;
	private boolean roundBottomLeft;
	private boolean roundBottomRight;

	public EasyRoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public EasyRoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	public EasyRoundImageView(Context context) {
		super(context);
	}

	/**
	 * Returns null for a null drawable or on OutOfMemoryError; updateShader then keeps the
	 * previous shader. A ColorDrawable, or a drawable with no intrinsic size such as a shape,
	 * becomes a 1x1 bitmap that the CLAMP shader stretches over the whole view.
	 */
	private Bitmap toBitmap(Drawable drawable) {
		if (drawable == null)
			return null;
		if (drawable instanceof BitmapDrawable)
			return ((BitmapDrawable) drawable).getBitmap();
		try {
			Bitmap bitmap;
			if (drawable instanceof ColorDrawable || drawable.getIntrinsicWidth() <= 0
					|| drawable.getIntrinsicHeight() <= 0)
				bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			else
				bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
			return bitmap;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * Traces the outline clockwise from the top edge. Each side is a straight line that stops
	 * cornerRadius short of the corner, followed by either a quarter arc in a 2r by 2r box or a
	 * line to the square corner. The radius is first clamped to half the shorter side, so opposite
	 * arcs never overlap; a 100 by 40 rect with radius 30 gets 20.
	 */
	public void addRoundRectPath(RectF rect, Path p) {
		float w = rect.right - rect.left;
		float h = rect.bottom - rect.top;
		if (cornerRadius > (w / 2) || cornerRadius > (h / 2))
			cornerRadius = Math.min(w, h) / 2;
		p.moveTo(rect.left + cornerRadius, rect.top);
		p.lineTo(rect.right - cornerRadius, rect.top);
		// Arc start angles go 270, 0, 90 and 180 degrees, each sweeping 90, which follows the
		// clockwise direction of the path.
		if (roundTopRight)
			p.arcTo(new RectF(rect.right - cornerRadius * 2, rect.top, rect.right,
					rect.top + (cornerRadius * 2)), 270f, 90f);
		else
			p.lineTo(rect.right, rect.top);
		p.lineTo(rect.right, rect.bottom - cornerRadius);
		if (roundBottomRight)
			p.arcTo(new RectF(rect.right - cornerRadius * 2, rect.bottom
					- (cornerRadius * 2), rect.right, rect.bottom), 0f, 90f);
		else
			p.lineTo(rect.right, rect.bottom);
		p.lineTo(rect.left + cornerRadius, rect.bottom);
		if (roundBottomLeft)
			p.arcTo(new RectF(rect.left, rect.bottom - (cornerRadius * 2),
					rect.left + (cornerRadius * 2), rect.bottom), 90f, 90f);
		else
			p.lineTo(rect.left, rect.bottom);
		p.lineTo(rect.left, rect.top + cornerRadius);
		if (roundTopLeft)
			p.arcTo(new RectF(rect.left, rect.top, rect.left
					+ (cornerRadius * 2), rect.top + (cornerRadius * 2)),
					180f, 90f);
		else
			p.lineTo(rect.left, rect.top);
		p.close();
	}

	/**
	 * A zero radius, or no shader paint yet (the image could not be converted), means plain
	 * ImageView drawing. Otherwise the whole image comes from the shader paint clipped to the
	 * rounded path.
	 */
	protected void onDraw(Canvas canvas) {
		if (cornerRadius == 0.0f || paint == null) {
			super.onDraw(canvas);
			return;
		}
		if (getDrawable() == null)
			return;
		// Padding is cut off, so the rounded shape sits inside the content area while the shader
		// still maps over the full view.
		RectF rect = new RectF(getPaddingLeft(), getPaddingTop(),
				(getRight() - getLeft()) - getPaddingRight(), (getBottom() - getTop())
						- getPaddingBottom());
		Path path = new Path();
		addRoundRectPath(rect, path);
		canvas.drawPath(path, paint);
	}

	/**
	 * If no corner flag is set, all four corners are rounded. The one-argument constructor skips this,
	 * so its radius stays 0.
	 */
	private void readAttributes(Context context, AttributeSet attributeSet) {
		TypedArray typedArray = context.obtainStyledAttributes(attributeSet,
				R.styleable.EasyRoundImageView);
		roundTopLeft = typedArray.getBoolean(R.styleable.EasyRoundImageView_round_top_left, false);
		roundTopRight = typedArray.getBoolean(R.styleable.EasyRoundImageView_round_top_right, false);
		roundBottomLeft = typedArray.getBoolean(R.styleable.EasyRoundImageView_round_bottom_left, false);
		roundBottomRight = typedArray.getBoolean(R.styleable.EasyRoundImageView_round_bottom_right, false);
		cornerRadius = typedArray.getDimension(R.styleable.EasyRoundImageView_radius, 0.0f);
		typedArray.recycle();
		if (roundTopLeft || roundBottomLeft || roundBottomRight
				|| roundTopRight)
			return;
		roundTopLeft = true;
		roundTopRight = true;
		roundBottomLeft = true;
		roundBottomRight = true;
	}

	protected void onSizeChanged(int width, int height, int oldWidth,
			int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		// A new size changes the cover scale, so the shader matrix has to be rebuilt.
		updateShader();
	}

	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		sourceBitmap = bm;
		updateShader();
	}

	public void setImageDrawable(Drawable drawable) {
		// super runs first so the ImageView state is set; the drawable is then flattened to a
		// bitmap for the shader.
		super.setImageDrawable(drawable);
		sourceBitmap = toBitmap(drawable);
		updateShader();
	}

	public void setImageResource(int resId) {
		super.setImageResource(resId);
		// Read back through getDrawable because the resource is only resolved inside the
		// superclass call.
		sourceBitmap = toBitmap(getDrawable());
		updateShader();
	}

	/**
	 * Builds a centre-crop matrix: the axis where the bitmap is relatively shorter is scaled to
	 * fill the view, and the other overflows evenly on both sides. For a 200x100 bitmap in a
	 * 100x100 view, 200*100 > 100*100, so scale = 100/100 = 1 and dx = (100 - 200) / 2 = -50,
	 * cropping 50 px from each side.
	 */
	private void updateMatrix() {
		shaderMatrix = new Matrix();
		shaderMatrix.set(null);
		// Uses the current layout size, which is 0 by 0 before the first layout and gives scale 0
		// until onSizeChanged comes back here.
		bounds = new Rect(0, 0, getRight() - getLeft(), getBottom() - getTop());
		float scale, dx = 0.0f, dy = 0.0f;
		if (bitmapWidth * bounds.height() > (bounds.width() * bitmapHeight)) {
			scale = (float) bounds.height() / bitmapHeight;
			dx = (bounds.width() - (bitmapWidth * scale)) * 0.5f;
		} else {
			scale = (float) bounds.width() / bitmapWidth;
			dy = (bounds.height() - (bitmapHeight * scale)) * 0.5f;
		}
		shaderMatrix.setScale(scale, scale);
		shaderMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
		bitmapShader.setLocalMatrix(shaderMatrix);
	}

	private void updateShader() {
		// A null bitmap leaves the previous shader and paint in place.
		if (sourceBitmap == null)
			return;
		// CLAMP repeats the edge pixels outside the bitmap, which lets a 1x1 bitmap fill the whole
		// shape.
		bitmapShader = new BitmapShader(sourceBitmap, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(bitmapShader);
		bitmapHeight = sourceBitmap.getHeight();
		bitmapWidth = sourceBitmap.getWidth();
		updateMatrix();
		invalidate();
	}

}
