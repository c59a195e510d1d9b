/*
 * Tests DataCollection's quote lookups and data files against the local QuoteServer, which serves
 * prices from a temporary file. startQuoteServer runs once before all tests: it writes two
 * symbols, starts the server, routes HTTP through it with the proxy properties and builds the
 * window whose static field, button and label the tests use. Tests write SYMBOL_data.txt files in
 * the working directory. The retry test appends a third symbol to the shared prices file, which
 * the server reads again on each request.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs each job against the stand-in quote server of stubs/, reached through the JVM's proxy
 * setting as the README's start command does.
 */
class DataCollectionTest
{
	/**
	 * Matches times such as "9:05AM" or "12:30PM", with one or two hour digits.
	 */
	static final String TIME = "\\d{1,2}:\\d\\d[AP]M";
	/**
	 * Google times carry a zone, "EST" or "EDT", because the server formats them with z in New
	 * York time.
	 */
	static final String GOOGLE_TIME = TIME + " E[SD]T";
	static File prices;
	static DataCollection window = new DataCollection();

	@BeforeAll
	static void startQuoteServer() throws IOException
	{
		// Shared by all tests; the retry test appends to it, so later tests see CCC too.
		prices = File.createTempFile("prices", ".txt");
		prices.deleteOnExit();
		write(prices, "AAA 12.5\nBBB 40.25\n", false);
		// Port 0 lets the system pick a free port, which is read back for the proxy setting.
		HttpServer server = QuoteServer.start(0, prices);
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// Must run before the tests that read tf, collectButton or quoteLabel.
		window.createContentPane();
	}

	@Test
	void collectDataAppendsQuotesForEachSymbolAndShowsThem() throws Exception
	{
		// Seeds the AAA file so the test can check that earlier content stays at index 0.
		write(new File("AAA_data.txt"), "kept\n", false);
		new File("BBB_data.txt").delete();
		for (String symbol : new String[] { "AAA", "BBB" })
		{
			DataCollection.tf.setText(symbol);
			window.actionPerformed(new ActionEvent(DataCollection.collectButton, ActionEvent.ACTION_PERFORMED, "Collect Data"));
		}
		// Collection may finish later, so the files are polled rather than read at once.
		List<String> aaa = waitForLines("AAA_data.txt", 3);
		List<String> bbb = waitForLines("BBB_data.txt", 2);
		assertEquals("kept", aaa.get(0));
		assertTrue(aaa.get(2).matches("12\\.5\t" + GOOGLE_TIME), aaa.get(2));
		assertTrue(bbb.get(1).matches("40\\.25\t" + GOOGLE_TIME), bbb.get(1));
		// Waits until events already queued on the Swing event thread have run, so a label update
		// queued there is visible.
		SwingUtilities.invokeAndWait(() -> { });
		// Either price is accepted, because which symbol finishes last is not fixed.
		assertTrue(DataCollection.quoteLabel.getText().matches("Quote :: (12\\.5|40\\.25)\t" + GOOGLE_TIME));
	}

	@Test
	void googleCallsReadQuoteAndTimeAndThrowForAnUnknownSymbol()
	{
		assertEquals(12.5, DataCollection.getCurrentGoogleQuote("AAA"));
		assertTrue(DataCollection.getCurrentGoogleTime("AAA").matches(GOOGLE_TIME));
		assertTrue(DataCollection.getCurrentGoogleQuoteAndTime("BBB").matches("40\\.25\t" + GOOGLE_TIME));
		// An unknown symbol gets a 404, which the Google path turns into an exception; the Yahoo
		// path below gives 0.0 and "" instead.
		assertThrows(NoSuchElementException.class, () -> DataCollection.getCurrentGoogleQuoteAndTime("ZZZ"));
	}

	@Test
	void yahooCallsReadQuoteAndTimeAndGiveNothingForAnUnknownSymbol()
	{
		assertEquals(40.25, DataCollection.getCurrentYahooQuote("BBB"));
		// The Yahoo time keeps the CSV's double quotes.
		assertTrue(DataCollection.getCurrentYahooTime("AAA").matches("\"" + TIME + "\""));
		assertTrue(DataCollection.getCurrentYahooQuoteAndTime("AAA").matches("12\\.5\t\"" + TIME + "\""));
		assertEquals(0.0, DataCollection.getCurrentYahooQuote("ZZZ"));
		assertEquals("", DataCollection.getCurrentYahooTime("ZZZ"));
		assertEquals("", DataCollection.getCurrentYahooQuoteAndTime("ZZZ"));
	}

	@Test
	void collectDataRetriesUntilTheSymbolIsServed() throws Exception
	{
		new File("CCC_data.txt").delete();
		Thread collector = Thread.currentThread();
		int[] depth = new int[1];
		Thread adder = new Thread(() -> {
			try
			{
				// The delay makes collectData miss CCC at first, so it must retry.
				Thread.sleep(2500);
				// Counts collectData frames on the collecting thread; 1 means the retries loop
				// rather than recurse.
				depth[0] = (int) Arrays.stream(collector.getStackTrace()).filter(frame -> frame.getMethodName().equals("collectData")).count();
				// Appending keeps the AAA and BBB lines.
				write(prices, "CCC 7.75\n", true);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		adder.start();
		DataCollection.collectData("CCC");
		List<String> lines = Files.readAllLines(new File("CCC_data.txt").toPath());
		// Joining ensures depth[0] is set and visible before it is checked.
		adder.join();
		assertEquals(1, depth[0], "retries must not nest");
		// Exactly one line shows that failed attempts wrote nothing.
		assertEquals(1, lines.size());
		assertTrue(lines.get(0).startsWith("7.75\t"), lines.get(0));
	}

	static void write(File file, String text, boolean append) throws IOException
	{
		try (FileWriter out = new FileWriter(file, append))
		{
			out.write(text);
		}
	}

	/**
	 * Gives up after about 10 seconds (100 tries at 100 ms) and returns what it read, even if that
	 * is fewer than count lines.
	 */
	static List<String> waitForLines(String name, int count) throws Exception
	{
		List<String> lines = List.of();
		for (int tries = 0; tries < 100 && lines.size() < count; tries++)
		{
			Thread.sleep(100);
			if (new File(name).exists())
			{
				lines = Files.readAllLines(new File(name).toPath());
			}
		}
		return lines;
	}
}
