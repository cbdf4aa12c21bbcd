/*
 * Fetches JSON from HTTP endpoints with a GET or a form-encoded POST, and uploads one file as a
 * multipart POST, each returning a parsed JSONObject or null. callWebService uses returnInStream
 * when params is null and openPostConnection otherwise, and tries once more if no stream comes
 * back. It then reads the body line by line, drops any text before the first '{', optionally
 * decodes HTML entities and parses the rest. uploadFile writes the opening boundary and lets
 * addMultiPartFile write the part and the closing boundary, then reads the reply the same way.
 * Each method catches its own exceptions, so failures reach the caller only as null.
 */
package it.gear.mobilereplica.controller;

import android.util.Log;

import it.gear.mobilereplica.utils.MRConstants;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class WebserviceController
{
	/**
	 * Created lazily on the first getNewInstance call and never replaced afterwards.
	 */
	private static WebserviceController instance = null;

	/**
	 * Private, so getNewInstance is the only way to obtain an object.
	 */
	private WebserviceController()
	{
	}

	/**
	 * Creates the shared object on the first call; every later call returns that same object.
	 */
	public static WebserviceController getNewInstance()
	{
		if (instance == null)
		{
			instance = new WebserviceController();
		}
		return instance;
	}

	public JSONObject callWebService(String serviceURL, boolean fromHtml)
	{
		return callWebService(serviceURL, fromHtml, null);
	}

	/**
	 * Returns null when no stream is obtained, when reading fails, or when the text is not a JSON
	 * object, because all exceptions are caught here.
	 */
	public JSONObject callWebService(String serviceURL, boolean fromHtml, Map<String, String> params)
	{
		JSONObject result = null;
		InputStream inStream;

		try
		{
			if(params == null)
			{
				inStream = returnInStream(serviceURL);
			}
			else
			{
				inStream = openPostConnection(serviceURL, params);
			}


			// A second attempt with the same method, made when the first returned no stream (a
			// non-200 reply, an exception, or a URL rejected by returnInStream).
			if(inStream == null)
			{

				if (params == null)
				{
					inStream = returnInStream(serviceURL);
				} else
				{
					inStream = openPostConnection(serviceURL, params);
				}

			}

			if (inStream != null)
			{
				BufferedReader streamReader = new BufferedReader(new InputStreamReader(inStream));
				StringBuilder responseStrBuilder = new StringBuilder();
				String inputStr;
				// readLine strips line endings, so each line is appended again with "\n" to keep
				// the body's line breaks.
				while ((inputStr = streamReader.readLine()) != null)
				{
					responseStrBuilder.append(inputStr + "\n");
				}

				inStream.close();
				streamReader.close();

				String streamString = responseStrBuilder.toString();

				// Skips any prefix before the JSON, e.g. "OK\n{\"a\":1}\n" becomes "{\"a\":1}\n";
				// with no '{' the text is left as is and the JSONObject constructor throws, which
				// yields null.
				if (streamString.indexOf('{') != -1)
				{
					streamString = streamString.substring(streamString.indexOf('{'));
				}

				if (fromHtml)
				{
					streamString = convertHtmlSpecialCharacters(streamString);
				}

				result = new JSONObject(streamString);
			}
		} catch (Exception e)
		{
			e.getMessage();
		}

		return result;
	}

	/**
	 * Unlike returnInStream, hands back the connected connection itself without checking the
	 * response code, so the caller reads the reply; null on an exception or a rejected URL.
	 */
	public HttpURLConnection returnInStreamTV(String url)
	{
		HttpURLConnection con = null;
		try
		{
			// URLs whose text begins with "null" are refused before any connection is opened.
			if (url.startsWith("null"))
				return null;
			URL connectUrl = new URL(url);
			con = (HttpURLConnection) connectUrl.openConnection();
			con.setInstanceFollowRedirects(true);
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setConnectTimeout(MRConstants.CONNECTION_TIME_OUT);
			con.connect();

		} catch (Exception e)
		{
			e.printStackTrace();
			con = null;
		}

		return con;
	}

	/**
	 * Returns a buffered body stream only for a 200 reply; for any other code the error body is
	 * read in full just to log it, and null is returned.
	 */
	public BufferedInputStream returnInStream(String url)
	{
		BufferedInputStream bufferedStream = null;
		try
		{
			if (url.startsWith("null"))
				return null;
			URL connectUrl = new URL(url);
			HttpURLConnection con = (HttpURLConnection) connectUrl.openConnection();
			con.setInstanceFollowRedirects(true);
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setConnectTimeout(MRConstants.CONNECTION_TIME_OUT);
			con.connect();

			// HTTP_OK is 200, the same constant HttpURLConnection declares.
			if (con.getResponseCode() == HttpsURLConnection.HTTP_OK)
			{
				bufferedStream = new BufferedInputStream(con.getInputStream());
			}
			else
			{
				BufferedInputStream errStream = new BufferedInputStream(con.getErrorStream());

				BufferedReader streamReader = new BufferedReader(new InputStreamReader(errStream));
				StringBuilder responseStrBuilder = new StringBuilder();
				String inputStr;
				while ((inputStr = streamReader.readLine()) != null)
				{
					responseStrBuilder.append(inputStr + "\n");
				}

				errStream.close();
				streamReader.close();
				Log.d("---STRANGE ERROR ---", "-- Error downloading " +responseStrBuilder.toString()+ " url = "+url);
				bufferedStream = null;
			}

		} catch (Exception e)
		{
			e.getMessage();
			Log.d("---STRANGE ERROR ---", "-- Error downloading stream null "+e.getMessage()+" url = "+url);
			bufferedStream = null;
		}

		return bufferedStream;
	}

	/**
	 * Sends params as a form-encoded body and returns the reply stream only for a 200 reply; any
	 * other code or an exception gives null.
	 */
	private InputStream openPostConnection(String url, Map<String, String> params)
	{
		InputStream inStream = null;

		try
		{
			String urlParameters = getEncodedData(params);

			URL connectUrl = new URL(url);
			HttpURLConnection con = (HttpURLConnection) connectUrl.openConnection();

			con.setInstanceFollowRedirects(true);
			con.setRequestMethod("POST");
			con.setConnectTimeout(MRConstants.CONNECTION_TIME_OUT);
			// doOutput must be set before getOutputStream, or the connection refuses to supply a
			// request body stream.
			con.setDoOutput(true);

			OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
			wr.write(urlParameters);
			// Flushing pushes the buffered body to the connection before getResponseCode waits for
			// the reply.
			wr.flush();

			if (con.getResponseCode() == HttpsURLConnection.HTTP_OK)
			{
				inStream = con.getInputStream();
			}

		} catch (Exception e)
		{
			e.getMessage();
		}

		return inStream;
	}

	/**
	 * Joins pairs as key=value with '&', encoding values as UTF-8 but not keys, and turning null
	 * values into empty ones; e.g. {"q":"a b","n":null} gives "q=a+b&n=", in the map's iteration
	 * order.
	 */
	private String getEncodedData(Map<String, String> data)
	{
		StringBuilder sb = new StringBuilder();
		for (String key : data.keySet())
		{
			String value = null;
			try
			{
				value = data.get(key) == null ? "" : URLEncoder.encode(data.get(key), "UTF-8");
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			// The separator goes only between pairs, so the result never starts with '&'.
			if (sb.length() > 0)
			{
				sb.append("&");
			}
			sb.append(key).append("=").append(value);
		}
		return sb.toString();
	}

	/**
	 * Replaces a fixed set of named entities (accented vowels and guillemets) with their
	 * characters; the patterns contain no regex metacharacters, so replaceAll matches them
	 * literally.
	 */
	private String convertHtmlSpecialCharacters(String streamString)
	{
		streamString = streamString.replaceAll("&egrave;", "è");
		streamString = streamString.replaceAll("&Egrave;", "È");
		streamString = streamString.replaceAll("&eacute;", "é");
		streamString = streamString.replaceAll("&Eacute;", "É");
		streamString = streamString.replaceAll("&agrave;", "à");
		streamString = streamString.replaceAll("&Agrave;", "À");
		streamString = streamString.replaceAll("&ugrave;", "ù");
		streamString = streamString.replaceAll("&Ugrave;", "Ù");
		streamString = streamString.replaceAll("&ograve;", "ò");
		streamString = streamString.replaceAll("&Ograve;", "Ò");
		streamString = streamString.replaceAll("&igrave;", "ì");
		streamString = streamString.replaceAll("&Igrave;", "Ì");
		streamString = streamString.replaceAll("&raquo;", "»");
		streamString = streamString.replaceAll("&laquo;", "«");		
		// Also removes the trailing "\n" added while the body was read.
		streamString = streamString.trim();
		
		return streamString;
	}

	/**
	 * Always decodes HTML entities, unlike callWebService, and also tries to parse the error body
	 * of a non-200 reply; returns null on any exception.
	 */
	JSONObject uploadFile(String url, File file)
	{
		JSONObject response = null;
		InputStream inStream;

		String lineEnd = "\r\n";
		String twoHyphens = "--";
		// Must match both the boundary in the Content-Type header and the closing delimiter
		// written by addMultiPartFile.
		String boundary = "*****";

		try
		{
			URL connectUrl = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) connectUrl.openConnection();
			connection.setInstanceFollowRedirects(true);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);
			connection.setConnectTimeout(MRConstants.CONNECTION_TIME_OUT);

			DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
			// Only the opening delimiter is written here; the part headers, file bytes and closing
			// delimiter come from addMultiPartFile.
			dos.writeBytes(twoHyphens + boundary + lineEnd);
			addMultiPartFile(dos, "uploaded_file", file);

			// Asking for the response code ends the request body and waits for the server's
			// status.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				inStream = connection.getInputStream();
			}
			else
			{
				// A failing reply may still carry a JSON body, so it is read and parsed like a
				// success.
				inStream = connection.getErrorStream();
			}

			if (inStream != null)
			{
				BufferedReader streamReader = new BufferedReader(new InputStreamReader(inStream));
				StringBuilder responseStrBuilder = new StringBuilder();
				String inputStr;
				while ((inputStr = streamReader.readLine()) != null)
				{
					responseStrBuilder.append(inputStr + "\n");
				}

				inStream.close();
				streamReader.close();
				String streamString = responseStrBuilder.toString();

				if (streamString.indexOf('{') != -1)
				{
					streamString = streamString.substring(streamString.indexOf('{'));
				}

				streamString = convertHtmlSpecialCharacters(streamString);

				response = new JSONObject(streamString);
			}

			dos.flush();
			dos.close();
			connection.disconnect();

		} catch (Exception e)
		{
			e.getMessage();
		}

		return response;
	}

	/**
	 * Writes a Content-Disposition header, a blank line, the file bytes, a CRLF and the closing
	 * delimiter "--*****--"; an exception stops writing midway and is only printed.
	 */
	private static void addMultiPartFile(DataOutputStream outputStream, String fieldName, File file)
	{
		String crlf = "\r\n";
		String twoHyphens = "--";
		String boundary = "*****";

		FileInputStream fileInputStream = null;
		try
		{
			fileInputStream = new FileInputStream(file);

			outputStream.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"" + crlf);
			outputStream.writeBytes(crlf);

			// create a buffer of maximum size
			int bytesAvailable = fileInputStream.available();
			int maxBufferSize = 1024 * 1024;
			// Chunks are sized by available() capped at 1 MiB (1048576 bytes); a 2,500,000-byte
			// file is read as 1048576, 1048576 and 402848 bytes, then a zero-length read ends the
			// loop.
			int bufferSize = Math.min(bytesAvailable, maxBufferSize);
			byte[] buffer = new byte[bufferSize];
			int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

			while (bytesRead > 0)
			{
				outputStream.write(buffer, 0, bytesRead);
				bytesAvailable = fileInputStream.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			}

			// The CRLF ends the file data before the closing delimiter.
			outputStream.writeBytes(crlf);

			outputStream.writeBytes(twoHyphens + boundary + twoHyphens + crlf);
		}
		catch (OutOfMemoryError oom)
		{
			oom.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Only the file stream is closed here; the output stream stays open for uploadFile.
			if (fileInputStream != null)
			{
				try
				{
					fileInputStream.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

}
