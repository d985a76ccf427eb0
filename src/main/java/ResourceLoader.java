/*
 * Reads entries from three bundled archive resources using fixed offset tables, and decodes images
 * from them through a shared 13312-byte rawData array. loadGroup reads a run of entries for a
 * group into rawData and records loadedSet, which extractFrame uses to rebase offsets. loadImages
 * loads group 1, then builds extra images by splicing 24-byte chunks into a copy of an entry in
 * buffer. Each load overwrites rawData and buffer, so earlier results must be used or decoded
 * first.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class ResourceLoader
{

	/**
	 * 4096-byte scratch area. extractFrame returns it directly, so its contents last only until
	 * the next splice.
	 */
	public static byte[] buffer;

	public static byte[] rawData;

	public static Image[] images;

	public static Image[] extraImages;

	public static int loadedSet;

	public static String[] archiveNames;

	/**
	 * Start offsets of the entries in archive 0. The end of the last entry is the total size
	 * 18068, used in readChunk and extractFrame.
	 */
	public static final int[] offsets0 =
		{
			0, 812, 1820, 2556, 3309, 4663, 6004, 7713, 9864, 12008,
			14929
		};

	public static final int[] offsets1 =
		{
			0, 1920, 1992, 2658, 2882, 7645, 9274, 9996, 10399, 22426,
			23186, 24006
		};

	public static final int[] offsets2 =
		{
			0, 929, 1065, 4367, 4547, 8057, 8386, 8838, 9706, 10209,
			10344, 10495, 11149, 12052, 12646, 25374, 29487, 30385, 40576,
			41929, 43161
		};

	/**
	 * Must run before any other method. Archive numbers 0, 1 and 2 pick both the name here and the
	 * offset table in readChunk.
	 */
	public static final void initBuffers()
	{
		buffer = new byte[4096];
		rawData = new byte[13312];
		images = new Image[9];
		extraImages = new Image[7];
		loadedSet = -1;
		archiveNames = new String[3];
		archiveNames[0] = "/anims.mrg";
		archiveNames[1] = "/data.mrg";
		archiveNames[2] = "/images.mrg";
	}

	/**
	 * Returns null when decoding fails, so the image arrays may hold nulls.
	 */
	public static final Image createImage(byte[] data, int offset, int length)
	{
		Image image;
		try
		{
			image = Image.createImage(data, offset, length);
			System.gc();
			return image;
		}
		catch (Exception exception)
		{
			System.out.println("Can't load image from array with length " + offset + " " + length);
			System.gc();
			return null;
		}
	}

	public static final Image loadImage(int archive, int index)
	{
		Image image;
		int i = readChunk(archive, index, rawData, 0, -1, 0);
		System.gc();
		image = createImage(rawData, 0, i);
		System.gc();
		return image;
	}

	/**
	 * The 33-byte header goes to the front of buffer, and the rest of the frame starts destOffset
	 * bytes later, leaving a gap for the caller. In group 3, rawData begins at entry 9, so
	 * offsets0[9] is subtracted. Example: frame 10 is 18068 - 14929 = 3139 bytes.
	 */
	public static final byte[] extractFrame(int frameIndex, int destOffset)
	{
		int frameLength;
		if (frameIndex == 10)
			frameLength = 18068 - offsets0[frameIndex];
		else
			frameLength = offsets0[frameIndex + 1] - offsets0[frameIndex];

		int srcBase = 0;
		if (loadedSet == 3)
			srcBase = -offsets0[9];

		System.arraycopy(rawData, offsets0[frameIndex] + srcBase, buffer, 0, 33);
		System.arraycopy(rawData, offsets0[frameIndex] + 33 + srcBase, buffer, 33 + destOffset,
			frameLength - 33);
		System.gc();
		return buffer;
	}

	public static final int readChunk(int archive, int index,
		byte[] data, int offset, int length, int destOffset)
	{
		int[] offsets;
		int count;
		int totalSize;
		switch (archive)
		{
			case 0:
				offsets = offsets0;
				count = 11;
				totalSize = 18068;
				break;

			case 1:
				offsets = offsets1;
				count = 12;
				totalSize = 24420;
				break;

			case 2:
				offsets = offsets2;
				count = 21;
				totalSize = 43617;
				break;

			default:
				return -1;
		}

		// A length of -1 means the whole entry. Any index at or past the last entry is clamped to
		// the last one.
		if (length == -1)
		{
			if (index < count - 1)
				length = offsets[index + 1] - offsets[index];
			else
			{
				index = count - 1;
				length = totalSize - offsets[index];
			}
		}

		try
		{
			DataInputStream raf = new DataInputStream(((Object)AppController.midlet).getClass().getResourceAsStream(archiveNames[archive]));
			// offset is added to the entry start, so a partial read can begin inside an entry. Skip
			// and read go on until all the bytes are skipped and read.
			raf.skipBytes(offsets[index] + offset);
			raf.readFully(data, destOffset, length);
			raf.close();
			raf = null;
			System.gc();
			return length;
		}
		catch (Exception exception)
		{
			System.gc();
			return -1;
		}
	}

	public static final void loadImages()
	{
		// Runs once: a decoded images[0] means the images are already loaded.
		if (images[0] != null)
			return;

		// Group 1 puts archive 2 at offset 0 of rawData, so offsets2 values work directly as
		// rawData offsets.
		loadGroup(1);

		// Main images (9 entries)
		for (int iconIndex = 8; iconIndex >= 0; iconIndex--)
		{
			images[iconIndex] = createImage(rawData, offsets2[iconIndex],
				offsets2[iconIndex + 1] - offsets2[iconIndex]);
			System.gc();
		}

		// Extra images 0-2: entry 9 with three 24-byte chunks from archive 1 inserted after its header
		int frameSet1 = rawData.length - 72;
		readChunk(1, 1, rawData, 0, 72, frameSet1);
		System.gc();

		int frameLen11 = offsets2[10] - offsets2[9];
		System.arraycopy(rawData, offsets2[9], buffer, 0, 33);
		// The body starts at 57, which is 33 plus 24, leaving the 24-byte slot after the header.
		// Each chunk decoded below fills that slot, and the whole 4096-byte buffer is passed to
		// createImage.
		System.arraycopy(rawData, offsets2[9] + 33, buffer, 57, frameLen11 - 33);

		for (int iconIndex = 2; iconIndex >= 0; iconIndex--)
		{
			System.arraycopy(rawData, frameSet1 + iconIndex * 24, buffer, 33, 24);
			extraImages[iconIndex] = createImage(buffer, 0, buffer.length);
			System.gc();
		}

		// Extra images 3-5: the same three chunks applied to entry 10
		int frameLen12 = offsets2[11] - offsets2[10];
		System.arraycopy(rawData, offsets2[10], buffer, 0, 33);
		System.arraycopy(rawData, offsets2[10] + 33, buffer, 57, frameLen12 - 33);

		for (int iconIndex = 2; iconIndex >= 0; iconIndex--)
		{
			System.arraycopy(rawData, frameSet1 + iconIndex * 24, buffer, 33, 24);
			extraImages[iconIndex + 3] = createImage(buffer, 0, buffer.length);
			System.gc();
		}

		// Extra image 6: entry 11 as stored
		int frameLen13 = offsets2[12] - offsets2[11];
		extraImages[6] = createImage(rawData, offsets2[11], frameLen13);
		System.gc();
	}

	/**
	 * Groups 1 to 6 each read a fixed run of entries into rawData from offset 0. Any other value
	 * still sets loadedSet but leaves rawData unchanged.
	 */
	public static final void loadGroup(int group)
	{
		loadedSet = group;
		if (loadedSet == 1)
			readChunk(2, 0, rawData, 0, offsets2[12], 0);
		else if (loadedSet == 2)
			readChunk(0, 0, rawData, 0, offsets0[9], 0);
		else if (loadedSet == 3)
			readChunk(0, 9, rawData, 0, 18068 - offsets0[9], 0);
		else if (loadedSet == 4)
			readChunk(1, 4, rawData, 0, offsets1[7] - offsets1[4], 0);
		else if (loadedSet == 5)
			readChunk(2, 15, rawData, 0, offsets2[17] - offsets2[15], 0);
		else if (loadedSet == 6)
			readChunk(2, 12, rawData, 0, offsets2[14] - offsets2[12], 0);
		System.gc();
	}
}
