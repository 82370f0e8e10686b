/*
 * Copies an IPDS print stream, plain or wrapped in LTS records, from one file to another while
 * rewriting selected commands to hide their text or images. process takes one frame at a time from
 * getNextIPDS or getNextLTS, which join consecutive records of the same command and hold one
 * lookahead record in the field next, and then dispatches on the command code. Most rewrites
 * gather the payload of all joined records with getContentBytes and write the result back into the
 * same record slots with setContentBytes, so frame sizes and length fields stay unchanged. WI2, WG
 * in empty mode and WIC are instead replaced by newly built commands. State carried from frame to
 * frame covers the current location, the bar code type and modifier from WBCC, the GOCA scrambler
 * from WGC and the skipping flag that drops image commands up to END.
 */
package com.fenlavik.testtools.hidetext;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Counters such as nread, nwrite, nsf and npages, the n-prefixed hide counts, the maps and the
 * text scrambler used below come from AbstractHandler.
 */
class IPDSHandler extends AbstractHandler {

    private static final int DEBUG = 0;
    /**
     * LTS record codes read at bytes 2-3 of an LTS record; a DATA record carries an IPDS command
     * from byte 4, and a CONTINUE record carries more bytes of the preceding command after its
     * 4-byte prefix.
     */
    private static final int CONTINUE = 0x0000;
    private static final int DATA = 0x0001;
    /**
     * Flag bit in the command's fifth byte; when set, the command header is two bytes longer, 7
     * instead of 5 in IPDS and 11 instead of 9 in LTS.
     */
    private static final int MCID = 0x40;
    private static final int NOP = 0xD603, WT = 0xD62D, XOA = 0xD633, WIC = 0xD63D, WIC2 = 0xD63E;
    private static final int WI2 = 0xD64E, WBCC = 0xD680, WBC = 0xD681, WGC = 0xD684;
    private static final int WG = 0xD685, XOH = 0xD68F, BP = 0xD6AF, BPS = 0xD65F;
    private static final int BO = 0xD6DF, EP = 0xD6BF, END = 0xD65D;
    private final File ifile;
    private final File ofile;
    /**
     * Input size is taken once here; process divides nread by it for the progress percentage.
     */
    private final long inlength;
    private final int debug;
    private final boolean xioca;
    private final boolean xim;
    private final int gocamode;
    private final boolean sbcoca;
    /**
     * plocation, glocation and nlocation are bitmasks ANDed with the current location; text is
     * rewritten only when they share a bit.
     */
    private final int plocation;
    private final int glocation;
    private final int nlocation;
    private final ArrayList<Rule> nopmap;
    private final String nopenc;
    private final boolean lts;

    IPDSHandler(File input, File output, final boolean isLts, final int debug, 
        final boolean xioca, final boolean xim, final int gocamode, final boolean sbcoca, 
        final int plocation, final ArrayList<Rule> ptocamap, final String ptocaencoding, 
        final int glocation, final ArrayList<Rule> gocamap, final String gocaencoding, 
        final int nlocation, final ArrayList<Rule> nopmap, final String nopencoding, 
        final int tlocation, final ArrayList<Rule> tlemap, final String tleencoding, 
        final boolean cache, final String[] exclude, final long seed) {
        super(ptocamap, ptocaencoding, gocamap, gocaencoding, cache, exclude, seed);
        this.ifile = input;
        this.ofile = output;
        this.inlength = ifile.length();
        this.lts = isLts;
        // A negative debug level becomes 0; levels above 2 print every command read.
        this.debug = Math.max(debug, 0);
        this.xioca = xioca;
        this.xim = xim;
        this.gocamode = gocamode;
        this.sbcoca = sbcoca;
        this.plocation = plocation;
        this.glocation = glocation;
        this.nlocation = nlocation;
        this.nopmap = nopmap;
        this.nopenc = nopencoding;
    }

    public void process(HtTask task) throws IOException {
        // Set by a rewritten WIC and cleared at the next END; while it is set, frames are not
        // written.
        boolean skipping = false;
        DataInputStream dis = new DataInputStream(new FileInputStream(ifile));
        FileOutputStream fos = new FileOutputStream(ofile);
        // A scrambler exists from the start so a WG arriving before any WGC still has one.
        GOCAScrambler gocaScrambler = new GOCAScrambler();
        IMScrambler imScrambler = null;
        // -1 means no WBCC has been seen since the last END, and WBC commands are then left as
        // they are.
        int bcType = -1;
        int bcMod = -1;
        int location = IHideText.HEADER;
        // Runs until input ends or the task is canceled; after a cancel the output holds only the
        // frames written so far.
        while (task == null || !task.isCanceled()) {
            byte[] frame = lts ? getNextLTS(dis) : getNextIPDS(dis);
            if (frame == null) {
                break;
            }
            if (task != null) {
                // Example: 50,000 of 200,000 input bytes read gives 25.
                task.setPercent((int) (100L * nread / inlength));
            }
            // A bare 0xFFFF LTS record holds no command; it is copied as it is.
            if (frame.length == 2) {
                write(fos, frame);
                continue;
            }
            // In LTS frames the IPDS command follows the 4-byte LTS prefix, so its code sits at
            // bytes 6-7 instead of 2-3.
            int code = lts ? (256 * (frame[6] & 255) + (frame[7] & 255)) : (256 * (frame[2] & 255) + (frame[3] & 255));
            if (debug > 2) System.out.println("Read " + Integer.toHexString(code).toUpperCase() + ", length = " + frame.length);
            if (task != null && code == BP) {
                int ipage = -1;
                // BP frames of exactly 9 or 11 bytes carry the page number in their last three
                // bytes; any other length leaves the subtask unchanged.
                if (frame.length == 9) {
                    ipage = 65536 * (frame[6] & 255) + 256 * (frame[7] & 255) + (frame[8] & 255);
                } else if (frame.length == 11) {
                    ipage = 65536 * (frame[8] & 255) + 256 * (frame[9] & 255) + (frame[10] & 255);
                }
                if (ipage != -1) {
                    task.setSubtask("Page " + ipage);
                }
            }
            // Any command other than NOP, XOA and XOH moves location to RESOURCES; the BP check
            // below runs after this, so a BP frame itself ends in DOCUMENT.
            if (code != NOP && code != XOA && code != XOH) {
                location = IHideText.RESOURCES;
            }
            if (code == BP) {
                ++npages;
                location = IHideText.DOCUMENT;
            } else if (code == WI2 && xioca) {
                // The whole WI2 frame, possibly several merged commands, is replaced by one WI2
                // command holding the image data of GRAYIOCA, after an LTS prefix in LTS input.
                int length = GRAYIOCA.length - 3;
                // Example: a 108-byte GRAYIOCA gives length 105, a 5-byte command header plus 100
                // data bytes taken from offset 8, with an LTS length field of 107.
                byte[] start = new byte[]{(byte) ((length + 2) / 256), (byte) ((length + 2) % 256), 0, 1,
                    (byte) (length / 256), (byte) (length % 256), (byte) 0xD6, 0x4E, 0};
                write(fos, lts ? start : Arrays.copyOfRange(start, 4, start.length));
                write(fos, Arrays.copyOfRange(GRAYIOCA, 8, GRAYIOCA.length));
                ++nxioca;
                continue;
            } else if (code == WBCC && sbcoca) {
                // Type and modifier come from content bytes 12 and 13 and stay in force for later
                // WBC commands until END resets them.
                byte[] bcHeader = getContentBytes(frame);
                bcType = (bcHeader[12] & 255);
                bcMod = (bcHeader[13] & 255);
            } else if (code == WBC && sbcoca && bcType != -1) {
                byte[] bcContents = getContentBytes(frame);
                hideBCOCAText(bcContents, bcType, bcMod);
                setContentBytes(frame, bcContents);
            } else if (code == WT && ptocamap != null && (location & plocation) != 0) {
                byte[] contents = getContentBytes(frame);
                // scanPTOCA works on the gathered array, which is then copied back record by
                // record.
                scanPTOCA(contents);
                setContentBytes(frame, contents);
            } else if (code == WGC && (gocamode == IHideText.GOCACOMMANDS || gocamode == IHideText.GOCAEMPTY)) {
                // Each WGC starts a new scrambler fed with its content, so later WG commands
                // follow the most recent WGC.
                gocaScrambler = new GOCAScrambler();
                gocaScrambler.wgc(getContentBytes(frame));
            } else if (code == WG && gocamode != 0) {
                if (gocamode == IHideText.GOCAEMPTY) {
                    byte[] emptyGoca = gocaScrambler.getEmptyGOCA();
                    // 21 is the 19-byte non-LTS header plus the 2-byte end. Example: a 10-byte
                    // empty GOCA gives totalLength 31 and segLength 12, and a 31-byte command in
                    // IPDS output or 35 bytes in LTS output.
                    int totalLength = emptyGoca.length + 21;
                    int segLength = emptyGoca.length + 2;
                    byte[] start;
                    if (lts) {
                        // LTS prefix: the length is totalLength + 2, because the record is the
                        // command plus 4 bytes minus the 2 uncounted length bytes. That is
                        // followed by the DATA code 0x0001.
                        start = new byte[]{(byte) ((totalLength + 2) / 256), 
                            (byte) ((totalLength + 2) % 256), 0, 1, (byte) (totalLength / 256), 
                            (byte) (totalLength % 256), (byte) 0xD6, (byte) 0x85, 0, 0x70, 0x0C, 0, 0, 
                            0, 0, 0, 0x10, (byte) (segLength / 256), (byte) (segLength % 256), 0, 0, 0, 0};
                    } else {
                        start = new byte[]{(byte) (totalLength / 256), (byte) (totalLength % 256), 
                            (byte) 0xD6, (byte) 0x85, 0, 0x70, 0x0C, 0, 0, 0, 0, 0, 0x10, 
                            (byte) (segLength / 256), (byte) (segLength % 256), 0, 0, 0, 0};
                    }
                    // These 2 bytes are counted in totalLength, so they must come last, after the
                    // empty GOCA data.
                    byte[] end = new byte[]{0x71, 0};
                    byte[] bytes = new byte[emptyGoca.length + start.length + end.length];
                    System.arraycopy(start, 0, bytes, 0, start.length);
                    System.arraycopy(emptyGoca, 0, bytes, start.length, emptyGoca.length);
                    System.arraycopy(end, 0, bytes, start.length + emptyGoca.length, end.length);
                    write(fos, bytes);
                    ++nxgoca;
                    continue;
                }
                // gocamode 2 scrambles, with an optional scan first. Any other nonzero value only
                // scans, subject to gocamap and glocation.
                if (gocamode == IHideText.GOCACOMMANDS) {
                    byte[] contents = getContentBytes(frame);
                    if (gocamap != null && (location & glocation) != 0) {
                        scanGOCA(contents);
                    }
                    // The scrambled result goes back through setContentBytes, which fills exactly
                    // the frame's payload slots, so it must be at least as long as the original
                    // content.
                    byte[] goca = gocaScrambler.scrambleGOCA(contents);
                    setContentBytes(frame, goca);
                    ++nxgoca;
                } else if (gocamap != null && (location & glocation) != 0) {
                    byte[] contents = getContentBytes(frame);
                    scanGOCA(contents);
                    setContentBytes(frame, contents);
                } 
            } else if (code == WIC && xim) {
                // The new image control goes in place of this one; the WI commands up to the
                // END are left out.
                imScrambler = new IMScrambler();
                // The scrambler's replacement commands are written at once; the WIC frame itself
                // is not, because skipping is set next.
                imScrambler.wic(getContentBytes(frame));
                write(fos, imScrambler.getIPDS(lts));
                ++nim;
                skipping = true;
            } else if (code == NOP && nopmap != null && (location & nlocation) != 0) {
                byte[] contents = getContentBytes(frame);
                byte[] hidden = convert(textscrambler.scramble(convert(contents, nopenc), nopmap), nopenc);
                // hidden must hold at least contents.length bytes; any extra is dropped so the
                // frame keeps its size.
                System.arraycopy(hidden, 0, contents, 0, contents.length);
                setContentBytes(frame, contents);
                // Counts payload bytes scrambled in NOP commands, not whole commands.
                nnop += contents.length;
            }
            // END is written even while skipping, so a dropped image still has its closing command
            // in the output.
            if (!skipping || code == END) {
                write(fos, frame);
            }
            // END clears both the skip state and the bar code state, so a later WBC needs a new
            // WBCC.
            if (code == END) {
                skipping = false;
                bcType = -1;
                bcMod = -1;
            }
        }
        // The streams are closed only after the loop ends, whether by end of input or cancel.
        fos.flush();
        fos.close();
        dis.close();
        if (task != null) {
            task.setPercent(100);
        }
    }
    
    /**
     * Lookahead record read by getNextIPDS or getNextLTS that did not belong to the frame being
     * built; the next call starts from it instead of reading.
     */
    private byte[] next = null;

    /**
     * Joins a record with every directly following record of the same command code and returns
     * null only at end of input. Example: three WT records in a row become one frame, and a
     * following NOP waits in next.
     */
    private byte[] getNextIPDS(DataInputStream stream) throws IOException {
        byte[] record;
        if (next != null) {
            record = next;
            next = null;
        } else {
            record = getNextOneIPDS(stream);
        }
        if (record == null) {
            return null;
        }
        ArrayList<byte[]> list = new ArrayList<byte[]>();
        int code = 256 * (record[2] & 255) + (record[3] & 255);
        list.add(record);
        while (true) {
            byte[] candidate = getNextOneIPDS(stream);
            if (candidate == null) {
                break;
            }
            int candidateCode = 256 * (candidate[2] & 255) + (candidate[3] & 255);
            if (code == candidateCode) {
                list.add(candidate);
            } else {
                next = candidate;
                break;
            }
        }
        return HideTextUtils.listToBytes(list);
    }

    /**
     * The length field counts its own two bytes, so 0x0010 gives a 16-byte record. End of input
     * between the two length bytes throws EOFException, as does readFully when the record is cut
     * short; a length below 2 ends in a runtime exception.
     */
    private byte[] getNextOneIPDS(DataInputStream stream) throws IOException {
        int first = stream.read();
        if (first == -1) {
            return null;
        }
        int second = stream.read();
        if (second == -1) {
            throw new EOFException();
        }
        int length = 256 * first + second;
        byte[] result = new byte[length];
        result[0] = (byte) first;
        result[1] = (byte) second;
        stream.readFully(result, 2, length - 2);
        nread += length;
        ++nsf;
        return result;
    }

    /**
     * A 0xFFFF record or any non-DATA record is returned alone. A DATA record is joined with
     * following CONTINUE records and DATA records of the same IPDS code; any other record,
     * including 0xFFFF, which gets code -1 here, is kept in next.
     */
    private byte[] getNextLTS(DataInputStream stream) throws IOException {
        byte[] record;
        if (next != null) {
            record = next;
            next = null;
        } else {
            record = getNextOneLTS(stream);
        }
        if (record == null) {
            return null;
        }
        if (record.length == 2) {
            return record;
        }
        int ltsCode = 256 * (record[2] & 255) + (record[3] & 255);
        if (ltsCode != DATA) {
            return record;
        }
        int ipdsCode = 256 * (record[6] & 255) + (record[7] & 255);
        ArrayList<byte[]> list = new ArrayList<byte[]>();
        list.add(record);
        while (true) {
            byte[] candidate = getNextOneLTS(stream);
            if (candidate == null) {
                break;
            }
            int ltsCode2 = candidate.length == 2 ? -1 : 256 * (candidate[2] & 255) + (candidate[3] & 255);
            if (ltsCode2 != DATA && ltsCode2 != CONTINUE) {
                next = candidate;
                break;
            }
            if (ltsCode2 == DATA) {
                int ipdsCode2 = 256 * (candidate[6] & 255) + (candidate[7] & 255);
                if (ipdsCode2 != ipdsCode) {
                    next = candidate;
                    break;
                }
            }
            list.add(candidate);
        }
        return HideTextUtils.listToBytes(list);
    }

    /**
     * The LTS length field excludes its own two bytes, so 0x0009 gives an 11-byte record. A 0xFFFF
     * pair is returned as a 2-byte record with no body, counted in nread but not in nsf.
     */
    private byte[] getNextOneLTS(DataInputStream stream) throws IOException {
        int first = stream.read();
        if (first == -1) {
            return null;
        }
        int second = stream.read();
        if (second == -1) {
            throw new EOFException();
        }
        if (first == 255 && second == 255) {
            nread += 2;
            return new byte[]{(byte) first, (byte) second};
        }
        int length = 2 + 256 * first + second;
        byte[] result = new byte[length];
        result[0] = (byte) first;
        result[1] = (byte) second;
        stream.readFully(result, 2, length - 2);
        nread += length;
        ++nsf;
        return result;
    }

    private byte[] getContentBytes(byte[] data) {
        return lts ? getLTSContentBytes(data) : getIPDSContentBytes(data);
    }

    /**
     * Each record has a 5-byte header of length, code and flag, or 7 bytes with the MCID bit.
     * Example: length 12 with flag 0 yields bytes 5 to 11, seven payload bytes; a single record
     * returns its payload directly.
     */
    private byte[] getIPDSContentBytes(byte[] data) {
        int length = 256 * (data[0] & 255) + (data[1] & 255);
        int flag = (data[4] & 255);
        int headlen = ((flag & MCID) == 0) ? 5 : 7;
        byte[] part = new byte[length - headlen];
        System.arraycopy(data, headlen, part, 0, length - headlen);
        if (length == data.length) {
            return part;
        }
        ArrayList<byte[]> list = new ArrayList<byte[]>();
        list.add(part);
        int index = length;
        while (index < data.length) {
            length = 256 * (data[index] & 255) + (data[index + 1] & 255);
            flag = (data[index + 4] & 255);
            headlen = ((flag & MCID) == 0) ? 5 : 7;
            part = new byte[length - headlen];
            System.arraycopy(data, index + headlen, part, 0, length - headlen);
            list.add(part);
            index += length;
        }
        return HideTextUtils.listToBytes(list);
    }

    /**
     * The first record is always read as DATA, so its header is 9 or 11 bytes; later CONTINUE
     * records add everything after their 4-byte prefix, and any other later record is read as
     * DATA.
     */
    private byte[] getLTSContentBytes(byte[] data) {
        int length = 2 + 256 * (data[0] & 255) + (data[1] & 255);
        int flag = (data[8] & 255);
        int headlen = ((flag & MCID) == 0) ? 9 : 11;
        byte[] part = new byte[length - headlen];
        System.arraycopy(data, headlen, part, 0, length - headlen);
        if (length == data.length) {
            return part;
        }
        ArrayList<byte[]> list = new ArrayList<byte[]>();
        list.add(part);
        int index = length;
        while (index < data.length) {
            length = 2 + 256 * (data[index] & 255) + (data[index + 1] & 255);
            int ltsCmd = 256 * (data[index + 2] & 255) + (data[index + 3] & 255);
            if (ltsCmd == CONTINUE) {
                part = new byte[length - 4];
                System.arraycopy(data, index + 4, part, 0, length - 4);
            } else {
                flag = (data[index + 8] & 255);
                headlen = ((flag & MCID) == 0) ? 9 : 11;
                part = new byte[length - headlen];
                System.arraycopy(data, index + headlen, part, 0, length - headlen);
            }
            list.add(part);
            index += length;
        }
        return HideTextUtils.listToBytes(list);
    }

    private void setContentBytes(byte[] data, byte[] contents) {
        if (lts) {
            setLTSContentBytes(data, contents);
        } else {
            setIPDSContentBytes(data, contents);
        }
    }

    /**
     * Walks the same records as getIPDSContentBytes and copies consecutive slices of contents into
     * each payload slot, so contents must be at least as long as all payloads together; record
     * lengths never change.
     */
    private void setIPDSContentBytes(byte[] data, byte[] contents) {
        int index = 0;
        int cindex = 0;
        while (index < data.length) {
            int length = 256 * (data[index] & 255) + (data[index + 1] & 255);
            int flag = (data[index + 4] & 255);
            int headlen = ((flag & MCID) == 0) ? 5 : 7;
            int len = length - headlen;
            System.arraycopy(contents, cindex, data, index + headlen, len);
            index += length;
            cindex += len;
        }
    }

    /**
     * DATA records take their slice after a 9 or 11-byte header and every other record after its
     * 4-byte prefix, matching the way getLTSContentBytes gathered the payload.
     */
    private void setLTSContentBytes(byte[] data, byte[] contents) {
        int index = 0;
        int cindex = 0;
        while (index < data.length) {
            int length = 2 + 256 * (data[index] & 255) + (data[index + 1] & 255);
            int code = 256 * (data[index + 2] & 255) + (data[index + 3] & 255);
            if (code == DATA) {
                int flag = (data[index + 8] & 255);
                int headlen = ((flag & MCID) == 0) ? 9 : 11;
                int len = length - headlen;
                System.arraycopy(contents, cindex, data, index + headlen, len);
                index += length;
                cindex += len;
            } else {
                System.arraycopy(contents, cindex, data, index + 4, length - 4);
                index += length;
                cindex += length - 4;
            }
        }
    }

    /**
     * nwrite counts every byte sent to the output, including replacement commands.
     */
    private void write(FileOutputStream fos, byte[] sf) throws IOException {
        fos.write(sf);
        nwrite += sf.length;
    }
}
