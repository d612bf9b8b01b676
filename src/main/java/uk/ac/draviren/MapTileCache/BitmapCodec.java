/*
 * Handles tiles stored as PNG images. decode reads a Bitmap from a stream and fromString loads one
 * from a file path, both with the same decode options. writeTo compresses a Bitmap back to PNG and
 * release recycles it. prepare hands the decoded object on unchanged.
 */
package uk.ac.draviren.MapTileCache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.InputStream;

public final class BitmapCodec implements TileSerializer
{
	private final BitmapFactory.Options options;
	
	@Override
	public final Object decode(InputStream in)
	{
		return BitmapFactory.decodeStream(in, null, options);
	}

	@Override
	public final Object prepare(Object rawData)
	{
		return rawData;
	}

	@Override
	public final Object fromString(String string)
	{
		return BitmapFactory.decodeFile(string, options);
	}

	@Override
	public final void writeTo(Object output, FileOutputStream out)
	{
		((Bitmap)output).compress(Bitmap.CompressFormat.PNG, 100, out);
	}
	
	@Override
	public final void release(Object output)
	{
		((Bitmap)output).recycle();
	}

	public BitmapCodec()
	{
		// Decodes at full size in ARGB_8888, with no dithering, subsampling or density scaling, so
		// tiles keep their stored pixels.
		options = new BitmapFactory.Options();
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inSampleSize = 1;
		options.inScaled = false;
	}

	@Override
	public final String getKey()
	{
		return ".png";
	}
}
