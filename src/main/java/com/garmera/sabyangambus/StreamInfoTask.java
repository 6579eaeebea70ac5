package com.garmera.sabyangambus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's Shoutcast status page, scheme://host:port/7.html, and reads its one
 * line: listeners,status,peak,max,unique,bitrate,song title. Its one parameter is the stream's
 * uri. A page that can't be fetched or read gives ShoutcastInfo.empty().
 */
public class StreamInfoTask extends InfoTask<String>
{
	/**
	 * The form of the screens' stream-info helper files: the info, or the page body and a status
	 * code when the info can't be had.
	 */
	public interface StreamInfoCallback
	{
		void onStreamInfo(ShoutcastInfo info);

		void onStreamInfoError(String html, int statusCode);
	}

	public StreamInfoTask(OnInfoReadyListener listener)
	{
		super(listener);
	}

	@Override
	protected ShoutcastInfo doInBackground(String... uris)
	{
		try
		{
			// A null or malformed uri throws MalformedURLException, an IOException, and gives
			// empty().
			URL stream = new URL(uris[0]);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection)page.openConnection();
			try
			{
				// Each limit is 15 s: one for connecting and one per read.
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				// A Shoutcast 1 server answers only browsers with the page; others get the stream.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					return ShoutcastInfo.empty();
				}
				return parse(read(connection.getInputStream()));
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch(IOException | ClassCastException e)
		{
			// A uri that is not http(s) gives no HttpURLConnection.
			return ShoutcastInfo.empty();
		}
	}

	private static String read(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
			// The page is decoded as UTF-8.
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * The tags are stripped; the song title is everything after the sixth comma, so it may hold
	 * commas itself. Fewer than seven fields, or a count that is not a number, give
	 * ShoutcastInfo.empty().
	 */
	static ShoutcastInfo parse(String html)
	{
		// The limit of 7 keeps later commas in the title. For example
		// "<body>12,1,40,100,9,128,Artist - Song, Live</body>" gives the title "Artist - Song,
		// Live" and bitrate 128.
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if(fields.length < 7)
		{
			return ShoutcastInfo.empty();
		}
		int[] numbers = new int[6];
		try
		{
			// Only the first six fields are numbers; one bad field discards the whole line.
			for(int i = 0; i < 6; i++)
			{
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		}
		catch(NumberFormatException e)
		{
			return ShoutcastInfo.empty();
		}
		return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
				numbers[5], fields[6].trim());
	}
}
