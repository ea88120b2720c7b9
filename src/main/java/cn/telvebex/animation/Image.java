/*
 * Wraps an Android Bitmap decoded from a stream or from a file in the app's assets, and exposes
 * its size. The asset path is resolved through the static context, which must be set before the
 * string factory is called; OpeningAnimation sets it in its constructor.
 */
package cn.telvebex.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class Image {

	public static Context context = null;
	private Bitmap bitmap;

	/**
	 * 从指定流创建图像
	 * 
	 * @param stream
	 * @return
	 * @throws IOException
	 */
	public static Image createImage(InputStream stream) throws IOException {
		// decodeStream returns null for data it cannot decode, and that null reaches the caller
		// instead of an exception.
		Bitmap bitmap = BitmapFactory.decodeStream(stream);
		if (bitmap != null) {
			return new Image(bitmap);
		} else {
			return null;
		}
	}

	/**
	 * 从assets中指定路径的文件创建图像
	 * 
	 * @param resource
	 * @return
	 * @throws IOException
	 */
	public static Image createImage(String resource) throws IOException {
		// Asset paths are relative, so "/OpeningAnimation/bg.png" opens "OpeningAnimation/bg.png".
		if (resource.startsWith("/")) {
			resource = resource.substring(1, resource.length());
		}
		InputStream stream = context.getAssets().open(resource);
		try {
			return createImage(stream);
		} finally {
			stream.close();
		}
	}

	protected Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * 获取图像对应的Bitmap对象
	 * 
	 * @return
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * 获取图像的宽度，对应于Bitmap的宽度
	 * 
	 * @return
	 */
	public int getWidth() {
		return bitmap.getWidth();
	}

	/**
	 * 获取图像的高度，对应于Bitmap的高度
	 * 
	 * @return
	 */
	public int getHeight() {
		return bitmap.getHeight();
	}

}
