/*
 * Reports upload progress by wrapping the destination stream in a new ProgressOutputStream on each
 * writeTo call. Every byte the parent class writes therefore passes through the listener. Because
 * each call builds a new stream, the byte count restarts at zero for each write of the entity.
 */
package com.solvelin.wpcasa.uploadimg;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultipartEntity extends MultipartEntity{

	private final ProgressListener listener;

	public ProgressMultipartEntity(HttpMultipartMode mode, ProgressListener listener){
         super(mode);
		this.listener = listener;
	}

	@Override
    public void writeTo(OutputStream outStream) throws IOException {
		super.writeTo(new ProgressOutputStream(this, outStream , listener));
    }

}
