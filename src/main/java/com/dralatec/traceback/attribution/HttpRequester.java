package com.dralatec.traceback.attribution;

import com.dralatec.traceback.LogUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for making HTTP GET and POST requests.
 */
public final class HttpRequester {
    /**
     * HTTP POST method to send data to the server.
     * Automatically adds the timestamp and the signature to the data.
     *
     * @param data data to send to the server
     * @param url the URL to send the data to
     * @return the response from the server, or null on failure
     */
    public static HttpResponse post(JSONObject data, String url) {
        try {
            URL uRequest = new URL(url);
            HttpURLConnection request = (HttpURLConnection) uRequest.openConnection();
            request.setRequestMethod(decode(4, 95, '\u0000').intern());
            request.setRequestProperty(decode(12, 99, '\u0000').intern(), decode(31, 111, '\u0000').intern());
            request.setUseCaches(false);
            request.setDoInput(true);
            request.setDoOutput(true);
            request.setConnectTimeout(60000);
            request.setReadTimeout(60000);

            byte[] postBytes = buildRequestBody(request, data);

            DataOutputStream wr = null;
            try {
                request.connect();
                wr = new DataOutputStream(request.getOutputStream());
                wr.write(postBytes);
                wr.flush();
            } finally {
                if (wr != null) {
                    try {
                        wr.close();
                    } catch (Exception ex) {
                    }
                }
            }
            String body = readResponse(request);
            int responseCode = request.getResponseCode();
            String responseMessage = request.getResponseMessage();

            // only failed requests are disconnected
            if (responseCode >= 400) {
                request.disconnect();
            }
            return new HttpResponse(body, responseCode, responseMessage);
        } catch (Exception e) {
            LogUtils.LogError(decode(15, 0, '\uA5A6').intern(), decode(28, 15, '\u0000').intern() + e.getLocalizedMessage(), e);
            return null;
        }
    }

    /**
     * HTTP GET method.
     *
     * @param url URL to get data from
     * @return the response from the server, or null on failure
     */
    public static HttpResponse get(String url) {
        try {
            URL uRequest = new URL(url);
            HttpURLConnection request = (HttpURLConnection) uRequest.openConnection();
            request.setRequestMethod(decode(3, 142, '\u5039').intern());
            request.setConnectTimeout(60000);
            request.setReadTimeout(60000);
            String body = readResponse(request);
            int responseCode = request.getResponseCode();
            String responseMessage = request.getResponseMessage();

            // only failed requests are disconnected
            if (responseCode >= 400) {
                request.disconnect();
            }
            return new HttpResponse(body, responseCode, responseMessage);
        } catch (Exception e) {
            LogUtils.LogError(decode(15, 0, '\uA5A6').intern(), decode(27, 43, '\uDE7D').intern() + e.getLocalizedMessage(), e);
            return null;
        }
    }

    /**
     * this method adds a timestamp and a signature to the request body and
     * compresses it when it is longer than 256 characters.
     *
     * @param request the connection that gets the compression header when needed
     * @param data the JSON data to send
     * @return the bytes of the request body, compressed if long
     * @throws JSONException if the timestamp cannot be added
     * @throws UnsupportedEncodingException if the encoding is not supported
     */
    private static byte[] buildRequestBody(HttpURLConnection request, JSONObject data) throws JSONException, UnsupportedEncodingException {
        long timestamp = DeviceUtils.getCalendarMillis();

        // Add the timestamp, then insert the signature before the closing brace.
        data.put(decode(2, 167, '\u0000').intern(), timestamp);
        String dataStr = data.toString();
        String signature = DeviceUtils.hmacSign(dataStr);
        String requestJson = dataStr.substring(0, dataStr.lastIndexOf('}'));
        requestJson += decode(7, 169, '\uB051').intern() + signature + decode(2, 176, '\uC2AF').intern();
        byte[] postBytes = requestJson.getBytes(decode(5, 70, '\uF09F').intern());
        if (requestJson.length() > 256) {
            request.setRequestProperty(decode(16, 75, '\u0000').intern(), decode(4, 91, '\u46C6').intern());
            postBytes = gzipCompress(postBytes);
        }
        return postBytes;
    }

    /**
     * this method reads the server response from the connection
     *
     * @param request the connection to read from
     * @return the response lines joined by '\r', or null on failure
     */
    private static String readResponse(HttpURLConnection request) {
        InputStream is = null;
        BufferedReader br = null;
        String line = null;
        StringBuffer bufferedResponse = null;
        try {
            is = request.getInputStream();
            br = new BufferedReader(new InputStreamReader(is));
            bufferedResponse = new StringBuffer();
            while ((line = br.readLine()) != null) {
                if (bufferedResponse.length() > 0) {
                    bufferedResponse.append('\r');
                }
                bufferedResponse.append(line);
            }

            return bufferedResponse.toString();
        } catch (Exception ex) {
            LogUtils.LogError(decode(15, 0, '\uA5A6').intern(), decode(22, 145, '\u0000').intern(), ex);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (Exception ex) {
                }
            }
        }
        return null;
    }

    /**
     * this method compresses the request bytes with GZIP.
     *
     * @param postBytes a byte array which contains the request data
     * @return the compressed bytes
     */
    private static byte[] gzipCompress(byte[] postBytes) {
        GZIPOutputStream zip = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            zip = new GZIPOutputStream(bos);
            zip.write(postBytes);
            zip.flush();
            zip.close();
            return bos.toByteArray();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * this method returns the server response body from the response object
     *
     * @param response the response, may be null
     * @return the body, or null if there is no response
     */
    public static String getResponseBody(HttpResponse response) {
        return (response == null ? null : response.getBody());
    }

    private static long xorKey = 493794272922836433L;

    private static char[] charTable = {};

    private static String decode(int length, int offset, char c) {
        char[] buf = new char[length];
        for (int i = 0; i < length; ++i) {
            buf[i] = (char) (charTable[offset + i] ^ ((long) i * xorKey) ^ c);
        }
        return new String(buf);
    }
}
