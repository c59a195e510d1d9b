// Stand-in for the Google Finance info service (/finance/info) and the Yahoo quotes.csv service
// (/d/quotes.csv), which no longer exist. Prices come from a file with a line "SYMBOL PRICE" per
// symbol, read again on every request. The program reaches this server through the JVM's proxy
// setting: java -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT ...
// Start: java stubs/QuoteServer.java PORT PRICES_FILE
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class QuoteServer
{
	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Quote server on port " + server.getAddress().getPort());
	}

	public static HttpServer start(int port, File prices) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/finance/info", exchange -> {
			String symbol = parameter(exchange, "q").replaceFirst("^NASDAQ:", "");
			String[] line = lookUp(prices, symbol);
			if (line == null)
			{
				reply(exchange, 404, "");
				return;
			}
			// Split on double quotes, this puts the price at token 15 and the time at token 31.
			String[] fields = { "id", line[0], "t", symbol, "e", "NASDAQ", "l", line[1], "l_fix", line[1],
				"l_cur", line[1], "s", "0", "ltt", now("h:mma z") };
			String body = "// [\n{";
			for (int i = 0; i < fields.length; i += 2)
			{
				body += (i == 0 ? "\n" : "\n,") + "\"" + fields[i] + "\" : \"" + fields[i + 1] + "\"";
			}
			reply(exchange, 200, body + "\n}\n]\n");
		});
		server.createContext("/d/quotes.csv", exchange -> {
			String symbol = parameter(exchange, "s");
			String[] line = lookUp(prices, symbol);
			if (line == null)
			{
				reply(exchange, 404, "");
				return;
			}
			// Fields of f=sl1d1t1c1ohgv; change, open, high, low and volume are not known here.
			reply(exchange, 200, "\"" + symbol + "\"," + line[1] + ",\"" + now("M/d/yyyy") + "\",\""
				+ now("h:mma") + "\",N/A,N/A,N/A,N/A,N/A\r\n");
		});
		server.start();
		return server;
	}

	private static String parameter(HttpExchange exchange, String name)
	{
		String query = exchange.getRequestURI().getQuery();
		if (query != null)
		{
			for (String pair : query.split("&"))
			{
				if (pair.startsWith(name + "="))
				{
					return pair.substring(name.length() + 1);
				}
			}
		}
		return "";
	}

	/**
	 * Returns the symbol's line number and price from the prices file, or null if it has no line.
	 */
	private static String[] lookUp(File prices, String symbol) throws IOException
	{
		try (BufferedReader in = new BufferedReader(new FileReader(prices)))
		{
			String inputLine;
			for (int number = 1; (inputLine = in.readLine()) != null; number++)
			{
				String[] parts = inputLine.trim().split("\\s+");
				if (parts.length == 2 && parts[0].equals(symbol))
				{
					return new String[] { String.valueOf(number), parts[1] };
				}
			}
		}
		return null;
	}

	private static String now(String pattern)
	{
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("America/New_York"));
		return format.format(new Date());
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException
	{
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
