/*
 * Plays Shoutcast and Icecast style HTTP radio. identify sends a short probe with Icy-MetaData set
 * to 1 and treats the server as a match on any icy-name, icy-br or icy-metaint header, or an
 * Icecast Server header. It fills a Stream with name, genre, station URL, content type and
 * bitrate, and when icy-br is missing it decodes up to about 10 KiB of audio to find the bitrate.
 * For playback, init stores the Stream, connect opens a keep-alive connection and wraps its body
 * in a buffered ShoutcastInputStream, and read returns audio while copying the latest artist and
 * title into the TrackInfo.
 */
package com.telvitor.plugin.tunein.radio.clients.shoutcast;

import com.telvitor.media.Decoder;
import com.telvitor.media.MediaStream;
import com.telvitor.plugin.tunein.TuneinLogger;
import com.telvitor.plugin.tunein.radio.Stream;
import com.telvitor.plugin.tunein.radio.TrackInfo;
import com.telvitor.plugin.tunein.radio.clients.IRadioClient;
import com.telvitor.plugin.tunein.radio.httpclient.Connection;
import com.telvitor.plugin.tunein.radio.httpclient.Response;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ShoutcastClient implements IRadioClient {
	private static final String TAG = ShoutcastClient.class.getSimpleName();
	private ShoutcastInputStream mInputStream;
	private Connection mConnection;
	private Stream mStream = null;
	private TrackInfo mTrackInfo = null;

	public static ShoutcastClient createInstance() {
		return new ShoutcastClient();
	}

	@Override
	public void close() {
		if (mConnection != null) {
			mConnection.close();
		}

		mConnection = null;

		if (mInputStream != null)
			mInputStream.close();

		mInputStream = null;
	}

	@Override
	public Stream connect() throws IOException {
		Connection connection = Connection.createInstance(mStream.url);
		connection.setKeepAlive(true);
		// Asks the server to interleave metadata; the icy-metaint reply gives the interval, and
		// without it the interval is 0, so nothing is stripped.
		connection.getRequest().addHeader("Icy-MetaData", "1");
		Response response = connection.connect();
		String strIcyMetaInt = response.getHeader("icy-metaint", null);
		int icyMetaInt = strIcyMetaInt != null ? Integer.parseInt(strIcyMetaInt) : 0;
		mConnection = connection;
		// The 8192-byte buffer sits under the metadata stripper, so the many small reads it makes
		// are served from memory.
		mInputStream = new ShoutcastInputStream(new BufferedInputStream(mConnection.getInputStream(), 8192), icyMetaInt);
		// A new TrackInfo is created on each connect; read writes into it, so read needs connect
		// first.
		mTrackInfo = new TrackInfo();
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
		String protocol = url.getProtocol();

		// Any other scheme returns null without opening a connection.
		if (protocol.equals("http") || protocol.equals("icy") || protocol.equals("icyx")) {
			Connection connection = Connection.createInstance(url)
					.setKeepAlive(false)
					.setConnectTimeout(4000)
					.setReadTimeout(4000);
			// Sent on the probe as well, so icy-metaint appears and the bitrate decode below can
			// strip metadata.
			connection.getRequest().addHeader("Icy-MetaData", "1");

			Response response;
			try {
				response = connection.connect();
			} catch (IOException e) {
				e.printStackTrace();
				connection.close();
				return null;
			}

			boolean isShoutcast = response.getHeader("icy-name") != null || response.getHeader("icy-br") != null || response.getHeader("icy-metaint") != null;
			if (!isShoutcast) {
				String serverResponse = response.getHeader("Server");
				if (serverResponse != null && serverResponse.contains("Icecast")) {
					isShoutcast = true;
				}
			}

			if (isShoutcast) {
				stream = new Stream();
				String icyUrl = response.getHeader("icy-url", null);
				String icyName = response.getHeader("icy-name", null);
				String icyGenre = response.getHeader("icy-genre", null);
				String icyBr = response.getHeader("icy-br", null);

				int bitrate = 0;
				if (icyBr != null) {
					try {
						bitrate = Integer.parseInt(icyBr);
						// Small values are taken as kilobits: "128" becomes 128000, while "320000"
						// is kept as is.
						if (bitrate < 1000) {
							bitrate *= 1000;
						}
					} catch (NumberFormatException e) {
						TuneinLogger.w(TAG, "Invalid bitrate value: " + icyBr);
					}
				}

				stream.contentType = response.getHeader("content-type", null);

				// Falls back to the URL extension: ".../live.aac" yields "aac" and audio/aac. A
				// URL without a dot yields the whole URL, which matches nothing, so contentType
				// stays as it was.
				if (stream.contentType == null || stream.contentType.equals("application/octet-stream")) {
					String urlStr = url.toString();
					String ext = urlStr.substring(urlStr.lastIndexOf(".") + 1);
					if (ext != null) {
						if (ext.equals("mp3")) {
							stream.contentType = "audio/mpeg";
						} else if (ext.equals("aac")) {
							stream.contentType = "audio/aac";
						} else if (ext.equals("ogg")) {
							stream.contentType = "audio/ogg";
						}
					}
				}

				// no bitrate in headers: decode the start of the stream to find it
				if (bitrate == 0) {
					Decoder decoder = null;
					// An unknown or null content type gives no decoder type, so the bitrate stays
					// 0.
					String decoderType = MediaStream.getDecoderType(MediaStream.getMimeTypeByString(stream.contentType));
					if (decoderType != null) {
						decoder = Decoder.createByName(decoderType, "UTF-8");
					} else {
						TuneinLogger.e(TAG, "Unable to create decoder because of invalid contentType: " + stream.contentType + ", stream url: " + url);
					}

					if (decoder != null) {
						Decoder.Info info = decoder.start();

						String strIcyMetaInt = response.getHeader("icy-metaint", null);
						int icyMetaInt = strIcyMetaInt != null ? Integer.parseInt(strIcyMetaInt) : 0;
						// Metadata is stripped so the decoder sees only audio bytes.
						InputStream inputStream = new ShoutcastInputStream(connection.getInputStream(), icyMetaInt);

						byte[] dataSrc = new byte[1024];
						byte[] dataDest = new byte[300800];

						int decodeResult = 0;
						int dataRead = 0;
						int bytesRead;
						// The limit is checked before each read, so with full 1 KiB reads the loop
						// stops after at most 11 reads: after 10, dataRead is 10240 and still
						// passes the check.
						while (decodeResult <= 0 && dataRead <= 10 * 1024) {
							try {
								bytesRead = inputStream.read(dataSrc);
								if (bytesRead == -1) {
									break;
								}
							} catch (IOException e) {
								e.printStackTrace();
								break;
							}
							dataRead += bytesRead;
							decodeResult = decoder.decode(dataSrc, bytesRead, dataDest, dataDest.length);
						}

						// The decoder's bitrate is used only after a decode call returned a
						// positive result.
						if (decodeResult > 0) {
							bitrate = info.getBitRate();
						}

						try {
							inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						decoder.stop();
					}
				}

				// A missing or invalid icy-url throws MalformedURLException, leaving stationUrl
				// unset.
				try {
					stream.stationUrl = new URL(icyUrl);
				} catch (MalformedURLException e) {
				}
				stream.bitrate = bitrate;
				stream.name = icyName;
				stream.genre = icyGenre;
				stream.url = url;
				stream.serverType = 1;
			}
			connection.close();
		}

		return stream;
	}

	@Override
	public void init(Stream aStream) {
		mStream = aStream;
	}

	@Override
	public int read(byte[] buf) throws IOException {
		// Artist and title are copied after every read, so they follow the last metadata block
		// parsed; they stay null until a StreamTitle with a separator is seen.
		int ret = mInputStream.read(buf);

		mTrackInfo.artist = mInputStream.getArtist();
		mTrackInfo.title = mInputStream.getTrack();

		return ret;
	}
}
