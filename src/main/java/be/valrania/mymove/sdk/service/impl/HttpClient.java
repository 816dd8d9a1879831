/*
 * Builds a multipart/form-data POST by hand, writing each part straight to the connection's output
 * stream. connectForMultipart opens the connection and its stream, and the add methods must come
 * after it. finishMultipart writes the closing boundary and closes the stream, so no part can
 * follow it. getResponse then reads the whole body as UTF-8 and disconnects. Every part is framed
 * by one boundary, built per instance from the creation time.
 */
package be.valrania.mymove.sdk.service.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * Multipart/form-data POST over HttpURLConnection, used to upload the damage pictures. Calls go
 * in order: connectForMultipart, the parts, finishMultipart, getResponse.
 */
final class HttpClient {

    private static final String CRLF = "\r\n";
    /**
     * Timeouts in milliseconds: 8 s to connect and 10 s for each read of the answer.
     */
    private static final int CONNECTION_TIMEOUT = 8000;
    private static final int READ_TIMEOUT = 10000;

    private final String url;
    /**
     * Fixed at construction, so every part and the closing line of one request use the same
     * boundary that is announced in the Content-Type header.
     */
    private final String boundary = "----MultipartBoundary" + System.currentTimeMillis();
    private HttpURLConnection connection;
    private OutputStream os;

    HttpClient(String url) {
        this.url = url;
    }

    void connectForMultipart() throws Exception {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECTION_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // getOutputStream opens the connection, so the timeouts and headers set above must come
        // before it.
        os = connection.getOutputStream();
    }

    void addFormPart(String name, String value) throws IOException {
        // Name and value are written as given, with nothing escaped, between the boundary line and
        // the terminating CRLF.
        write("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF
                + "Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF + value + CRLF);
    }

    void addFilePart(String name, String fileName, byte[] data) throws IOException {
        // Every file part is declared image/jpeg, whatever the bytes are. The raw bytes follow the
        // blank line, and a CRLF ends the part.
        write("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\""
                + fileName + "\"" + CRLF + "Content-Type: image/jpeg" + CRLF + CRLF);
        os.write(data);
        write(CRLF);
    }

    void finishMultipart() throws Exception {
        // The closing delimiter is the boundary with a trailing "--". Closing the stream completes
        // the request body.
        write("--" + boundary + "--" + CRLF);
        os.close();
    }

    String getResponse() throws Exception {
        // HttpURLConnection throws an IOException here for an error status, and the body is then
        // not read.
        InputStream is = connection.getInputStream();
        String response = IOUtils.toString(is, "UTF-8");
        is.close();
        connection.disconnect();
        return response;
    }

    private void write(String text) throws IOException {
        os.write(text.getBytes("UTF-8"));
    }
}
