/*
 * Collects static helpers for writing length-prefixed sections into an Android Parcel,
 * little-endian integer byte I/O, zlib deflate and inflate of byte arrays, boxing of Kotlin
 * classes and midpoint displacement of 2D point arrays, and implements Clock through the
 * boot-relative system clock. The Parcel writers share one framing scheme: beginHeader writes a
 * tagged header with a zero length placeholder, the payload follows, and endHeader must then be
 * called with the returned position to patch in the real length. readFully backs readLongLE,
 * writeLongLE backs writeShort, and displaceMidpoints measures segments with distance.
 */
package app.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.reflect.KClass;
import app.time.Clock;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

public class ParentBounds implements Clock {

	public static boolean hideBoot;
	public volatile static int threadBlockId;
	public volatile static int scheduleId;


	/**
	 * Compresses at the fastest level; closing the stream in try-with-resources finishes the
	 * compressed data before toByteArray, while the explicitly created Deflater is ended in
	 * finally to release its native memory.
	 */
	public static byte[] deflate(byte[] data) throws IOException {
		Deflater deflater = new Deflater(Deflater.BEST_SPEED);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try (DeflaterOutputStream dos = new DeflaterOutputStream(output, deflater)) {
			dos.write(data);
		} finally {
			deflater.end();
		}
		return output.toByteArray();
	}

	/**
	 * A null value writes nothing, not even a header, so the section is simply absent.
	 */
	public static void writeString(Parcel out, int type, String val) {
		if (val == null) {
			return;
		}
		int pos = beginHeader(out, type);
		out.writeString(val);
		endHeader(out, pos);
	}

	/**
	 * Packs type into the low 16 bits and count into the high 16 bits of one int; type 3 with
	 * count 2 gives 0x00020003.
	 */
	public static void writeHeaderPair(Parcel out, int type, int count) {
		int val = type | (count << 16);
		out.writeInt(val);
	}

	/**
	 * Alternates characters starting with first, which must be the same length as second or one
	 * longer; "ace" and "bd" give "abcde".
	 */
	public static String interleave(String first, String second) {
		int diff = first.length() - second.length();
		if (diff < 0 || diff > 1) {
			throw new IllegalArgumentException("Invalid input received");
		}
		StringBuilder result = new StringBuilder(first.length() + second.length());
		for (int i = 0; i < first.length(); i++) {
			result.append(first.charAt(i));
			if (second.length() > i) {
				result.append(second.charAt(i));
			}
		}
		return result.toString();
	}

	/**
	 * Writes the element count, then for each element a 0 for null or its byte length followed by
	 * its data, all inside one header section.
	 */
	public static void writeParcelableList(Parcel out, int type, List list) {
		if (list == null) {
			return;
		}
		int pos = beginHeader(out, type);
		int size = list.size();
		out.writeInt(size);
		for (int i = 0; i < size; i++) {
			Parcelable value = (Parcelable) list.get(i);
			if (value == null) {
				out.writeInt(0);
			} else {
				int sizePos = out.dataPosition();
				out.writeInt(1);
				int startPos = out.dataPosition();
				value.writeToParcel(out, 0);
				int endPos = out.dataPosition();
				// Seeks back to the placeholder, writes the element's byte length (endPos minus
				// startPos) over it, then returns to the end so the next element follows.
				out.setDataPosition(sizePos);
				out.writeInt(endPos - startPos);
				out.setDataPosition(endPos);
			}
		}
		endHeader(out, pos);
	}

	/**
	 * Same layout as writeParcelableList, but passes parcelableFlags to each element's
	 * writeToParcel.
	 */
	public static void writeParcelableArray(Parcel out, int type, Parcelable[] array, int parcelableFlags) {
		if (array == null) {
			return;
		}
		int pos = beginHeader(out, type);
		int size = array.length;
		out.writeInt(size);
		for (int i = 0; i < size; i++) {
			Parcelable value = array[i];
			if (value == null) {
				out.writeInt(0);
			} else {
				int sizePos = out.dataPosition();
				out.writeInt(1);
				int startPos = out.dataPosition();
				value.writeToParcel(out, parcelableFlags);
				int endPos = out.dataPosition();
				out.setDataPosition(sizePos);
				out.writeInt(endPos - startPos);
				out.setDataPosition(endPos);
			}
		}
		endHeader(out, pos);
	}

	public static void writeParcelable(Parcel out, int type, Parcelable val, int parcelableFlags) {
		if (val == null) {
			return;
		}
		int pos = beginHeader(out, type);
		val.writeToParcel(out, parcelableFlags);
		endHeader(out, pos);
	}

	/**
	 * type fills the low 16 bits and the high 16 bits are set to 0xFFFF; the zero written next
	 * reserves the length slot, and the returned position is where the payload starts.
	 */
	public static int beginHeader(Parcel out, int type) {
		out.writeInt(0xFFFF0000 | type);
		out.writeInt(0);
		return out.dataPosition();
	}

	public static void endHeader(Parcel out, int startPos) {
		int curPos = out.dataPosition();
		// The length slot is the int just before startPos; a header begun at position 0 returns 8,
		// so a payload ending at 20 writes 12 at position 4 and the position is restored to 20.
		out.setDataPosition(startPos - 4);
		out.writeInt(curPos - startPos);
		out.setDataPosition(curPos);
	}

	/**
	 * Little-endian: byte i goes to bits 8*i, so bytes 0x34 then 0x12 with size 2 give 0x1234.
	 */
	public static long readLongLE(InputStream in, int size) throws IOException {
		byte[] bytes = readFully(in, size);
		long value = 0;
		for (int i = 0; i < size; i++) {
			value += (bytes[i] & 0xFFL) << (8 * i);
		}
		return value;
	}

	public static byte[] readFully(InputStream in, int size) throws IOException {
		byte[] bytes = new byte[size];
		int totalBytesRead = 0;
		// read may return fewer bytes than asked, so it repeats until size bytes have arrived;
		// reaching end of stream first throws.
		while (totalBytesRead < size) {
			int bytesLeft = size - totalBytesRead;
			int bytesRead = in.read(bytes, totalBytesRead, bytesLeft);
			if (bytesRead < 0) {
				throw new IllegalStateException("Not enough bytes to read: " + size);
			}
			totalBytesRead += bytesRead;
		}
		return bytes;
	}

	public static float distance(float x1, float y1, float x2, float y2) {
		final float x = (x2 - x1);
		final float y = (y2 - y1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/** Returns the boxed class for a primitive type, or the class itself otherwise. */
	public static final Class boxedType(KClass type) {
		// The type must implement ClassBasedDeclarationContainer, or the cast throws ClassCastException.
		Class javaClass = ((ClassBasedDeclarationContainer) type).getJClass();
		// Non-primitive classes are returned unchanged; primitives are mapped by their name, with
		// void becoming Void.
		if (!javaClass.isPrimitive()) {
			return javaClass;
		}
		switch (javaClass.getName()) {
			case "double":
				javaClass = Double.class;
				break;
			case "int":
				javaClass = Integer.class;
				break;
			case "byte":
				javaClass = Byte.class;
				break;
			case "char":
				javaClass = Character.class;
				break;
			case "long":
				javaClass = Long.class;
				break;
			case "void":
				javaClass = Void.class;
				break;
			case "boolean":
				javaClass = Boolean.class;
				break;
			case "float":
				javaClass = Float.class;
				break;
			case "short":
				javaClass = Short.class;
				break;
			default:
				break;
		}
		return javaClass;
	}

	/** Returns true if neither bit 0x8 nor bit 0x10 is set. */
	public static final boolean noExtraFlags(int flags) {
		return (flags & 8) == 0 && (flags & 0x10) == 0;
	}

	public static void writeShort(ByteArrayOutputStream out, int value) throws IOException {
		writeLongLE(out, value, 2);
	}

	/**
	 * Writes the low size bytes of value, least significant first; 0x1234 with size 2 writes 0x34
	 * then 0x12, which is how writeShort uses it.
	 */
	public static void writeLongLE(ByteArrayOutputStream out, long value, int size) throws IOException {
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			long bits = value >> (8 * i);
			bytes[i] = (byte) (bits & 0xFF);
		}
		out.write(bytes);
	}

	public static byte[] inflate(FileInputStream fis, int compressedSize, int uncompressedSize) throws IOException {
		Inflater decompresser = new Inflater();
		try {
			// The whole result must fit into uncompressedSize bytes, as the buffer is never grown.
			byte[] buffer = new byte[uncompressedSize];
			int bytesWritten = 0;
			int totalBytesRead = 0;
			byte[] skipBuffer = new byte[2048];
			// Input is fed in chunks of up to 2048 bytes until the inflater finishes, asks for a
			// dictionary, or compressedSize bytes have been read.
			while (!decompresser.finished() && !decompresser.needsDictionary() && totalBytesRead < compressedSize) {
				int bytesRead = fis.read(skipBuffer);
				if (bytesRead < 0) {
					throw new IllegalStateException(
							"Invalid zip data. Stream ended after $totalBytesRead bytes. " + "Expected "
									+ compressedSize + " bytes"
					);
				}

				decompresser.setInput(skipBuffer, 0, bytesRead);

				try {
					// Output is appended at bytesWritten, requesting at most the space left in the
					// buffer.
					int count = decompresser.inflate(buffer, bytesWritten, uncompressedSize - bytesWritten);
					bytesWritten += count;
				} catch (DataFormatException e) {
					// Keeps only the message of the format error.
					throw new IllegalStateException(e.getMessage());
				}

				totalBytesRead += bytesRead;
			}
			// Both checks must pass, all compressedSize bytes read and the end of the compressed
			// data reached, or an exception is thrown instead of returning a partial buffer.
			if (totalBytesRead != compressedSize) {
				throw new IllegalStateException(
						"Didn't read enough bytes during decompression. " + "expected=" + compressedSize + " actual=" + totalBytesRead
				);
			}
			if (!decompresser.finished()) {
				throw new IllegalStateException("Inflater did not finish");
			}
			return buffer;
		} finally {
			decompresser.end();
		}
	}

	/** Recursively sets each midpoint between i1 and i2 to the average of its ends, displaced along (sx, sy) by a
	 * seeded pseudo-random amount scaled by d, the segment length and a falloff towards both ends of the array,
	 * and limited to 0.4 of the segment length. */
	public static void displaceMidpoints(
			final float[] xArray, final float[] yArray, final int i1, final int i2, final float sx, final float sy,
			final float d, final int maxRecursion, final long seed, final int count
	) {
		// Recursion stops when maxRecursion reaches zero or no index lies strictly between i1 and
		// i2, so each call writes only inside (i1, i2) and the two halves never overlap.
		if (maxRecursion > 0 && (i2 - i1) > 1) {

			final int midIndex = (i1 + i2) / 2;
			final float midX = (xArray[i1] + xArray[i2]) * 0.5f;
			final float midY = (yArray[i1] + yArray[i2]) * 0.5f;

			// t is the midpoint's position across the whole array; with count 9, index 4 gives
			// falloff 1 and index 2 gives 0.5, which is squared to 0.25 below.
			final float t = ((float) midIndex) / (count - 1);
			final float falloff = Math.min(t, 1.0f - t) * 2.0f;

			final float mag = distance(xArray[i1], yArray[i1], xArray[i2], yArray[i2]);

			// Mixes seed, depth and both end indices so the same arguments always produce the same
			// displacement.
			long rng = seed * 6364136223846793005L + 1442695040888963407L;
			rng ^= maxRecursion * 2654435761L;
			rng = rng * 6364136223846793005L + 1442695040888963407L;
			rng ^= i1 * 2246822519L;
			rng ^= i2 * 3266489917L;
			rng = rng * 6364136223846793005L + 1442695040888963407L;

			// Keeps the low 31 bits for a value in [0, 1], which is mapped to [-1, 1] below.
			int shifted = (int) (rng & 0x7FFFFFFF);
			float rndValue = shifted / (float) Integer.MAX_VALUE;

			float displacement = ((rndValue * 2.0f) - 1.0f) * d * mag * (falloff * falloff);
			// A segment of length 10 never moves its midpoint more than 4 along (sx, sy).
			final float limit = mag * 0.4f;
			if (displacement > limit) {
				displacement = limit;
			}
			if (displacement < -limit) {
				displacement = -limit;
			}

			final float newX = midX + displacement * sx;
			final float newY = midY + displacement * sy;

			// The midpoint is stored before recursing because each half uses it as an end point.
			xArray[midIndex] = newX;
			yArray[midIndex] = newY;

			final int newMaxRecursion = maxRecursion - 1;

			// left
			displaceMidpoints(xArray, yArray, i1, midIndex, sx, sy, d, newMaxRecursion, seed, count);

			// right
			displaceMidpoints(xArray, yArray, midIndex, i2, sx, sy, d, newMaxRecursion, seed, count);
		}
	}

	/**
	 * Returns milliseconds since boot from SystemClock.elapsedRealtime, which keeps counting while
	 * the device sleeps.
	 */
	@Override
	public long now() {
		return SystemClock.elapsedRealtime();
	}
}
