import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Handles all sorts of server communication, including both requests and
 * responses.
 */
public final class ServerClient {

	private static RequestListener listener = null;
	private static int bytesRead = 0;
	private static final byte[] seenTypes = new byte[11];

	/**
	 * Builds a request body (a 'POST' request that is) needed to perform a
	 * search in a certain dictionary and returns an array of {@link BookFile}
	 * containing the book data which was the result of the search.
	 * 
	 * @param sessionKey
	 *            session serial key
	 * @param version
	 *            application version
	 * @param clientId
	 *            client ID
	 * @param brandId
	 *            brand ID
	 * @param platformId
	 *            platform ID
	 * @param locale
	 *            locale
	 * @param requestMode
	 *            request mode
	 * @param baseLink
	 *            {@link BaseLink} for dictionary to perform the search in
	 * @param word
	 *            search word
	 * @param fontSize
	 *            font size
	 * @param demoId
	 *            demo ID
	 * @param screenWidth
	 *            screen width
	 * @param screenHeight
	 *            screen height
	 * @param url
	 *            server URL
	 * @return an array of {@link BookFile} containing the book data which was
	 *         the result of the search
	 * @throws AppException
	 */
	public static final BookFile[] postRequest(byte[] sessionKey,
			String version, String clientId, String brandId,
			String platformId, String locale, byte requestMode,
			BaseLink baseLink, String word, int fontSize, String serial,
			String demoId, int screenWidth, int screenHeight, String url)
			throws AppException {

		HttpConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		BookFile[] results = null;
		int responseCode = 0;

		try {
			// 1st: Create the message
			String msg = buildRequestBody(sessionKey, version, clientId,
					brandId, platformId, locale, requestMode, baseLink, word,
					fontSize, serial, demoId, screenWidth, screenHeight);

			throwIfCancelled();

			// 2nd: Create the HTTPConnection to the server
			// Open connection
			try {
				conn = (HttpConnection) Connector.open(url);
			} catch (IllegalArgumentException e) {
				throw new AppException((byte) 7);
			} catch (ConnectionNotFoundException e) {
				throw new AppException((byte) 8);
			} catch (IOException e) {
				throw new AppException((byte) 8);
			} catch (SecurityException e) {
				throw new AppException((byte) 14);
			}

			// Obtain the output stream and send data
			try {
				conn.setRequestMethod(HttpConnection.POST);
				out = conn.openOutputStream();

				out.write(msg.getBytes());
			} catch (IOException ex) {
				throw new AppException((byte) 10);
			}

			throwIfCancelled();

			try {
				responseCode = conn.getResponseCode();

				if (responseCode != HttpConnection.HTTP_OK) {
					throw new AppException((byte) 3);
				}

				in = conn.openInputStream();
			} catch (IOException e) {
				throw new AppException((byte) 8);
			}

			throwIfCancelled();

			// IF responseCode == HTTP_OK then we go on...

			byte[] buff = null;

			try {
				buff = new byte[5]; // We have to read the first 5 bytes

				if (!readFully(buff, in)) {
					throw new AppException((byte) 6);
				}

				int respLen = ByteUtils.readLeIntAt(buff, 0);
				if (respLen <= 0) {
					throw new AppException((byte) 11);
				}

				byte respEntries = buff[4];
				if ((respEntries & 0xff) == 0) {
					throw new AppException((byte) 6);
				}

				results = new BookFile[respEntries & 0xff];
				buff = new byte[5];

				int ri = 0;

				while (readFully(buff, in)) {
					respLen = ByteUtils.readLeIntAt(buff, 0);
					byte type = buff[4];

					if (respLen < 5 || type < 0 || type >= seenTypes.length
							|| ri >= results.length) {
						throw new AppException((byte) 6);
					}

					byte[] recv = new byte[respLen - 5];

					if (!readFully(recv, in)) {
						throw new AppException((byte) 6);
					}

					BookFile bf = new BookFile();
					bf.type = type;
					bf.data = recv;
					results[ri++] = bf;

					// Set that this type of data was seen
					seenTypes[type] = 1;
				}
			} catch (IOException e) {
				throw new AppException((byte) 6);
			}
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
				if (conn != null)
					conn.close();
			} catch (Exception e) {
				// silent closing exception
			}
		}
		return results;
	}

	/**
	 * Builds an HTTP request to the server (i.e., 'POST' request).
	 */
	public static final String buildRequestBody(byte[] sessionKey,
			String version, String clientId, String brandId,
			String platformId, String locale, byte requestMode,
			BaseLink baseLink, String word, int fontSize, String serial,
			String demoId, int screenWidth, int screenHeight)
			throws AppException {
		String msg = null;

		if (requestMode == 0
				|| requestMode == 1
				|| requestMode == 2
				|| requestMode == 3) {

			msg = new StringBuffer(160).append("sessionKey=").append(
					ByteUtils.toHex(sessionKey)).append("&version=").append(
					version).append("&clientId=").append(clientId).append(
					"&brand_id=").append(brandId).append("&platform_id=")
					.append(platformId).append("&locale=").append(locale)
					.append("&requestMode=").append(requestMode).append(
							"&direction=").append(baseLink
							.direction()).append("&word=").append(
					ByteUtils.percentEncode(word)).append(
							"&active_service=").append(
							StoreManager.getServicesInfo().id).append(
							"&fontSize=").append(fontSize).append(
							"&screenWidth=").append(screenWidth).append(
							"&screenHeight=").append(screenHeight).toString();

		} else if (requestMode == 4) {
			msg = new StringBuffer(64).append("sessionKey=").append(
					ByteUtils.toHex(sessionKey)).append("&version=").append(
					version).append("&clientId=").append(clientId).append(
					"&locale=").append(locale).append("&requestMode=").append(
					requestMode).append("&serial=").append(serial).append(
					"&demoid=").append(demoId).append("&brand_id=").append(
					brandId).append("&platform_id=").append(platformId)
					.toString();
		}

		return msg;
	}

	public static final void setListener(RequestListener listener) {
		ServerClient.listener = listener;
	}

	public static final void throwIfCancelled() throws AppException {
		if (listener != null)
			if (!listener.cancelled) {
				listener.updateProgress();
			} else {
				throw new AppException((byte) 13);
			}
	}

	// Reads from stream until the byte[] buffer is filled or the stream ends
	private static boolean readFully(byte[] buffer, InputStream in)
			throws IOException {
		int offset = 0;
		int processed = bytesRead;
		int read;

		while ((read = in.read(buffer, offset, buffer.length - offset)) != -1) {
			offset += read;
			bytesRead = processed + read;

			if (offset >= buffer.length)
				break;
		}

		if (offset == buffer.length)
			return true;
		else
			return false;
	}
}
