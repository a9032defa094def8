/*
 * Image view that draws its bitmap clipped to a chat-bubble shape: onDraw paints a nine-patch
 * bubble into an offscreen layer, then draws the bitmap with SRC_IN so only pixels inside the
 * bubble remain. sendOrFrom picks the bubble graphic from orientation. The two-argument
 * constructor reads orientation and type from XML attributes and sets the max widths from 134 dp
 * and 100 dp. The other constructors leave these null or 0. zoomImg is a separate static helper
 * that rescales a bitmap to a given size.
 */
package com.vellavel.ok.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.vellavel.ok.R;
import com.vellavel.ok.tool.Tool;

public class ImDialogView extends ImageView
{
	private int h_max_width = 0;
	private int v_max_width = 0;
	int screenWidth = 0;
	int screenHeight = 0;
	Bitmap original = null;

	TypedArray a;

	int maskSource = 0;
	int maskClickSource = 0;
	private boolean clickImage = false;

	int defaultImgRes = 0;
	
	public String orientation;
	
	/**
	 * Compared with "location" in onDraw.
	 */
	private Object type;
		
	public ImDialogView(Context context)
	{
		super(context);
	}

	public ImDialogView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImDialogView);
		
		orientation = a.getString(R.styleable.ImDialogView_orientation);
		type = a.getString(R.styleable.ImDialogView_type);
		a.recycle();
		
		// 气泡的宽度
		h_max_width = Tool.dip2px(context, 134);
		v_max_width = Tool.dip2px(context, 100);
	}

	public ImDialogView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Any orientation other than "left", including null, selects the dialogbox2 resources.
	 */
	public void sendOrFrom() {
		
		if("left".equals(orientation)){
			maskSource = R.drawable.dialogbox1_normall;
			maskClickSource = R.drawable.dialogbox1_press;
		}else{
			maskSource = R.drawable.dialogbox2_normal;
			maskClickSource = R.drawable.dialogbox2_press;
		}
		
	}
	
	
	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas)
	{
		// super.onDraw is never called, so a drawable that is not a BitmapDrawable leaves the view
		// blank.
		Drawable drawable = getDrawable();

		if (drawable != null && drawable instanceof BitmapDrawable)
		{
			original = ((BitmapDrawable) drawable).getBitmap();

			if (original != null)
			{
				int X = 0;
				int Y = 0;
				int width = 0;

				// width becomes nonzero only for a wide view wider than h_max_width or a tall view
				// wider than v_max_width; square views keep 0. Both branches run the same drawing
				// steps.
				if (getWidth() > getHeight() && getWidth() > h_max_width)
				{
					width = h_max_width;
				} else if (getHeight() > getWidth() && getWidth() > v_max_width)
				{
					width = v_max_width;
				}

				if (width != 0 && !"location".equals(type))
				{
					// An offscreen layer makes SRC_IN blend against the bubble alone, not against
					// what is already on the canvas; restoreToCount(sc) composites the result
					// back.
					int sc = canvas.saveLayer(X, Y, getWidth(), getHeight() + Y, null,
							Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
									| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
									| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
									| Canvas.CLIP_TO_LAYER_SAVE_FLAG);

					Rect rf = new Rect(0, 0, getWidth(), getHeight());

					sendOrFrom();
					// The cast requires the mask resource to be a nine-patch. Setting its bounds
					// to rf stretches the bubble to the full view.
					NinePatchDrawable npd = (NinePatchDrawable) getResources().getDrawable(maskSource);

					npd.setBounds(rf);
					npd.draw(canvas);

					// 再把原来的bitmap画到现在的bitmap上，只保留气泡形状内的部分
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

					// The bitmap is drawn at the origin at its own size, so pixels outside the
					// view or the bubble are cut off.
					canvas.drawBitmap(original, 0, 0, paint);
					canvas.restoreToCount(sc);
				} else
				{
					int sc = canvas.saveLayer(X, Y, getWidth(), getHeight() + Y, null,
							Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
									| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
									| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
									| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
					Rect rf = new Rect(0, 0, getWidth(), getHeight());

					sendOrFrom();
					NinePatchDrawable npd = (NinePatchDrawable) getResources().getDrawable(maskSource);

					npd.setBounds(rf);
					npd.draw(canvas);

					// 再把原来的bitmap画到现在的bitmap上，只保留气泡形状内的部分
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

					canvas.drawBitmap(original, 0, 0, paint);
					canvas.restoreToCount(sc);
				}
			}
		}

		if (a != null)
			a.recycle();

	}

	/**
	 * 缩放图片
	 * 
	 * @param bm
	 * @param newWidth
	 * @param newHeight
	 * @return
	 */
	public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight)
	{
		// 获得图片的宽高
		int width = bm.getWidth();
		// bm must be non-null with nonzero width and height, or the scale divisions fail.
		int height = bm.getHeight();
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		// Each axis is scaled independently, so aspect ratio is not kept; for example, 400x200 to
		// 100x100 uses 0.25 by 0.5.
		matrix.postScale(scaleWidth, scaleHeight);
		// 得到新的图片
		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix,
				true);
	}
	
}
