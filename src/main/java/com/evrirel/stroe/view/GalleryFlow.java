/*
 * Shows a Gallery as a cover flow: a Camera turns each child about its vertical axis and pushes it
 * along z, depending on how far its centre is from the gallery's centre. The constructor enables
 * static transformations, so Gallery asks getChildStaticTransformation for each child's matrix. It
 * also enables custom drawing order, so the selected child is painted over its neighbours.
 */
package com.evrirel.stroe.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * 图库图片翻页动画
 * 
 */
public class GalleryFlow extends Gallery {
	private Camera camera = new Camera();
	private int maxRotationAngle = 1;
	private int maxZoom = -100;
	private int centerOfCoverflow = 0;

	public GalleryFlow(Context context) {
		this(context, null);
	}

	public GalleryFlow(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GalleryFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setStaticTransformationsEnabled(true);
		this.setChildrenDrawingOrderEnabled(true);
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// Maps position i in drawing order to a child index. Children left of the selected one
		// keep their order and the rest are reversed: with 5 children and selected index 2, i =
		// 0..4 gives 0, 1, 4, 3, 2, so the selected child is drawn last.
		int selectedIndex = getSelectedItemPosition() - getFirstVisiblePosition();

		if (selectedIndex < 0) {
			return i;
		}

		if (i < selectedIndex) {
			return i; // [0 to selectedIndex-1]
		} else if (i >= selectedIndex) {
			return childCount - 1 - i + selectedIndex;
		}

		return i;
	}

	private int getCenterOfCoverflow() {
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2
				+ getPaddingLeft();
	}

	@Override
	protected boolean getChildStaticTransformation(View child,
			Transformation t) {
		super.getChildStaticTransformation(child, t);

		final int childCenter = getViewCenter(child);
		final int childWidth = child.getWidth();
		int rotationAngle = 0;
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);

		if (childCenter == centerOfCoverflow) {
			rotationAngle = 0;
		} else {
			// The offset in child widths, times maxRotationAngle, truncated and then clamped. With
			// the default of 1, a 100 px wide child 150 px left of centre gives 1.5, which becomes
			// 1.
			rotationAngle = (int) (((float) (centerOfCoverflow - childCenter) / childWidth) * maxRotationAngle);
			if (Math.abs(rotationAngle) > maxRotationAngle) {
				rotationAngle = (rotationAngle < 0) ? -maxRotationAngle
						: maxRotationAngle;
			}
		}
		applyTransformation(child, t, rotationAngle);
		return true;
	}

	public int getMaxRotationAngle() {
		return maxRotationAngle;
	}

	public int getMaxZoom() {
		return maxZoom;
	}

	private int getViewCenter(View view) {
		return view.getLeft() + view.getWidth() / 2;
	}

	@Override
	protected void onFocusChanged(boolean hasFocus, int direction,
			Rect previouslyFocusedRect) {
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Cached before super so that transformations computed during layout use the new centre.
		centerOfCoverflow = getCenterOfCoverflow();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	private void applyTransformation(View child, Transformation t,
			int rotationAngle) {
		// save and restore leave the shared Camera unchanged from one child to the next.
		camera.save();
		final Matrix matrix = t.getMatrix();
		final int imageHeight = child.getHeight();
		final int imageWidth = child.getWidth();
		final int rotation = Math.abs(rotationAngle);

		camera.translate(0.0f, 0.0f, maxZoom);
		// Below the maximum angle the child is pushed a second time, by maxZoom + 1.5 * rotation;
		// with the defaults an unrotated child ends at z -200 and one at full angle at -100.
		if (rotation < maxRotationAngle) {
			float zoomAmount = maxZoom + rotation * 1.5f;
			camera.translate(0.0f, 0.0f, zoomAmount);
		}
		camera.rotateY(rotationAngle);
		camera.getMatrix(matrix);
		// The pre and post translations move the pivot from the child's top-left to its centre.
		matrix.postTranslate(imageWidth / 2, imageHeight / 2);
		matrix.preTranslate(-(imageWidth / 2), -(imageHeight / 2));
		camera.restore();
	}

	public void setMaxRotationAngle(int maxRotationAngle) {
		this.maxRotationAngle = maxRotationAngle;
	}

	public void setMaxZoom(int maxZoom) {
		this.maxZoom = maxZoom;
	}

}
