/*
 * Plays MMS-over-HTTP radio: identify sends a describe request and, if the response headers
 * suggest an MMSH server, reads packets until the first header packet to build a Stream from the
 * host name and the bitrate of stream number 1. Playback needs init, then connect, then read. init
 * rewrites the mms scheme to http. connect opens a play request and moves packets into a 64 KiB
 * pipe until the header packet has been copied. read keeps moving header and data packet bytes
 * into that same pipe and serves them from its other end, all on the calling thread.
 */
package com.telvitor.plugin.tunein.radio.clients.mms.mmsh;

import com.telvitor.plugin.tunein.radio.Stream;
import com.telvitor.plugin.tunein.radio.TrackInfo;
import com.telvitor.plugin.tunein.radio.clients.IRadioClient;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class MMSHClient implements IRadioClient {
	private static final String TAG = MMSHClient.class.getSimpleName();
	private MMSH mMMSH;
	private URL mURL;
	private Stream mStream;
	private PipedInputStream mDataInputStream;
	private PipedOutputStream mDataOutputStream;
	/**
	 * Stream number sent with the play request; init sets it back to 1.
	 */
	private int mStreamNumber = 1;
	private TrackInfo mTrackInfo;
	/**
	 * Set once a header packet has been written to the pipe; connect loops on this flag.
	 */
	private boolean mHeaderRead = false;

	public static MMSHClient createInstance() {
		return new MMSHClient();
	}

	@Override
	public void close() {
		// The parser is closed before the pipe ends, and each field is nulled, so a second close
		// skips every step.
		if (mMMSH != null)
			mMMSH.close();

		mMMSH = null;
		if (mDataInputStream != null)
			try {
				mDataInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		mDataInputStream = null;
		if (mDataOutputStream != null)
			try {
				mDataOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		mDataOutputStream = null;
		mURL = null;
	}

	@Override
	public Stream connect() throws IOException {
		// mURL comes from init, so init must run before connect.
		HttpURLConnection connection = MMSH.makePlayRequest(mURL, mStreamNumber);
		mMMSH = new MMSH(connection);
		mDataInputStream = new PipedInputStream(64 * 1024);
		mDataOutputStream = new PipedOutputStream(mDataInputStream);

		// Header bytes enter the pipe first, so the first read returns them ahead of any data
		// packet bytes.
		while (!mHeaderRead)
			processStream();

		return mStream;
	}

	@Override
	public Stream getStream() {
		return mStream;
	}

	@Override
	public TrackInfo getTrackInfo() {
		return mTrackInfo;
	}

	@Override
	public Stream identify(URL url) {
		Stream stream = null;

		boolean isStreamsRequested = false;
		String urlStr = url.toString();

		// The request goes over HTTP, so the mms scheme is swapped for http; if the new URL is
		// malformed, url keeps the original.
		if (url.getProtocol().equals("mms")) {
			String httpUrlStr = urlStr.replace("mms://", "http://");
			try {
				url = new URL(httpUrlStr);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}

		HttpURLConnection connection = null;
		try {
			connection = MMSH.makeDescribeRequest(url);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		String pragmaFieldValue = connection.getHeaderField("Pragma");
		if (pragmaFieldValue != null && pragmaFieldValue.contains("client-id"))
			isStreamsRequested = true;

		String supportedFieldValue = connection.getHeaderField("Supported");
		if (supportedFieldValue != null && supportedFieldValue.contains("com.microsoft"))
			isStreamsRequested = true;

		if (isStreamsRequested) {
			MMSH.MMSHHeaderPacket headerPacket = null;

			MMSH mmsh = null;
			try {
				mmsh = new MMSH(connection);

				boolean needToRead = true;
				// read until the first header (72) or data (68) packet arrives
				while (needToRead)
					switch (mmsh.processStream()) {
						case 72:
							headerPacket = mmsh.getHeaderPacket();
							needToRead = false;
							break;
						case 68:
							needToRead = false;
							break;
					}
			} catch (IOException ex) {
				ex.printStackTrace();
				headerPacket = null;
			} finally {
				if (mmsh != null)
					mmsh.close();
			}

			// A Stream is built only when a header packet arrived; a data packet arriving first,
			// or an IOException, leaves the result null.
			if (headerPacket != null) {
				stream = new Stream();
				stream.url = url;
				stream.name = url.getHost();
				stream.serverType = 2;
				stream.serverSubType = "mmsh";
				stream.contentType = "audio/x-ms-wma";
				// The bitrate comes from stream number 1, the number that connect later plays; if
				// no stream has that number, bitrate keeps its default.
				for (MMSH.Stream mmshStream : headerPacket.streams)
					if (mmshStream.streamNumber == 1)
						stream.bitrate = mmshStream.bitrate;
			}
		}

		// Reached on every path except a failed describe request, which returns earlier.
		connection.disconnect();

		return stream;
	}

	@Override
	public void init(Stream aStream) throws MalformedURLException {
		mStream = aStream;
		String httpUrlStr = mStream.url.toString().replace("mms://", "http://");
		mURL = new URL(httpUrlStr);
		mStreamNumber = 1;
	}

	/**
	 * Moves one packet per call into the pipe; other return values are ignored and write nothing.
	 */
	public void processStream() throws IOException {
		switch (mMMSH.processStream()) {
			case 68: {
				mDataOutputStream.write(mMMSH.getDataPacket().buffer);
				break;
			}
			case 72: {
				mDataOutputStream.write(mMMSH.getHeaderPacket().buffer);
				mHeaderRead = true;
				break;
			}
		}
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		// Pumps packets until the pipe holds at least buffer.length bytes, so each read normally
		// fills the whole buffer.
		while (mDataInputStream.available() < buffer.length) {
			processStream();
		}

		return mDataInputStream.read(buffer);
	}
}
