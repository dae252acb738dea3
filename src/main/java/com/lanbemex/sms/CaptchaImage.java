/*
 * Renders single characters as 100x100 bitmaps and encodes each bitmap as Base64 JPEG text.
 * renderEachChar walks a string and draws every character onto its own image with renderChar. It
 * then passes each image through encodeBitmapToBase64, so the result holds one Base64 string per
 * input character, in the same order.
 */
package com.lanbemex.sms;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.Random;

@SuppressLint("NewApi")
public class CaptchaImage {
	/**
	 * The canvas size used by renderChar; text is centred inside these bounds.
	 */
	private static final int IMAGE_WIDTH = 100;
	private static final int IMAGE_HEIGHT = 100;
	private static final int TEXT_SIZE = 60;
	private static CaptchaImage instance;
	private Random random = new Random();

	/**
	 * Divides each random 0–255 channel by rate, so rate 1 gives the full range and rate 2 caps
	 * each channel at 127. A rate of 0 would throw ArithmeticException.
	 */
	private int randomColor(int rate) {
		int red = random.nextInt(256) / rate;
		int green = random.nextInt(256) / rate;
		int blue = random.nextInt(256) / rate;
		return Color.rgb(red, green, blue);
	}

	/**
	 * Lazily creates one shared instance on the first call and returns it afterwards.
	 */
	public static CaptchaImage getInstance()
	{
		if (instance == null) {
			instance = new CaptchaImage();
		}
		return instance;
	}
	
	/**
	 * Compresses at JPEG quality 100 and returns the Base64 text, or null for a null image or on
	 * any exception. Base64.DEFAULT inserts line breaks into long output.
	 */
	public static String encodeBitmapToBase64(Bitmap image)
	{
		String sBase64 = null;
		ByteArrayOutputStream baos = null;
		try
		{
			if (image != null) {
				baos = new ByteArrayOutputStream();
				image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				baos.flush();
				baos.close();

				byte[] b = baos.toByteArray();
				sBase64 = Base64.encodeToString(b, Base64.DEFAULT);
			}

		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (baos != null)
				{
					baos.flush();
					baos.close();
					baos = null;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
		return sBase64;
	}

	private void applyRandomStyle(Paint paint)
	{
		paint.setColor(randomFullColor());
		paint.setFakeBoldText(random.nextBoolean());
		float skew = random.nextInt(11) / 10;
		skew = random.nextBoolean() ? skew : -skew;
		paint.setTextSkewX(skew);
	}
	
	private int randomFullColor() {
		return randomColor(1);
	}

	public Bitmap renderChar(char c)
	{
		Bitmap image = Bitmap.createBitmap(IMAGE_WIDTH, IMAGE_HEIGHT,Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setTextSize(TEXT_SIZE);
		p.setTypeface(Typeface.DEFAULT_BOLD);
		p.setFakeBoldText(true);
		p.setTextSkewX(-0.5f);

		// Digits are drawn white on blue, and every other character black on yellow.
		int bgColor = Color.YELLOW;
		if(c >= '0' && c <= '9')
		{
			p.setColor(Color.WHITE);
			bgColor = Color.BLUE;
		}
		else
		{
			p.setColor(Color.BLACK);
			bgColor = Color.YELLOW;
		}
		canvas.drawColor(bgColor);

		Rect bounds = new Rect();
		p.getTextBounds(c + "", 0, (c + "").length(), bounds);
		int w = bounds.width();
		int h = bounds.height();

		// Centres the glyph from its measured bounds. For example, with w=30 and h=44 the text
		// starts at x=(100-30)/2=35 with its baseline at y=(100+44)/2=72.
		canvas.drawText(c + "", (IMAGE_WIDTH - w) / 2, (IMAGE_HEIGHT + h) / 2, p);

		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return image;
	}
	

	public String[] renderEachChar(String pattern)
	{
		// An empty pattern yields an empty array, and a null pattern throws NullPointerException.
		String[] ret = new String[pattern.length()];
		for (int i = 0; i < pattern.length(); i++)
		{

			Bitmap image = renderChar(pattern.charAt(i));
			String sBmp = CaptchaImage.encodeBitmapToBase64(image);
			ret[i] = sBmp;

		}
		return ret;
	}
}
