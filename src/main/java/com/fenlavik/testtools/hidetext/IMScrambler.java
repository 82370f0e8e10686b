package com.fenlavik.testtools.hidetext;

import java.util.ArrayList;

public class IMScrambler
{

	// prefix put before each record in list3820 format
	private static final byte[] X5A =
	{ (byte) 0x5A };

	private static final int PTP = 1000;
	private static final int PT2P = 2*PTP;


	// the origin from the IOC
	private int x = 0;
	private int y = 0;

	// the units per inch
	private int ubase = 2400;
	private int xmap = PTP;
	private int ymap = PTP;

	// the presentation space size
	private int xoaorent = 0;
	private int xisize = 0;
	private int yisize = 0;
	private int xcsized = 0;
	private int ycsized = 0;

	private int left = Integer.MAX_VALUE;
	private int top = Integer.MAX_VALUE;
	private int right = Integer.MIN_VALUE;
	private int bottom = Integer.MIN_VALUE;


	public IMScrambler()
	{
	}

	// look for the origin
	public void ioc(byte[] data)
	{
		// Get the origin
		x = 256 * (data[1]  & 0xff) + (data[2]  & 0xff);
		y = 256 * (data[4]  & 0xff) + (data[5]  & 0xff);

		// Get the orientation
		xoaorent = 256 * (data[6]  & 0xff) + (data[7]  & 0xff);

		// Get the mapping
		xmap = 256 * (data[18] & 0xff) + (data[19] & 0xff);
		ymap = 256 * (data[20] & 0xff) + (data[21] & 0xff);
	}

	// get some info from an IID
	public void iid(byte[] data)
	{
		// get the units per basic measurement unit
		ubase = 256 * (data[14] & 0xff) + (data[15] & 0xff);

		// get the presentation space size
		xisize = 256 * (data[18] & 0xff) + (data[19] & 0xff);
		yisize = 256 * (data[20] & 0xff) + (data[21] & 0xff);

		// get some sizes from some subcommands
		xcsized = 256 * (data[28] & 0xff) + (data[29] & 0xff);
		ycsized = 256 * (data[30] & 0xff) + (data[31] & 0xff);

		if (xcsized == 0 && ycsized == 0)
		{
			// No cell size; use the whole image size, doubled for PT2P mapping
			int xosize = xisize;
			if (xmap == PT2P) xosize *= 2;
			int yosize = yisize;
			if (ymap == PT2P) yosize *= 2;

			// Add it to the area
			if (0 < left) left = 0;
			if (xosize > right) right = xosize;
			if (0 < top) top = 0;
			if (yosize > bottom) bottom = yosize;
		}
	}

	// get some info from an ICP; this may not be the complete space,
	// but it is enough for us
	public void icp(byte[] data)
	{
		// tile parameters
		int xoff = 256 * (data[0] & 0xff) + (data[1]  & 0xff);
		int yoff = 256 * (data[2] & 0xff) + (data[3]  & 0xff);
		int width = 256 * (data[4] & 0xff) + (data[5]  & 0xff);
		int height = 256 * (data[6] & 0xff) + (data[7]  & 0xff);
		int xfill = 256 * (data[8] & 0xff) + (data[9]  & 0xff);
		int yfill = 256* (data[10] & 0xff) + (data[11]  & 0xff);

		// The special values from the spec?
		if (width == 65535) width = xcsized;
		if (height == 65535) height = ycsized;
		if (xfill == 65535) xfill = width;
		if (yfill == 65535) yfill = height;

		// take a chance and just go with it
		if (xoff < left) left = xoff;
		if (xoff + xfill > right) right = xoff + xfill;
		if (yoff < top) top = yoff;
		if (yoff + yfill > bottom) bottom = yoff + yfill;
	}


	// construct the MO:DCA from what we discovered
	public byte[] getMODCA(boolean list3820)
	{

		// Compile them
		ArrayList<byte[]> data = new ArrayList<byte[]>();

		if (list3820) data.add(X5A);
		data.add(new byte[]{0x00,0x08,(byte)0xd3,(byte)0xa8,0x7b,0x00,0x00,0x00});	// BII
		if (list3820) data.add(X5A);
		data.add(new byte[] {
						0x00,0x20,(byte)0xd3,(byte)0xa7,0x7b,            //BMO SOC
						0x00,0x00,0x00,0x00,                       //coding scheme
						(byte)(x/256),(byte)(x%256),0x00,               //xM0
						(byte)(y/256),(byte)(y%256),0x00,               //yM0
						0x00,0x2d,0x00,0x00,                       //flags
						0x00,                                      //rotation
						0x00,0x00,0x00,0x00,                       //xM1, yM1
						0x00,0x00,                                 //reserved
						0x03,(byte)0xe8,0x03,(byte)0xe8,             //planar resln
						(byte)0xff,(byte)0xff                      // reserved
		});
		if (list3820) data.add(X5A);
		data.add(new byte[]{
						0x00,0x2c,(byte)0xd3,(byte)0xa6,0x7b,                        // BFN SOC
						0x00,0x00,0x00,0x00,0x00,                                 // coding scheme
						0x09,0x60,0x09,0x60,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00, //reserved
						(byte)(ubase/256),(byte)(ubase%256),(byte)(ubase/256),(byte)(ubase%256),0x00,0x08,0x00,0x08,0x00,0x00,0x00,0x00,//reserved
						0x2d,0x00,0x00,0x08,                                      //descrip
						0x00,0x08,0x00,0x01,(byte)0xff,(byte)0xff                 //maxim
		});
		// set up and populate a BCC record
		int width = right - left;
		int height = bottom - top;
		if (list3820) data.add(X5A);
		data.add(new byte[]{
						0x00,0x14,(byte)0xd3,(byte)0xac,0x7b,                        // BCC
						0x00,0x00,0x00,0x00,                                      // xmcrs
						0x00,0x00,0x00,0x00,0x08,0x00,0x08,
						(byte)(width/256),(byte)(width%256),(byte)(height/256),(byte)(height%256)

		});
		// the 8 x 8 cell in a gray checkerboard
		if (list3820) data.add(X5A);
		data.add(new byte[]{
						0x00,0x10,(byte)0xd3,(byte)0xee,0x7b,0x00,0x00,0x00,                    // IRD
						0x55,(byte)0xaa,0x55,(byte)0xaa,0x55,(byte)0xaa,0x55,(byte)0xaa
		});
		if (list3820) data.add(X5A);
		data.add(new byte[]{0x00,0x08,(byte)0xd3,(byte)0xa9,0x7b,0x00,0x00,0x00});	// EII

		return HideTextUtils.listToBytes(data);
	}

	// get some info from a WIC ...
	public void wic(byte[] contents)
	{
		// left
		left = 256 * (contents[18] & 0xff) + (contents[19] & 0xff);

		// top
		top = 256 * (contents[22] & 0xff) + (contents[23] & 0xff);

		// right and bottom from the overall size
		right = left + 256 * (contents[0] & 0xff) + (contents[1] & 0xff);
		bottom = top + 256 * (contents[2] & 0xff) + (contents[3] & 0xff);
	}


	// build something for the IPDS
	public byte[] getIPDS(boolean lts)
	{
		// Compile them
		ArrayList<byte[]> data = new ArrayList<byte[]>();

		int width = right - left;
		int height = bottom - top;

		// LTS length (the command's 29 bytes and 4, less its own 2), then the DATA code
		if (lts) data.add(new byte[]{0x00,0x1f,0x00,0x01});

		data.add(new byte[] {
						0x00,0x1d,(byte)0xd6,0x3d,0,            // BPrMap
						(byte)(width/256),(byte)(width%256),(byte)(height/256),(byte)(height%256),0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
						0x00,0x00,0x2d,0x00,0x00,0x00, 0x00,               // encoding
						(byte)(left/256),(byte)(left%256),              //xM0
						0x00,
						(byte)(top/256),(byte)(top%256),              //yM0
		});
		return HideTextUtils.listToBytes(data);
	}
}
