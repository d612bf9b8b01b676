/*
 * Handles DEM tiles as encrypted byte blocks. decode reads a network stream and fromString reads a
 * file, and both give the still-encrypted bytes in a TileBytes. writeTo stores those bytes to disk
 * unchanged. prepare decrypts them with AES-CBC, taking the first 16 bytes as the IV, then gunzips
 * the result and deserializes one SerializableByteArray. Its payload replaces the bytes in the
 * same TileBytes object. Errors in the write and prepare paths are rethrown unchecked through
 * sneakyThrow.
 */
package uk.ac.draviren.MapTileCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class DemCodec implements TileSerializer
{
	@Override
	public final Object decode(InputStream in)
	{
		return readStream(in);
	}

	@Override
	public final Object prepare(Object rawData)
	{
		// rawData must be a TileBytes from decode or fromString. That same object is changed and
		// returned.
		return decrypt((TileBytes) rawData);
	}

	@Override
	public final Object fromString(String string)
	{
		return readFile(string);
	}

	@Override
	public final void writeTo(Object output, FileOutputStream out)
	{
		TileBytes bytes = (TileBytes) output;
		
		try
		{
			// Writes the bytes exactly as held. Write errors reach the caller.
			out.write(bytes.bytes);
		}
		catch (IOException e)
		{
			// The IOException keeps its type while passing through an interface method that
			// declares none, so LocalLRUCache.put still catches it as an IOException.
			throw DemCodec.<RuntimeException>sneakyThrow(e);
		}
	}
	
	/**
	 * Plain byte arrays need nothing released.
	 */
	@Override
	public final void release(Object output)
	{

	}

	@Override
	public final String getKey()
	{
		return ".dat";
	}
	
	/**
	 * Reads the whole stream into one array in 10240-byte chunks, then closes it. Any read or
	 * close failure is printed and gives null instead of partial bytes.
	 */
	private static TileBytes readStream(InputStream in)
	{
		boolean exception = false;
		TileBytes tileBytes = new TileBytes();

		try
		{
			DataInputStream dis = new DataInputStream(in);
			byte[] buffer = new byte[10240];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int bytesRead;

			while ((bytesRead = dis.read(buffer)) > 0)
			{
				bos.write(buffer, 0, bytesRead);
			}

			dis.close();

			tileBytes.bytes = bos.toByteArray();
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
			exception = true;
		}

		TileBytes output;

		if (exception)
		{
			output = null;
		}
		else
		{
			output = tileBytes;
		}

		return output;
	}

	/**
	 * A null file name gives null. An open failure gives null, and so does a read failure, because
	 * readStream catches its own errors and returns null.
	 */
	private static TileBytes readFile(String fileName)
	{
		TileBytes returnTileBytes = null;

		if (fileName != null)
		{
			TileBytes tileBytes = null;

			boolean exception = false;

			FileInputStream fis = null;

			try
			{
				fis = new FileInputStream(
						fileName);
				tileBytes = readStream(fis);
			}
			catch (FileNotFoundException e1)
			{
				e1.printStackTrace();
				tileBytes = null;
				exception = true;
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
				tileBytes = null;
				exception = true;
			}
			finally
			{
				try
				{
					if (fis != null)
					{
						fis.close();
					}
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
					tileBytes = null;
					exception = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			if (exception)
			{
				returnTileBytes = null;
			}
			else
			{
				returnTileBytes = tileBytes;
			}
		}

		return returnTileBytes;
	}

	private static TileBytes decrypt(final TileBytes tb)
	{
		byte[] uncompressed = null;

		// The four slices are 5, 9, 3 and 15 hex characters long, 32 in all, which hexToBytes
		// turns into a 16-byte AES key.
		String pass1 = "255AE223CE90431C31AB64337F0E99C3CBEE7E57E3E9F56D2D3F65AFC67F33F8".substring(40, 45);
		String pass2 = "FDE33A8D5DE9695C61AB64337F8F7616510C987248368FF50C781EB2CBC45BD2".substring(8, 17);
		String pass3 = "0D8AA16366F6D1C56035ECF6C658EB38D4E828BEA996933F1E01AA744682BA42".substring(43, 46);
		String pass4 = "255AE223CE90431C31AB64337F0E99C3CBEE7E57E3E9F56D2D3F65AFC67F33F8".substring(11, 26);

		byte[] pass = hexToBytes(pass1 + pass2 + pass3 + pass4);

		SecretKeySpec skeySpec;
		Cipher cipher = null;

		byte[] iv = new byte[16];

        // Fewer than 16 bytes cannot hold the IV, so the tile fails as a plain Exception like the
        // other decrypt errors.
        if (tb.bytes.length < iv.length)
            throw DemCodec.<RuntimeException>sneakyThrow(new Exception("DEM tile data is too short to be a valid encrypted DEM tile."));

		// The first 16 bytes of the tile are the IV, the rest is the encrypted data
		System.arraycopy(tb.bytes, 0, iv, 0, iv.length);

		byte[] decrypted = null;

		try
		{
			skeySpec = new SecretKeySpec(pass, "AES");
			cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
			IvParameterSpec params = new IvParameterSpec(iv);
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, params);
			// Only the bytes after the IV are decrypted. For example, a 48-byte tile gives 32
			// bytes of ciphertext, and PKCS5 unpadding leaves 16 to 31 bytes.
			decrypted = cipher.doFinal(tb.bytes, iv.length, tb.bytes.length - iv.length);
		}

		catch (Exception e)
		{
			String message = "Decryption error: " + e.toString();
			throw DemCodec.<RuntimeException>sneakyThrow(new Exception(message, e));
		}

		try
		{
			uncompressed = decompress(decrypted);
			// The decrypted payload replaces the encrypted bytes in the caller's object.
			tb.bytes = uncompressed;
		}
		catch (IOException e)
		{
			// Thrown as a plain Exception, so callers drop the tile rather than take the failure
			// for a lost connection.
			String message = "Uncompress error: " + e.toString();
			throw DemCodec.<RuntimeException>sneakyThrow(new Exception(message, e));
		}
		
		return tb;
	}

	/**
	 * Gunzips the input, reads one serialized SerializableByteArray from it and returns that
	 * object's data array.
	 */
	private static byte[] decompress(final byte[] input) throws IOException
	{
		ObjectInputStream is = null;
		ByteArrayInputStream bis = null;
		GZIPInputStream gis = null;
		SerializableByteArray s = null;
		try
		{
			bis = new ByteArrayInputStream(input);
			gis = new GZIPInputStream(bis);
			is = new ObjectInputStream(gis)
			{
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					String name = desc.getName();
					// Only the wrapper class and byte[] may be resolved. Any other class name
					// fails with InvalidClassException before it is loaded, and decrypt reports
					// this as an uncompress error.
					if (!name.equals(SerializableByteArray.class.getName()) && !name.equals(byte[].class.getName()))
					{
						throw new InvalidClassException(name, "Unexpected class in DEM tile data");
					}
					return super.resolveClass(desc);
				}
			};
			try
			{
				s = (SerializableByteArray) is.readObject();
			}
			catch (ClassNotFoundException e)
			{
				e.printStackTrace();
			}

			try
			{
				is.close();
				bis.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		finally
		{
			try
			{
				if (is != null)
				{
					is.close();
				}

				if (bis != null)
				{
					bis.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return s.data;
	}
	
	/**
	 * Turns each pair of hex digits into one byte. For example, "7f" gives 127 and "ff" gives 255,
	 * which byteValue stores as -1. With an odd length the last character is dropped.
	 */
	private static byte[] hexToBytes(String hexString)
	{
		int len = hexString.length() / 2;
		byte[] result = new byte[len];

		for (int i = 0; i < len; i++)
		{
			result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
		}

		return result;
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// Generic erasure makes this cast a no-op, so the original checked exception is thrown.
		// The RuntimeException return type lets callers write "throw sneakyThrow(e)" so the
		// compiler sees that path end.
		throw (T) thrown;
	}

}
