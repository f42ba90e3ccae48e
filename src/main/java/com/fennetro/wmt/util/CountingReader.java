/*
 * Wraps a Reader, counts in mPosition the characters delivered through read(char[],int,int), and
 * adds readLine. readLine accepts \n, \r\n or a lone \r as a line end. After a lone \r, the
 * character that follows is held in mCharBuffer and handed out first by the next read.
 */
package com.fennetro.wmt.util;

import java.io.IOException;
import java.io.Reader;

public class CountingReader extends Reader {
	
	private static final int EMPTY_CHAR_BUFFER = -1;

	private Reader mReader;
	private long mPosition = 0;
    
    //distorts the results of calls to position, so use carefully
    int mCharBuffer = EMPTY_CHAR_BUFFER;
	
	public CountingReader(Reader in) {
		mReader = in;
	}

	@Override
	public void close() throws IOException {
		mReader.close();
	}
	
	public long getPosition() {
		return mPosition;
	}

	@Override
	public int read(char[] buf, int offset, int count) throws IOException {
		int res;

		if (count == 0) {
			res = 0;
		} else {
			// The held character fills buf[offset] first. If the wrapped reader is at its end, the
			// result is still 1.
			if (mCharBuffer != EMPTY_CHAR_BUFFER) {
			    res = 1;
				buf[offset] = (char) mCharBuffer;
				mCharBuffer = EMPTY_CHAR_BUFFER;
                //read the rest of the characters, if any are needed
				if (count > 1) {
					int tmp = mReader.read(buf, offset + 1, count - 1);
					if (tmp > 0) res += tmp;
				}
			} else {
                res = mReader.read(buf, offset, count);
			}
			// End of stream (-1) leaves mPosition unchanged.
			if (res >= 0) {
			    mPosition += res;
			}
		}
		return res;
	}
	
    public String readLine() throws IOException {
        String res = "";
        boolean eof = true;
        boolean waitNewLine = false;
        int ch;
        
        // read() goes through read(char[],int,int) one character at a time, so the held character
        // and the count are handled there.
        while ((ch = read()) >= 0) { 
            eof = false;
            if (ch == '\n') {
            	//\n or \r\n encountered - terminate the line
                return res;
            }
            if (waitNewLine) {
            	// \r not followed by \n encountered - save the char and exit
            	mCharBuffer = ch;
            	return res;
            }
            if (ch == '\r') {
            	waitNewLine = true;
            	continue;
            }
            res += (char) ch;
        }
        // Returns null only when the stream ended before any character was read. For example,
        // "ab\rcd" yields "ab" and holds 'c', and a trailing lone \r yields "".
        if (eof) res = null;
        
        return res;
    }
	
}
