/*
 * Draws a compass as layered bitmaps: an optional background at the top-left, then a dial face and
 * a needle centred in the view. The needle is rotated against the latest heading. The activity
 * calls setValue with each sensor reading, swaps bitmaps through the set…Drawable methods, and
 * asks getDirection for a label that names the heading.
 */
package com.zaldato.ALICECompass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SensorCompassView extends View {
	private Paint mPaint;
	/**
	 * Starts as a zero array, so before any sensor event the needle is drawn unrotated through the
	 * rotate branch of drawPictures.
	 */
	float mValues[] = new float[3];
	private Context mContext;
	// 指南针表面和表针图片
	Bitmap surfaceBitmap, pointerBitamp, bgBitamp;
	
	private int compassSufaceDrawableId;
	private int compassPointDrawableId;
	private int backgroundDrawableId;
	
	/**
	 * Each entry is an inclusive degree range whose index selects the same index in
	 * directionLabels. The ranges are scanned in order, and the first match wins.
	 */
	public final static int directionRanges[][] = new int[][]{
		new int[]{-22, 22}, new int[]{23, 67}, new int[]{68, 112}, new int[]{113, 157},
		new int[]{-67, -23}, new int[]{-112, -68}, new int[]{-157, -113}, new int[]{-157, 157}	
	};
	
	private String directionLabels[]; 
	private float realDirection;
	
	public SensorCompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		init();
	}

	public SensorCompassView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		
		init();
	}

	public SensorCompassView(Context context) {
		super(context);
		mContext = context;
		
		init();
	}
	
	public String getDirection(float[] mValues) {
		int direction = (int)mValues[0];
		// A heading that matches no range, 158 to 202 degrees, is south: the last label.
		String text = directionLabels[directionLabels.length - 1];
		// Folds headings into -180..179 so ranges west of north can be negative. For example, 270
		// becomes -90, which matches index 5 (-112..-68), and 30 matches index 1.
		if(direction >= 180)
			direction = direction - 360; 
		for(int i = 0; i < directionRanges.length; ++i) {
			if(direction >= directionRanges[i][0] && direction <= directionRanges[i][1]) {
				text = directionLabels[i];
				break;
			}
		}
		
		return text;
	}

	protected void init() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		directionLabels = mContext.getResources().getStringArray(R.array.directionLabels);
	}
	
	void setValue(float[] values) {
		// Keeps the caller's array itself, not a copy, so later writes to that array show up in
		// the next draw.
		mValues = values;
	}
	
	void setBackgroundDrawable(int bgResId) {
		backgroundDrawableId = bgResId;
		bgBitamp = BitmapFactory.decodeResource(mContext.getResources(), bgResId);
	}
	
	// 表面
	void setSurfaceDrawable(int surfaceResId) {
		compassSufaceDrawableId = surfaceResId;
		// Passing 0 clears the face: the old bitmap is recycled and nulled, and drawPictures then
		// skips it.
		if(surfaceResId != 0) 
			surfaceBitmap = BitmapFactory.decodeResource(mContext.getResources(), surfaceResId);
		else {
			if(surfaceBitmap != null)
				surfaceBitmap.recycle();
			surfaceBitmap = null;
		}
	}
	
	// 表针
	void setPointerDrawable(int pointerResId) {
		compassPointDrawableId = pointerResId;
		if(pointerResId != 0)
			pointerBitamp = BitmapFactory.decodeResource(mContext.getResources(), pointerResId);
		else {
			if(pointerBitamp != null)
				pointerBitamp.recycle();
			pointerBitamp = null;
		}
	}
	
	protected void drawBackground(Canvas canvas) {
		if(bgBitamp != null) {
			int baseX = 0;
			int baseY = 0; 
			// Drawn at the canvas origin, which is the view's top-left, because onDraw calls this
			// before translating to the centre.
			canvas.drawBitmap(bgBitamp, baseX, baseY, mPaint);
		}
	}
	
	protected void drawPictures(Canvas canvas) {
		if(mValues != null) {
			if(surfaceBitmap != null)
				canvas.drawBitmap(surfaceBitmap, -surfaceBitmap.getWidth() / 2, -surfaceBitmap.getHeight() / 2, null);
			// The face is drawn before the rotation, so only the needle turns. A heading of 90
			// rotates the canvas by -90 degrees (counter-clockwise).
			canvas.rotate(-mValues[0]);
			if(pointerBitamp != null)
				canvas.drawBitmap(pointerBitamp, -pointerBitamp.getWidth() / 2, -pointerBitamp.getHeight() / 2, null);
		}
		else {
			if(surfaceBitmap != null)
				canvas.drawBitmap(surfaceBitmap, -surfaceBitmap.getWidth() / 2, -surfaceBitmap.getHeight() / 2, null);
			if(pointerBitamp != null)
				canvas.drawBitmap(pointerBitamp, -pointerBitamp.getWidth() / 2, -pointerBitamp.getHeight() / 2, null);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		int cx = w / 2;
		int cy = h / 2;

		drawBackground(canvas);
		// Moves the origin to the centre so that the negative half-size offsets in drawPictures
		// centre each bitmap. For example, a 480×800 canvas gets its origin at (240, 400), and a
		// 300 px wide face then starts at x = -150.
		canvas.translate(cx, cy);
		
		drawPictures(canvas);
	}
}
