package cn.telvebex.animation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class Graphics {

	/**
	 * 文本锚定点的基线水平
	 */
	public static final int BASELINE = 1;
	/**
	 * 文本锚定点的下部
	 */
	public static final int BOTTOM = 2;
	/**
	 * 文本锚定点的左侧
	 */
	public static final int LEFT = 4;
	/**
	 * 文本锚定点的右侧
	 */
	public static final int RIGHT = 8;
	/**
	 * 文本锚定点的顶部
	 */
	public static final int TOP = 16;
	/**
	 * 文本锚定点的垂直心
	 */
	public static final int VCENTER = 32;
	/**
	 * 文本锚定点的水平心
	 */
	public static final int HCENTER = 64;

	/**
	 * 线为点线
	 */
	public static final int DOTTED = 1;
	/**
	 * 线为实线
	 */
	public static final int SOLID = 2;

	private Canvas canvas;

	private Bitmap bitmap;

	private Paint paint;

	Paint outlinePaint;

	/**
	 * 根据Bitmap构建图形上下文
	 * 
	 * @param bitmap
	 */
	public Graphics(Bitmap bitmap) {
		this(new Canvas(bitmap), bitmap);
	}

	/**
	 * 根据一个canvas构建图形上下文
	 * 
	 * @param canvas
	 * @param bitmap
	 */
	public Graphics(Canvas canvas, Bitmap bitmap) {
		// The paint must exist before outlinePaint copies it below, so setFont runs first.
		setFont();
		this.canvas = canvas;
		this.bitmap = bitmap;
		// Saves the canvas state once at construction, before any clipping or drawing.
		canvas.save();
		outlinePaint = new Paint(paint);
		outlinePaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * 获取当前画布对应的Bitmap对象
	 * 
	 * @return
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * 设置随后的绘制操作默认颜色，此颜色将用于后续所有的绘制操作，参数为RGB颜色
	 * 
	 * @param RGB
	 */
	public void setColor(int RGB) {
		// The top byte is forced to 0xFF so callers pass plain RGB and always draw fully opaque;
		// any alpha bits in RGB are overwritten, e.g. 0x80123456 becomes 0xFF123456.
		paint.setColor(0xFF000000 | RGB);
	}

	/**
	 * 绘制矩形填充区域。由当前颜色填充，作用同 Canvas 中的 drawRect
	 * 
	 * @param x
	 *            要填充的矩形区域的左上角X坐标
	 * @param y
	 *            要填充的矩形区域的左上角Y坐标
	 * @param width
	 *            矩形的宽度
	 * @param height
	 *            矩形的高度
	 */
	public void fillRect(int x, int y, int width, int height) {
		// Width and height are converted to right/bottom edges; zero or negative sizes give an
		// empty rectangle and draw nothing.
		canvas.drawRect(x, y, x + width, y + height, paint);
	}

	/**
	 * 重置图形上下文绘图所使用的画笔
	 */
	public void setFont() {
		// Replaces the paint with a new default one, dropping the colour, text size and alignment
		// set earlier; outlinePaint is not affected.
		paint = new Paint();
	}

	/**
	 * 设置图形上下文的剪贴区域
	 * 
	 * @param x
	 *            剪贴区域的左上点X坐标
	 * @param y
	 *            剪贴区域的左上点Y坐标
	 * @param w
	 *            剪贴区域的宽度
	 * @param h
	 *            剪贴区域的高度
	 */
	public void setClip(int x, int y, int w, int h) {
		// Going back to the state saved at construction discards any earlier clip, so the given
		// rectangle becomes the whole drawable area; Region.Op.REPLACE would throw for games that
		// target Android 9 or later.
		canvas.restore();
		canvas.save();
		canvas.clipRect(x,y,x+w,y+h);
	}

	/**
	 * 绘制图片image到画布的(x，y)点上，且锚点为align
	 * 
	 * @param img
	 * @param x
	 * @param y
	 * @param align
	 */
	public void drawImage(Bitmap img, int x, int y, int align) {
		setAlign(align);
		drawImage(img, x, y);
	}

	/**
	 * 绘制图片image到画布的(x，y)点上，且锚点为左上点
	 * 
	 * @param img
	 * @param x
	 * @param y
	 */
	public void drawImage(Bitmap img, int x, int y) {
		// The anchor is not applied here: the image's top-left corner always lands at (x, y), so
		// callers must offset the position themselves.
		canvas.drawBitmap(img, x, y, paint);
	}

	/**
	 * 根据align设置画笔的文本对齐方式和字号
	 * 
	 * @param align
	 */
	public void setAlign(int align) {
		// Only the exact combinations listed match; any other value, such as HCENTER | VCENTER or
		// BOTTOM alone, leaves the paint's alignment and size as they were.
		if ((LEFT == align) || (LEFT | TOP) == align
				|| (LEFT | BOTTOM) == align) {
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setTextSize(22);
		} else if ((HCENTER == align) || (HCENTER | TOP) == align) {
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(22);
		} else if ((RIGHT == align) || (RIGHT | TOP) == align) {
			paint.setTextAlign(Paint.Align.RIGHT);
			paint.setTextSize(22);
		}
	}

}
