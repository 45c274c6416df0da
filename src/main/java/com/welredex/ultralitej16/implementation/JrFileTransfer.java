package com.welredex.ultralitej16.implementation;

import com.welredex.ml16.uljclient.sync.SyncClientException;
import com.welredex.ultralitej16.ULjException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class JrFileTransfer extends JrMLTransfer {
	private JrFTFile _tempFile;
	private JrFTFile _destFile;

	public JrFileTransfer(String serverFileName, int streamType,
			String userName, String version) throws ULjException {
		super(serverFileName, streamType, userName, version);
	}

	// initialize the transfer if there's a problem throw an
	// exception
	protected final byte[] initLocalStore() throws ULjException {
		byte[] hash = null;

		// if we have empty strings here we need to null them for processing
		// down the line the check is against null
		if (_localFileName != null && _localFileName.length() == 0)
			_localFileName = null;
		if (_localPath != null && _localPath.length() == 0)
			_localPath = null;

		// set the local file name
		if (_localFileName == null)
			_localFileName = _serverFileName;

		if (_localPath != null) {
			// if supplied, verify it's a directory
			try {
				JrFTFile path = JrFTFile.newInstance(_localPath);
				try {
					if (!path.isDirectory())
						localIOError(_localPath);
				} finally {
					path.close();
				}
			} catch (IOException e) {
				localIOError(_localPath);
			}
		}

		try {
			// get a handle to the file
			String tempFileName = _localFileName + '~';
			_destFile = JrFTFile.newInstance(_localPath, _localFileName);
			_tempFile = JrFTFile.newInstance(_localPath, tempFileName);

			if (_upload) {
				// calculate the md5 hash
				if (!_destFile.exists())
					localIOError(_localFileName);

				_startingFileSize = _destFile.fileSize();
				hash = calculateHash(_destFile);
			} else {
				// this is a download
				if (_resume && _tempFile.exists()) {
					// download to temp file
					_startingFileSize = _tempFile.fileSize();
					hash = calculateHash(_tempFile);
				} else if (_destFile.exists()) {
					// file exists and resume not specified simply override
					// existing count
					_startingFileSize = _destFile.fileSize();
					hash = calculateHash(_destFile);
				} else {
					// no file exists;
					_startingFileSize = 0;
					hash = calculateHash(null);
				}
			}
		} catch (IOException e) {
			localIOError(_localFileName);
		}

		return hash;
	}

	protected final void updateLocalStore(boolean append, long ourHashSize,
			InputStream in) throws IOException, SyncClientException {
		try {
			// okay we know this is a download and we don't have a temp file
			if (append && !_tempFile.exists() && ourHashSize > 0) {
				// copy the existing file to the temp file before appending to
				// it
				copyFile();
			}

			// okay now process what the server sent
			if (ourHashSize > 0) {
				// file doesn't exists
				if (!_tempFile.exists())
					_tempFile.create();

				// set up to append the stream we're getting into the
				// file
				OutputStream out = _tempFile.openOutputStream(append);

				try {
					byte[] bytes = new byte[MLCXFER_BUFFER_SIZE];
					for (int howMuch; (howMuch = in.read(bytes)) > 0;) {
						out.write(bytes, 0, howMuch);
						_data
								.setBytesTransferred(_data
										.getBytesTransferred()
										+ howMuch);
						if (_observer != null)
							callObserver(_data.getBytesTransferred() == _data
									.getFileSize(), false);
					}
				} finally {
					out.close();
				}
			}

			// okay, see if the temp file exists, if it does then move it
			// over the final file
			if (_tempFile.exists()) {
				if (_destFile.exists()) {
					if (!_destFile.delete())
						localIOError(_localFileName);
				}

				if (!_tempFile.rename(_localFileName))
					localIOError(_localFileName);

				_transferredFile = true;
			}
		} catch (ULjException e) {
			throw new SyncClientException(e);
		}
	}

	private byte[] calculateHash(JrFTFile file, long hashSize)
			throws IOException {

		// get the hashing engine and the input stream for reading save the
		// size to be output
		MD5Hash engine = MD5Hash.getInstance();
		if (engine == null)
			return new byte[MLCXFER_HASH_SIZE];

		InputStream in = null;

		// open the file
		in = file.openInputStream();

		// update the hash
		try {
			byte[] bytes = new byte[MLCXFER_BUFFER_SIZE];
			for (int howMuch; hashSize > 0;) {
				// as buffer is going to be a MLCXFER_BUFFER_SIZE and how much
				// will be a int then this will be safe.
				howMuch = bytes.length < hashSize ? bytes.length : (int) hashSize;

				int count = in.read(bytes, 0, howMuch);
				if (count < 0)
					throw new IOException();
				engine.update(bytes, 0, count);
				hashSize -= count;
			}
			return engine.digest();
		} finally {
			// close the stream
			in.close();
		}
	}

	private byte[] calculateHash(JrFTFile file) throws IOException {
		// is there a file?
		// if this is an upload file will be the local file
		// if this is a download and we're picking up the file
		// the file will be the temp file otherwise the dest file
		// if there is then determine how many bytes to hash
		if (file != null && file.exists())
			return calculateHash(file, file.fileSize());

		// no file zero out the hash
		return new byte[MLCXFER_HASH_SIZE];
	}

	private void copyFile() throws IOException {
		// copy the existing file to the temp file before appending to it
		InputStream in = _destFile.openInputStream();
		try {
			// now get the output stream, overwriting the temp file
			OutputStream out = _tempFile.openOutputStream(false);
			try {
				byte[] bytes = new byte[MLCXFER_BUFFER_SIZE];
				for (int howMuch; (howMuch = in.read(bytes)) > 0; out.write(
						bytes, 0, howMuch))
					;
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	protected final byte[] calculateHash(long hashSize) throws ULjException {

		byte[] hash = null;
		try {
			// the server says the file doesn't exists or there is an error and
			// zero out the hash
			if (_destFile.fileSize() < hashSize)
				hash = new byte[MLCXFER_HASH_SIZE];
			else
				hash = calculateHash(_destFile, hashSize);
		} catch (IOException e) {
			localIOError(_localFileName);
		}
		return hash;
	}

	protected final InputStream openInputStream() throws ULjException {
		// open the input stream

		InputStream in = null;

		// open the read only connection
		try {
			in = _destFile.openInputStream();
		} catch (IOException e) {
			localIOError(_localFileName);
		}
		return in;
	}

	protected final int getPreferredReadBufferSize() {
		return MLCXFER_BUFFER_SIZE;
	}

	protected final void closeLocalStore() throws ULjException {
		try {
			try {
				_destFile.close();
			} finally {
				_tempFile.close();
			}
		} catch (IOException e) {
			localIOError(_localFileName);
		}
	}
}
