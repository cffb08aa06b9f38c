package com.milerio.license.moas;

import java.io.IOException;
import java.io.InputStream;

/**
 * Filters out the UTF-8 BOM (Byte Order Mark) header from an input stream.
 */
public class Utf8BomInputStream extends InputStream {
    
    private final static int BOM_SIZE = 3;
    
	private InputStream stream;
	
	private byte[] bom;
	
	/**
	 * -1 until the first read checks for a BOM. 0 to BOM_SIZE-1 while buffered non-BOM bytes are
	 * replayed. BOM_SIZE+1 once the BOM has been skipped.
	 */
	private int offset; 
	

	/**
	 * Creates an input stream based on the provided one. The stream should not be used,
	 * but through this class.
	 * @param in Input stream.
	 */
	public Utf8BomInputStream(InputStream in) {
		this.stream = in;
		this.bom = null;
		this.offset = -1;
	}

	@Override
	public void close() throws IOException {
		if (stream != null) {
			stream.close();
			// Clearing the reference makes a second close do nothing.
			stream = null;
		}
	}

	@Override
	public int read() throws IOException {
		if (offset < 0) 
			checkBom();

		return (offset < BOM_SIZE) 
			? bom[offset++] & 0xFF 
			: stream.read();
	}

	@Override
	public int read(byte[] buff) throws IOException {
		return read(buff, 0, buff.length);
	}

	@Override
	public int read(byte[] buff, int offset, int len) throws IOException {
		if (this.offset < 0) 
			checkBom();
		
		if (this.offset < BOM_SIZE)
		{
			// While replaying, a read returns only the remaining buffered bytes, possibly fewer
			// than len, so callers must keep reading.
			int count = bom.length - this.offset;
			if (count > len) count = len;
			System.arraycopy(bom, this.offset, buff, offset, count);
			this.offset += count;
			return count;
		}
		else
			return stream.read(buff, offset, len);
	}

	private boolean checkBom() throws IOException {
		boolean isBom = false;
		if (offset < BOM_SIZE) {
			bom = new byte[BOM_SIZE];
			stream.read(bom);
			
			// UTF-8 BOM: EF BB BF
			if ((bom[0] == (byte) 0xEF) 
					&& (bom[1] == (byte) 0xBB)
					&& (bom[2] == (byte) 0xBF)) {
				offset = BOM_SIZE+1; // Skip BOM
				bom = null;
				
				isBom = true;
			} else {
				offset = 0; // No BOM (read into bom[] buffer)
			}
		}
		
		return isBom;
	}
}
