/*
 * Streams a file as an HTTP request body while reporting upload progress. writeTo wraps the
 * connection's output stream in a counting stream, which passes each write through and then calls
 * the progress callback with the running byte count and the file size read at construction.
 */
package com.brivelor.cloud.storage.engine;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.FileEntity;

public class CountingFileEntity extends FileEntity {
	private long totalSize;
	private _HttpProgressCallback progressCallback;

	public CountingFileEntity(File file, String contentType,
			_HttpProgressCallback progressCallback) {
		super(file, contentType);
		// The size is captured once here, so a file that grows or shrinks afterwards still reports
		// this total.
		this.totalSize = file.length();
		this.progressCallback = progressCallback;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new CountingOutputStream(outstream, totalSize,
				progressCallback));
	}

	public static class CountingOutputStream extends FilterOutputStream {
		private long totalSize;
		private final _HttpProgressCallback progressCallback;
		private long bytesWritten;

		public CountingOutputStream(final OutputStream out, long totalSize,
				final _HttpProgressCallback progressCallback) {
			super(out);
			this.progressCallback = progressCallback;
			this.bytesWritten = 0;
			this.totalSize = totalSize;
		}

		@Override
		public void write(byte[] buffer, int offset, int length)
				throws IOException {
			// Delegates straight to the wrapped stream instead of the FilterOutputStream default,
			// which loops through write(int) per byte and would count each byte twice.
			out.write(buffer, offset, length);
			bytesWritten += length;
			if (progressCallback == null) {
				return;
			}
			progressCallback.onProgress(bytesWritten, totalSize);
		}

		@Override
		public void write(int oneByte) throws IOException {
			out.write(oneByte);
			bytesWritten++;
			if (progressCallback == null) {
				return;
			}
			progressCallback.onProgress(bytesWritten, totalSize);
		}
	}
}
