package com.fenlavik.testtools.hidetext;

import com.ibm.psd.testtools.util.HexUtils;

import java.awt.Point;
import java.util.ArrayList;

class HtGOCAUtils
{
	// Turn on debugging?
	private static final int DEBUG = 0;

	// no instances
	private HtGOCAUtils()
	{
	}

	// return signed short as an int
	static int getSigned(byte[] data, int index)
	{
		int temp = (data[index] & 0x7f) * 256 + (data[index+1] & 0xff);
		if ((data[index] & 0x80) != 0) temp -= 32768;

		return temp;
	}

	// get the extent of the graphic
	static HtGOCAExtent getExtent(byte[] data)
	{
		HtGOCAExtent extent = new HtGOCAExtent();

		// Where are we?
		int x = 0, y = 0;
		boolean ignore = false;

		// arc data
		int xmaj = 0, ymin = 0, xmin = 0, ymaj = 0;

		// Loop through the commands
		int nerror = 0;
		int index = 0;
		while (index < data.length)
		{
			int code = data[index] & 0xff;

			if (code == 0x02 || code == 0x03 || code == 0x05 || code > 0x19 && code < 0x21
							|| code > 0x29 && code < 0x33 || code > 0x3e && code < 0x60 || code > 0xe5)
			{
				// One of the codes that I do not recognize offhand
				System.err.println("GOCAUtils.getExtent(): Unknown code: "
															+ HexUtils.format(code)
															+ " at byte " + HexUtils.formathd(index)
															+ "" + HexUtils.formatTruncated(data,36,index));
				if (++nerror > 10) break;
			}

			if (code == GOCAScrambler.GNOP)
			{
				index++;
				continue;
			}

			// 2 byte code?
			boolean twobyte = false;
			for (int i = 0; i < GOCAScrambler.BYTE2.length; i++)
			{
				if (code == GOCAScrambler.BYTE2[i]) twobyte = true;
			}

			// Determine the length
			int length;
			if (twobyte) length = 2;
			else length = 2 + (data[index+1] & 0xff);

			// Reset the current position
			if (code == GOCAScrambler.GBSEG)
			{
				x = 0;
				y = 0;

				// Define (and ignore) flag
				int flags = data[index+7] & 0xff;
				ignore = (flags & 0x80) != 0;
			}

			// ignore?
			if (ignore)
			{
				index += length;
				continue;
			}

			if (code == GOCAScrambler.GSCP)
			{
				// Set current position
				x = getSigned(data,index+2);
				y = getSigned(data,index+4);
				extent.add(x,y);
			}
			else if (code == GOCAScrambler.GSAP)
			{
				// Add arc parameters
				xmaj = getSigned(data,index+2);
				ymin = getSigned(data,index+4);
				xmin = getSigned(data,index+6);
				ymaj = getSigned(data,index+8);
				extent.add(x,y);
			}
			else if (code == GOCAScrambler.GCBOX)
			{
				// Box at current position
				extent.add(x,y);
				int x1 = getSigned(data,index+4);
				int y1 = getSigned(data,index+6);
				extent.add(x1,y1);
			}
			else if (code == GOCAScrambler.GBOX)
			{
				// Box at given position
				x = getSigned(data,index+4);
				y = getSigned(data,index+6);
				extent.add(x,y);
				int x1 = getSigned(data,index+8);
				int y1 = getSigned(data,index+10);
				extent.add(x1,y1);
			}
			else if (code == GOCAScrambler.GRLINE)
			{
				// Line at absolute with relative scan lines
				x = getSigned(data,index+2);
				y = getSigned(data,index+4);
				extent.add(x,y);

				for (int i = 6; i < length; i += 2)
				{
					x += data[index+i];
					y += data[index+i+1];

					extent.add(x,y);
				}
			}
			else if (code == GOCAScrambler.GCRLINE)
			{
				// Line with scan lines
				extent.add(x,y);

				for (int i = 2; i < length; i += 2)
				{
					x += data[index+i];
					y += data[index+i+1];

					extent.add(x,y);
				}
			}
			else if (code == GOCAScrambler.GLINE || code == GOCAScrambler.GFLT || code == GOCAScrambler.GBEZ)
			{
				// Points from a given position
				for (int i = 2; i < length; i += 4)
				{
					x = getSigned(data,index+i);
					y = getSigned(data,index+i+2);
					extent.add(x,y);
				}
			}
			else if (code == GOCAScrambler.GCLINE || code == GOCAScrambler.GCFLT || code == GOCAScrambler.GCBEZ)
			{
				// Points from the current position
				extent.add(x,y);

				for (int i = 2; i < length; i += 4)
				{
					x = getSigned(data,index+i);
					y = getSigned(data,index+i+2);
					extent.add(x,y);
				}
			}
			else if (code == GOCAScrambler.GCHST)
			{
				// Character string at given position
				int x0 = getSigned(data,index+2);
				int y0 = getSigned(data,index+4);

				extent.add(x0 - 1,y0 - 1);
				extent.add(x0 + 8*(length-2),y0 + 12);
			}
			else if (code == GOCAScrambler.GBIMG)
			{
				// Image at given position
				x = getSigned(data,index+2);
				y = getSigned(data,index+4);
				extent.add(x,y);
				int w = getSigned(data,index+8);
				int h = getSigned(data,index+10);
				extent.add(x + w, y + h);
			}
			else if (code == GOCAScrambler.GCBIMG)
			{
				// Image at current position
				extent.add(x,y);
				int w = getSigned(data,index+4);
				int h = getSigned(data,index+6);
				extent.add(x + w, y + h);
			}
			else if (code == GOCAScrambler.GMRK || code == GOCAScrambler.GCMRK)
			{
				// Markers
				for (int i = 2; i < length; i += 4)
				{
					x = getSigned(data,index+i);
					y = getSigned(data,index+i+2);
					extent.add(x,y);
				}
			}
			else if (code == GOCAScrambler.GCFARC)
			{
				// Complete Arc at current position
				int m = getSigned(data,index+2);
				double mult = m/256.0;
				addArc(x,y,x,y,xmaj,ymin,xmin,ymaj,mult,0,360,extent);
			}
			else if (code == GOCAScrambler.GFARC)
			{
				// Full arc at given position
				x = getSigned(data,index+2);
				y = getSigned(data,index+4);
				int m = getSigned(data,index+6);
				double mult = m/256.0;
				addArc(x,y,x,y,xmaj,ymin,xmin,ymaj,mult,0,360,extent);
			}
			else if (code == GOCAScrambler.GCPARC)
			{
				// Partial arc at current position
				int xcent = getSigned(data,index+2);
				int ycent = getSigned(data,index+4);
				int m = getSigned(data,index+6);
				double mult = m/256.0;
				double start = getDouble(data,index+8);
				double sweep = getDouble(data,index+12);
				Point p = addArc(x,y,xcent,ycent,xmaj,ymin,xmin,ymaj,mult,start,sweep,extent);
				x = p.x;
				y = p.y;
			}
			else if (code == GOCAScrambler.GPARC)
			{
				// Partial arc at arbitrary position
				int xpos = getSigned(data,index+2);
				int ypos = getSigned(data,index+4);
				int xcent = getSigned(data,index+6);
				int ycent = getSigned(data,index+8);
				int m = getSigned(data,index+10);
				double mult = m/256.0;
				double start = getDouble(data,index+12);
				double sweep = getDouble(data,index+16);
				Point p = addArc(xpos,ypos,xcent,ycent,xmaj,ymin,xmin,ymaj,mult,start,sweep,extent);
				x = p.x;
				y = p.y;
			}

			index += length;
		}

		// Briefly pad the area
		extent.xleft -= 2; extent.xright += 2;
		extent.ybottom -= 2; extent.ytop += 2;

		return extent;
	}

	// What fonts does the record specify?
	static int[] getFontLIDs(byte[] data)
	{
		ArrayList<Integer> list = new ArrayList<Integer>();

		// Loop through the commands
		int index = 0;
		while (index < data.length)
		{
			int code = data[index] & 0xff;

			if (code == GOCAScrambler.GNOP)
			{
				index++;
				continue;
			}
			// 2 byte code?
			boolean twobyte = false;
			for (int i = 0; i < GOCAScrambler.BYTE2.length; i++)
			{
				if (code == GOCAScrambler.BYTE2[i]) twobyte = true;
			}

			// Determine the length
			int length;
			if (twobyte) length = 2;
			else length = 2 + (data[index+1] & 0xff);

			// Record the font LID, once each
			if (code == GOCAScrambler.GSCS)
			{
				int lid = data[index+1] & 0xff;
				if (list.indexOf(lid) == -1)
					list.add(lid);
			}

			index += length;
		}

		int[] result = new int[list.size()];

		for (int i = 0; i < list.size(); i++)
		{
			result[i] = list.get(i);
		}

		return result;
	}


	// Add the points of an arc to the extent; returns the last point
	private static Point addArc(int x, int y, int xcent, int ycent, int xmaj, int ymin, int xmin,
												int ymaj, double mult, double start, double sweep,
												HtGOCAExtent extent)
	{
		extent.add(x,y);	// Add the start point

		// Step about every 4 degrees
		int nstep = 1 + (int)(sweep/4.0);
		double astep = sweep/nstep;

		int xx = 0, yy = 0;
		for (int i = 0; i <= nstep; i++)
		{
			double theta = start + astep*i;
			double x1 = Math.cos(theta*Math.PI/180.0);
			double y1 = Math.sin(theta*Math.PI/180.0);
			xx = (int) (xcent + mult*(xmaj*x1 + xmin*y1));
			yy = (int) (ycent + mult*(ymaj*x1 + ymin*y1));
			extent.add(xx,yy);
		}

		return new Point(xx,yy);
	}

	// Get a double floating point value from a field in some data
	static double getDouble(byte[] data, int index)
	{
		int temp1 = (data[index] & 0x7f) * 256 + (data[index+1] & 0xff);
		int temp2 = (data[index+2] & 0x7f) * 256 + (data[index+3] & 0xff);
		return temp1 + temp2/65536.0;
	}

	// Transform coordinates
	static Point transform(int x, int y, int xoff, int yoff, double scale, int pageHeight)
	{
		int xp = (int)((x - xoff)/scale);
		int yp = pageHeight - (int)((y - yoff)/scale);
		return new Point(xp,yp);
	}
}
