/*
 * Forwards bytes to the wrapped stream and, after each write, reports the running total to the
 * listener.
 */
package com.solvelin.wpcasa.uploadimg;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream extends FilterOutputStream{
	private final ProgressListener listener;
	final ProgressMultipartEntity entity;
	private long bytesWritten;

	public ProgressOutputStream(ProgressMultipartEntity entity, OutputStream out, ProgressListener listener){
		super(out);
		this.entity = entity;
		this.listener = listener;
		bytesWritten = 0;
	}

	@Override
	public void write(int oneByte) throws IOException {
		out.write(oneByte);
		bytesWritten ++;
		listener.onProgress(bytesWritten);
	}

	/**
	 * The block is forwarded whole rather than byte by byte through write(int). The count grows by
	 * length, so a 40-byte write followed by a 60-byte write reports 40, then 100.
	 */
	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		out.write(buffer, offset, length);
		bytesWritten += length;
		listener.onProgress(bytesWritten);
	}
}
