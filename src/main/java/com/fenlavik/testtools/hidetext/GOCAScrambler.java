package com.fenlavik.testtools.hidetext;

import com.ibm.psd.testtools.util.DebugUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Replaces the content of GOCA drawing orders with random values of a similar shape. Colors and
 * marker types are redrawn, coordinates are jittered inside the window, and image bits are
 * shuffled. The window fields must be set before scrambling.
 */
public class GOCAScrambler {
    private static final int DEBUG = 0;

    // various GOCA command codes
    static final int WS   = 0xF6;   // Drawing order: Write Segment  (246)

    static final int GBSEG= 0x70;   // Begin Segment  (112)
    static final int GNOP = 0x00;   // No-Op command
    static final int GSPS = 0x08;   // Set Pattern Symbol (8)
    static final int GSCOL= 0x0A;   // Set Color (10)
    static final int GSMX = 0x0C;   // Set Mix (12)
    static final int GSBMX= 0x0D;   // Set Background Mix (13)
    static final int GSLT = 0x18;   // Set Line Type      (24)
    static final int GSLW = 0x19;   // Set Line Width     (25)
    static final int GSLE = 0x1A;   // Set Line End       (26)
    static final int GSLJ = 0x1B;   // Set Line Join      (27)
    static final int GSCP = 0x21;   // Set Current Position (33)
    static final int GSAP = 0x22;   // Set Arc Parameters   (34)
    static final int GSECOL=0x26;   // Set Extended Color   (38)
    static final int GSPT = 0x28;   // Set Pattern (40)
    static final int GSMT = 0x29;   // Set Marker Type (41)
    static final int GSCS = 0x38;   // Set Character Set
    static final int GSCR = 0x39;   // Set Character Precision
    static final int GSCD = 0x3A;   // Set Character Direction
    static final int GSMP = 0x3B;   // Set Marker Precision
    static final int GSMS = 0x3C;   // Set Marker Set
    static final int GEPROL=0x3E;   // End Prolog (62)
    static final int GBAR = 0x68;   // (104)

    static final int GESEG= 0x71;   // end segment
    static final int GCBOX= 0x80;   // connected box
    static final int GCLINE=0x81;   // connected line
    static final int GCMRK= 0x82;   // connected marker
    static final int GCCHST=0x83;   // connected character string
    static final int GCFLT= 0x85;   // connected fillet
    static final int GCFARC=0x87;   // connected full arc
    static final int GCBIMG=0x91;   // connected bit image
    static final int GIMD = 0x92;   // image data
    static final int GCRLINE=0xA1;  // connected relative line
    static final int GCPARC = 0xA3; // connected partial arc
    static final int GCBEZ = 0xA5;  // connected bezier
    static final int GSPCOL= 0xB2;  // Set Process Color (178)
    static final int GBOX = 0xC0;   // Box    (192)
    static final int GLINE= 0xC1;   // Line   (193)
    static final int GMRK = 0xC2;   // Marker (194)
    static final int GCHST= 0xC3;   // Character String  (195)
    static final int GFLT = 0xC5;   // Fillet (197)
    static final int GFARC= 0xC7;   // Full Arc  (199)
    static final int GBIMG = 0xD1;  // Bit Image (209)
    static final int GRLINE = 0xE1; // Relative Line (225)
    static final int GPARC = 0xE3;  // Partial Arc  (227)
    static final int GBEZ = 0xE5;   // Bezier (229)
    
    // Commands that occupy exactly two bytes (code + one parameter byte)
    static final int[] BYTE2= { 0x8, 0x9, 0xa, 0xc, 0xd, 0x18, 0x19, 0x1a, 0x1b,
        0x28, 0x29, 0x38, 0x39, 0x3a, 0x3b, 0x3c, 0x3e, 0x3f, 0x48, 0x49, 0x4a, 0x4c, 
        0x4d, 0x58, 0x59, 0x5a, 0x5b, 0x68, 0x69, 0x71, 0x78, 0x79, 0x7a, 0x7b, 0x7c,
        0x7d, 0x7f };

    private static final int GDD = 0xA6BB;   // GDD structured field ID
    private static final Random random = new Random();

    /**
     * All four are zero until set through gdd, wgc or main. With a zero window, vary returns 0 for
     * every coordinate.
     */
    private int xlwind = 0, ybwind = 0, ytwind = 0, xrwind = 0;   // Valid extents for data

    public void gdd(byte b[]) {
         int command;
         int length;
         // Each order is a code byte, a length byte, then length parameter bytes. For Write
         // Segment the window sits 12..19 bytes in, in the order left, right, bottom, top.
         for (int i=0; i<b.length; i+=2+length) {
            command = (b[i] & 0xff);
            length = b[i+1] & 0xff;

            if (command == WS) {
                xlwind = getShort(b, i+12);
                xrwind = getShort(b, i+14);
                ybwind = getShort(b, i+16);
                ytwind = getShort(b, i+18);
            }
         }
    }

    public void wgc(byte b[]) {
        int length;
        // Each field starts with a two-byte total length, then a two-byte ID. A zero length would
        // never advance i.
        for (int i=0; i<b.length; i+=length) {
	        length = 256*(b[i+0]&0xFF) + (b[i+1]&0xFF);
	        int id = 256*(b[i+2]&0xFF) + (b[i+3]&0xFF);
	        if (id == GDD) {
	            // These extents are read unsigned, in the order left, right, top, bottom.
	            xlwind = 256*(b[i+14]&0xff)+(b[i+15]&0xff);
	            xrwind = 256*(b[i+16]&0xff)+(b[i+17]&0xff);
	            ytwind = 256*(b[i+18]&0xff)+(b[i+19]&0xff);
	            ybwind = 256*(b[i+20]&0xff)+(b[i+21]&0xff);
	        }
	    }
    }

    public byte[] scrambleGOCA(byte b[]) {
        int command;
        int length;

         // Works on a copy, so the caller's array keeps the original bytes.
         byte bn[] = new byte[b.length];
         System.arraycopy(b, 0, bn, 0, b.length);

         // Each step advances 2+length bytes. Length is -1 for one-byte commands, 0 for the
         // two-byte codes in BYTE2, and otherwise the length byte at i+1. A wrong length misreads
         // every later command.
         for (int i=0; i<bn.length; i+=2+length) {
            command = (bn[i] & 0xff);
            if (command == GNOP) {
                length = -1;    // single-byte command: advance by one
                continue;
            }
            if (command == 0xff) {
                length = -1;    // single-byte command: advance by one
                continue;
            }
            boolean found=false;
            for (int r=0; r<BYTE2.length; r++)
                if (BYTE2[r] == command) found=true;
            if (found) {
                length = 0;
                // Set Color gets a random value 1..7, and Set Marker Type gets 1..10.
                if (command == GSCOL) {
                    int color = (int)(1.0 + 7.0 * Math.random());
                    bn[i+1] = (byte)color;
                }
                else if (command == GSMT) {
                    int marker = (int)(1.0 + 10.0 * Math.random());
                    bn[i+1] = (byte)marker;
                }
            }
            else {
                length = bn[i+1] & 0xff;
                // Only the byte at i+3 is replaced, with 1..7.
                if (command == GSECOL) {
                    int color = (int)(1.0 + 7.0 * Math.random());
                    bn[i+3] = (byte)color;
                }
                else if (command == GSPCOL) {
                    // Sets process color values; the component values are
                    // altered only slightly.
                    for (int j=0; j<length-10; j++) {
                        // Components start 12 bytes into the command. Each moves by up to ±32 and
                        // is clamped to 0..255, so 250 may become 255 but never 256.
                        int val = bn[i+2+10+j] & 0xff;
                        int radius = 32;
                        int vary = random.nextInt(2*radius+1) - radius;
                        vary = Math.min(Math.max(val+vary,0),255);
                        bn[i+2+10+j] = (byte)vary;
                    }
                }
                else if (command == GSCP || command == GFARC) {
                    // Both commands carry an x,y pair right after the length byte.
                    int x = getShort(bn, i+2);
                    int y = getShort(bn, i+4);
                    int xx = vary(x, xlwind, xrwind);
                    int yy = vary(y, ybwind, ytwind);
                    bn[i+2] = (byte)(xx >> 8);
                    bn[i+3] = (byte)xx;
                    bn[i+4] = (byte)(yy >> 8);
                    bn[i+5] = (byte)yy;
                }
                else if (command == GBOX) {
                    scrambleBox(bn, i);
                }
                else if (command == GCBOX) {
                    // The corner sits at i+4, after two bytes that are left unchanged.
                    int x = getShort(bn, i+4);
                    int y = getShort(bn, i+6);
                    int xx = vary(x, xlwind, xrwind);
                    int yy = vary(y, ybwind, ytwind);
                    bn[i+4] = (byte)(xx >> 8);
                    bn[i+5] = (byte)xx;
                    bn[i+6] = (byte)(yy >> 8);
                    bn[i+7] = (byte)yy;
                }
                else if (command == GLINE || command == GCLINE ||       // Scramble points for
                         command == GMRK  || command == GCMRK  ||       // lines, markers and
                         command == GFLT  || command == GCFLT) {        // fillets.
                    scramblePoints(bn, i);
                }
                else if (command == GRLINE || command == GCRLINE) {     // Relative Line
                    scrambleRelativeLine(bn, i);
                }
                else if (command == GSAP) {     // Set Arc Parameters
                    scrambleSetArcParameters(bn, i);
                }
                else if (command == GPARC || command == GCPARC) {       // Partial arcs
                    scrambleArc(bn, i);
                }
                else if (command == GIMD) {     // Image Data
                    scrambleImageData(bn, i);
                }
            }

         }
         return bn;
    }

    // Scramble corner coordinates for Box (0xc0).
    private void scrambleBox(byte bn[], int i) {
        // Corners start at i+4; the two bytes after the length are left as they are.
        int x1 = getShort(bn, i+4);
        int y1 = getShort(bn, i+6);
        int x2 = getShort(bn, i+8);
        int y2 = getShort(bn, i+10);
        int xx1,xx2,yy1,yy2;
        // With x1 < x2, the first corner is bounded by x2 and the second by the new first corner,
        // so the first stays at or left of the second.
        if (x1<x2) {    // Keep the corners in the same order
            xx1 = vary(x1, xlwind, x2);
            xx2 = vary(x2, xx1, xrwind);
        }
        else {
            xx1 = vary(x1, x2, xrwind);
            xx2 = vary(x2, xlwind, xx1);
        }
        if (y1<y2) {
            yy1 = vary(y1, ybwind, y2);
            yy2 = vary(y2, yy1, ytwind);
        }
        else {
            yy1 = vary(y1, y2, ytwind);
            yy2 = vary(y2, ybwind, yy1);
        }
        bn[i+4] = (byte)(xx1 >> 8);
        bn[i+5] = (byte)xx1;
        bn[i+6] = (byte)(yy1 >> 8);
        bn[i+7] = (byte)yy1;
        bn[i+8] = (byte)(xx2 >> 8);
        bn[i+9] = (byte)xx2;
        bn[i+10] = (byte)(yy2 >> 8);
        bn[i+11] = (byte)yy2;
    }

    // Scramble coordinates in lines, fillets, markers, ...
    private void scramblePoints(byte bn[], int i) {
        int length = bn[i+1]&0xff;
        // Each point is 4 bytes, x then y; bytes past the last whole point are untouched.
        int npoints = length / 4;
        for (int j=0; j<npoints; j++) {
            int ind = i+2+4*j;
            int x1 = getShort(bn, ind);
            int y1 = getShort(bn, ind+2);
            int xx1 = vary(x1, xlwind, xrwind);
            int yy1 = vary(y1, ybwind, ytwind);
            bn[ind] = (byte)(xx1>>8);
            bn[ind+1] = (byte)xx1;
            bn[ind+2] = (byte)(yy1>>8);
            bn[ind+3] = (byte)yy1;
        }
    }

    // Scramble "set arc parameters" command
    private void scrambleSetArcParameters(byte bn[], int i) {
            int xmaj = getShort(bn, i+2);
            int ymin = getShort(bn, i+4);
            int xmin = getShort(bn, i+6);
            int ymaj = getShort(bn, i+8);

            // Each second value is bounded above by the new first value, so x0 <= x1 and y0 <= y1
            // whenever vary keeps to its range.
            int x1 = vary(xmaj, xmin, 2*xmaj);
            int x0 = vary(xmin, 0, x1);
            int y1 = vary(ymaj, ymin, 2*ymaj);
            int y0 = vary(ymin, 0, y1);
            bn[i+2] = (byte)(x1>>8);
            bn[i+3] = (byte)x1;
            bn[i+4] = (byte)(y0>>8);
            bn[i+5] = (byte)y0;
            bn[i+6] = (byte)(x0>>8);
            bn[i+7] = (byte)x0;
            bn[i+8] = (byte)(y1>>8);
            bn[i+9] = (byte)y1;
    }

    // Scramble xc,yc coordinates in an "arc" command.
    private void scrambleArc(byte bn[], int i) {
        int command = bn[i] & 0xff;
        int ind = 0;
        // The non-connected form starts with a position at i+2, so its center is at i+6. The
        // connected form's center is at i+2.
        if (command == GPARC) {
           ind = 6;
           int x1 = getShort(bn, i+2);
           int y1 = getShort(bn, i+4);
           int xx1 = vary(x1, xlwind, xrwind);
           int yy1 = vary(y1, ybwind, ytwind);
           bn[i+2] = (byte)(xx1>>8);
           bn[i+3] = (byte)xx1;
           bn[i+4] = (byte)(yy1>>8);
           bn[i+5] = (byte)yy1;
        }
        else ind = 2;

        // Arc center
        int xcent =  getShort(bn, i+ind);
        int ycent =  getShort(bn, i+ind+2);

        int xx1 = vary(xcent, xlwind, xrwind);
        int yy1 = vary(ycent, ybwind, ytwind);

        bn[i+ind] = (byte)(xx1 >> 8);
        bn[i+ind+1] = (byte)xx1;
        bn[i+ind+2] = (byte)(yy1 >> 8);
        bn[i+ind+3] = (byte)yy1;
    }

    // Scramble relative line command.
    private void scrambleRelativeLine(byte bn[], int i) {
        int command = bn[i] & 0xff;
        int length = bn[i+1] & 0xff;
        int ind= 2;
        if (command == GRLINE) {
           ind = 6;
           int x1 = getShort(bn, i+2);
           int y1 = getShort(bn, i+4);
           int xx1 = vary(x1, xlwind, xrwind);
           int yy1 = vary(y1, ybwind, ytwind);
           bn[i+2] = (byte)(xx1>>8);
           bn[i+3] = (byte)xx1;
           bn[i+4] = (byte)(yy1>>8);
           bn[i+5] = (byte)yy1;
        }
        // Offsets are signed byte pairs (dx, dy). Each is nudged by -3..3 and clamped to
        // -128..127, so the byte cast keeps the sign.
        for (int j=ind; j<length+2; j+=2) {
            int dx = bn[i+j];
            int dy = bn[i+j+1];
            int radius = 3;
            int deltax = random.nextInt(2*radius+1) - radius;
            int deltay = random.nextInt(2*radius+1) - radius;
            dx = Math.max(-128, Math.min(127, dx+deltax));
            dy = Math.max(-128, Math.min(127, dy+deltay));
            bn[i+j] = (byte)dx;
            bn[i+j+1] = (byte)dy;
        }
    }

    // Scramble the image data.  Set a certain number of randomly-chosen bits
    // to zero or 1 (same number that were present originally).
    private void scrambleImageData(byte bn[], int i) {
        int length = bn[i+1] & 0xff;
        int blen = 8 * length;      // Total number of bits in image data vector
        int nbits = 0;      // Number of one bits in this block

        // Count the number of one bits in this block.
        for (int k=0; k<length; k++) {
            int pixels = bn[i+2+k] & 0xff;
            for (int j=0; j<8; j++)
                if ((pixels & 1<<(7-j)) != 0) nbits++;
        }
        int mbits = nbits;      // Remaining number of bits to set
        // An all-zero block is left as it is.
        if (nbits == 0) return; // Don't want to scramble zeros

        // Set the one bits randomly, same number as originally.
        int nremain = blen;
        // Each bit is set with chance mbits/nremain, which forces exactly nbits ones. For example,
        // 5 ones among 16 bits stay 5 ones at new positions. The nremain>0 test keeps nextInt from
        // being called with 0.
        for (int k=0; k<length; k++) {
            int pixels = 0;
            for (int j=0; j<8; j++) {
                // Randomly set the remaining nbits with probability proportional to mbits, nremain.
                if (nremain>0 && mbits>0 &&
                        random.nextInt(nremain) < mbits) {
                    pixels |= 1<<(7-j);       // This is the OR operation; 1<<(7-j) is the mask
                    mbits--;                // One fewer bit remains to be set
                }
                nremain--;              // This bit absolutely set or not
            }
            bn[i+2+k] = (byte)pixels;     // Store into the image data
        }
    }


    private int getShort(byte b[], int i) {
        int i1 = b[i]&0xff, i2 = b[i+1]&0xff;
        // Reads a big-endian signed 16-bit value: 0xFF 0xFE gives 32766 - 32768 = -2.
        int temp = 256 * (i1 & 0x7f) + (i2 & 0xff);
        if (i1 > 127)
            temp -= 32768;
        return temp;
    }


    /**
     * Draws a box over the whole window with both diagonals, each coordinate written high byte
     * first. The two bytes after the box length precede the corners, matching the layout
     * scrambleBox reads.
     */
    public byte[] getEmptyGOCA() {
         byte bn[] = new byte[] {
             (byte)GBOX, 10,   // box
             32, 0,
             (byte)(xlwind>>8), (byte)(xlwind%256),          // first corner: (xlwind, ybwind)
             (byte)(ybwind>>8), (byte)(ybwind%256),
             (byte)(xrwind>>8), (byte)(xrwind%256),          // second corner: (xrwind, ytwind)
             (byte)(ytwind>>8), (byte)(ytwind%256),

             (byte)GLINE, 8,  // line
             (byte)(xlwind>>8), (byte)(xlwind%256), (byte)(ybwind>>8), (byte)(ybwind%256), // Diagonal from lower-left
             (byte)(xrwind>>8), (byte)(xrwind%256), (byte)(ytwind>>8), (byte)(ytwind%256), // to upper-right

             (byte)GLINE, 8,  // line
             (byte)(xrwind>>8), (byte)(xrwind%256), (byte)(ybwind>>8), (byte)(ybwind%256), // Diagonal from lower-right
             (byte)(xlwind>>8), (byte)(xlwind%256), (byte)(ytwind>>8), (byte)(ytwind%256), // to upper-left
         };
         return bn;
    }


    private int vary(int z, int zlow, int zhigh) {
        // These checks only print; the value is still varied.
        if (zlow >= zhigh)
            System.out.println("vary(" + z + "," + zlow + "," + zhigh + ") called from " + DebugUtil.getCaller());
        if (z < zlow)
            System.out.println("vary(): Found z (" + z + ") < zlow (" + zlow + ")");
        if (z > zhigh)
            System.out.println("vary(): Found z (" + z + ") > zhigh (" + zhigh + ")");

        // Range too narrow to jitter: use its midpoint.
        int xdim = zhigh - zlow;
        // A range under 10 units returns its midpoint whatever z is, e.g. vary(7, 0, 4) gives 2.
        if (xdim < 10)
            return (zhigh+zlow)/2;

        // Upper limit of the jitter is 10% of the range.
        int maxdelta = 10 * xdim / 100;

        // Jitter the value, retrying until it lies within [zlow, zhigh].
        int xnew = zlow - 1;
        int ntries = 0;
        // Each draw is Gaussian with a standard deviation of a tenth of the range, and it is
        // capped only from above at maxdelta. A draw outside [zlow, zhigh] is retried. For 0..1000
        // with z=500, the deviation is 100 and xnew is at most 600.
        while (xnew < zlow || xnew > zhigh) {
            int delta = (int)(xdim * random.nextGaussian() / (10.));
            delta = Math.min(delta, maxdelta);
            xnew = z + delta;
            // At most 13 draws are tried, and on the next pass z is returned unchanged. The result
            // can therefore lie outside the range when z already did.
            if (ntries++ > 12) {
               // Just give up
               xnew = z;
               break;
            }
        }
        return xnew;
    }

    /**
     * Hex dump with two uppercase digits per byte, space-separated: {0x0A, 0xFF} gives "0A FF".
     */
    private static String format(byte[] b, int start, int len) {
        StringBuffer buf = new StringBuffer();
        for (int i=0; i<len; ++i) {
            if (i > 0) buf.append(' ');
            int c = b[start+i] & 0xff;
            if (c < 16) buf.append('0');
            buf.append(Integer.toHexString(c).toUpperCase());
        }
        return new String(buf);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: GOCAScrambler <infile> <outfile>");
            // Any argument count other than two ends the program with status 119.
            System.exit(119);
        }
        File f = new File(args[0]);
	    DataInputStream dis = new DataInputStream (new FileInputStream (f));
        byte b[] = new byte[(int)f.length()];
        dis.readFully(b);

        // The window here comes from HtGOCAUtils.getExtent, not from gdd or wgc.
        HtGOCAExtent extent = HtGOCAUtils.getExtent(b);
        GOCAScrambler gs = new GOCAScrambler();
        gs.xlwind = extent.xleft;
        gs.xrwind = extent.xright;
        gs.ybwind = extent.ybottom;
        gs.ytwind = extent.ytop;
        byte[] b2 = gs.scrambleGOCA(b);
        FileOutputStream fos = new FileOutputStream(args[1]);
        fos.write(b2);
        fos.close();
        dis.close();
    }
}
