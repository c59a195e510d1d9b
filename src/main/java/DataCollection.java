/*
 * A Swing window takes a stock symbol, and the Collect Data button starts a java.util.Timer that
 * fetches a quote and time for that symbol about once a second. Each tick shows the result in
 * quoteLabel and appends it as one line to a per-symbol text file. The GUI built by
 * createContentPane and the timer thread share the static widget fields, so createContentPane must
 * run before runner reads tf. The Yahoo and Google helpers each open the service URL, read the
 * whole reply and pull fields out of it by position. The Stop Collection button ends the process
 * with System.exit.
 */
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class DataCollection implements ActionListener 
{
	
	 static int i = 0;
	 static int redScoreAmount = 0;
	 /**
	  * Its value is read only once, as the first text of quoteLabel, so that label starts out
	  * showing "0".
	  */
	 static int blueScoreAmount = 0;
	 /**
	  * These static widgets are assigned in createContentPane on the event dispatch thread and are
	  * later read by runner and by the timer thread.
	  */
	 static JPanel titlePanel;
	 static JPanel quotePanel;
	 static JPanel buttonPanel;
	 static JLabel redLabel;
	 static JLabel redScore;
	 static JLabel quoteLabel;
	 static JTextField blueLabel;
	 static JButton collectButton;
	 static JButton stopCollection;
	 static JTextField tf;
	 
	 
	 public static void runner()
	 {
		 // The symbol is read once and captured as final, so later edits to the text field do not
		 // change what this timer collects.
		 final String symbol = tf.getText();
		 int delay = 100; // delay for 100 ms.
		 int period = 1000;
		 System.out.println("Starting Up");
		 // Each call makes a new timer with its own non-daemon thread. Two presses therefore run
		 // two collectors, and the process keeps running until System.exit.
		 Timer timer = new Timer();
		 System.out.println("Running data collection");
		 // The first run starts 100 ms after scheduling and later runs follow at 1000 ms
		 // intervals. A single timer thread never overlaps its own runs, so a run that keeps
		 // retrying holds back the runs after it.
		 timer.scheduleAtFixedRate(new TimerTask() {
			 @Override
			 public void run() 
			 {
				 collectData(symbol);
			 }
		 }, delay, period);
	 }
	 
	 /**
	  * Only exceptions that escape collectSingleData reach the retry loop. Its IOException is
	  * caught inside it, but scanner parse errors are not, so a failed parse of an empty or
	  * unexpected reply leads to a retry.
	  */
	 public static void collectData(String stock)
	 {
		// The file is made once per tick, before the retries, and the same File is reused for each
		// attempt.
		File cur = createFile(stock);
		// Waits 1 s after each failure and then tries the same symbol again in this timer thread,
		// in a loop, so a long run of failures does not deepen the stack.
		while (true)
		{
			try
			{
				collectSingleData(stock, cur);
				return;
			}
			catch (Exception e)
			{
				System.out.println(stock);
				System.out.println(e);
				try 
				{
					Thread.sleep(1000);
				} 
				catch (InterruptedException e1) { }
				System.out.println("Error!!");
			}
		}
	 }
	 
	 public static File createFile(String stock)
	 {
		 // The path is relative to the working directory, so the symbol "ABC" gives ABC_data.txt.
		 File filename = new File(stock + "_data.txt");
		 try 
		 {
			 // If the file already exists this call leaves it and its contents as they are, so
			 // restarting collection keeps adding to the old data.
			 filename.createNewFile();
		 } 
		 catch (IOException e) 
		 {
			 System.err.println("Problem creating text file");
		 }
		 return filename;
	 }
	 
	 /**
	  * The method is synchronized on the class, so when several timers are running their
	  * fetch-and-append steps take turns rather than interleaving.
	  */
	 public static synchronized void collectSingleData(String stock, File file)
	 {
		 System.out.println(file + " ****");
		 System.out.println(stock+"$$$$$");
		 FileWriter fstream;
		 BufferedWriter fbw;
		 try
		 {
		 	// A fetch failure is printed inside the helper, and then parsing the empty text throws
		 	// NoSuchElementException, which propagates to collectData's retry loop.
		 	String quoteAndTime = getCurrentGoogleQuoteAndTime(stock);
		 	System.out.println(quoteAndTime);
		 	// This runs on the timer thread, so the label update is posted to the event dispatch
		 	// thread.
		 	SwingUtilities.invokeLater(() -> quoteLabel.setText("Quote :: " + quoteAndTime));
		 	// The file is opened only after a fetch that worked, so a failed one leaves no writer
		 	// open. The true flag appends, so each tick adds one line to the symbol's file and
		 	// earlier lines are kept.
		 	fstream = new FileWriter(file, true);
		 	fbw = new BufferedWriter(fstream);
		 	fbw.write(quoteAndTime);
		 	fbw.newLine();
		 	fbw.close();
		 } 
		 catch (IOException e) 
		 {
		 	System.err.println("Problem writing to the file text file");
		 }
	 }
	
	 /**
	  * Each line is read as comma-separated fields: the first is skipped and the second is parsed.
	  * Only the last line's value is kept, so a line "ABC,12.5,..." returns 12.5. On any failure
	  * the result is 0.0.
	  */
	 public static double getCurrentYahooQuote(String symbol)
	 {
		double aDouble = 0.0;
		try {
	        URL yahoo = new URL(getYahooURL(symbol));
	        URLConnection yc = yahoo.openConnection();
	        BufferedReader in = new BufferedReader(new InputStreamReader(yc.getInputStream()));        
	        String inputLine;
	        while ((inputLine = in.readLine()) != null) 
	        {
	        	Scanner scan = new Scanner(inputLine);
	        	scan.useDelimiter(",");
	        	scan.next(); // symbol
	        	aDouble=Double.parseDouble(scan.next());
	            scan.nextLine();
	        }
	        in.close();
	        return aDouble;
	    } 
		catch (Exception e) 
	    {
	        e.printStackTrace();
	    }
		return aDouble;
	 }

	 /**
	  * Returns the fourth comma-separated field of the last line. An empty string means nothing
	  * was read.
	  */
	 public static String getCurrentYahooTime(String symbol)
	 {
		String time = "";
		try {
	        URL yahoo = new URL(getYahooURL(symbol));
	        URLConnection yc = yahoo.openConnection();
	        BufferedReader in = new BufferedReader(new InputStreamReader(yc.getInputStream()));        
	        String inputLine;
	        while ((inputLine = in.readLine()) != null) 
	        {
	        	
	        	Scanner scan = new Scanner(inputLine);
	        	scan.useDelimiter(",");
	        	scan.next(); // symbol
	        	scan.next(); // price
	        	scan.next(); // date
	        	time = scan.next();
	            scan.nextLine();
	            
	            
	        }
	        in.close();
	        return time;
	    } 
		catch (Exception e) 
	    {
	        e.printStackTrace();
	    }
		return time;
	 }
	 
	 /**
	  * Joins the second and fourth fields with a tab. For "ABC,12.5,d,t,..." the result is
	  * "12.5\tt", the same shape as the Google variant writes.
	  */
	 public static String getCurrentYahooQuoteAndTime(String symbol)
	 {
		String quoteAndTime = "";
		try {
	        URL yahoo = new URL(getYahooURL(symbol));
	        URLConnection yc = yahoo.openConnection();
	        BufferedReader in = new BufferedReader(new InputStreamReader(yc.getInputStream()));        
	        String inputLine;
	        while ((inputLine = in.readLine()) != null) 
	        {
	        	
	        	Scanner scan = new Scanner(inputLine);
	        	scan.useDelimiter(",");
	        	scan.next(); // symbol
	        	quoteAndTime+=scan.next()+"\t";
	        	scan.next(); // date
	        	quoteAndTime+=scan.next();
	            scan.nextLine();
	        }
	        in.close();
	        return quoteAndTime;
	    } 
		catch (Exception e) 
	    {
	        e.printStackTrace();
	    }
		return quoteAndTime;
	 }

	/**
	 * The reply is rebuilt as its whitespace-separated tokens, each prefixed by one space. Line
	 * breaks and runs of blanks therefore shrink to single spaces before the text is split on
	 * double quotes.
	 */
	public static double getCurrentGoogleQuote(String symbol)
	{
		String text = "";
		try {
	        URL google = new URL(getGoogleURL(symbol));
	        URLConnection yc = google.openConnection();
	        BufferedReader in = new BufferedReader(new InputStreamReader(yc.getInputStream()));        
	        String inputLine;
	        while ((inputLine = in.readLine()) != null) 
	        {
	        	Scanner scd = new Scanner(inputLine);
	        	while(scd.hasNext())
	        	{	
	        		text += " " + scd.next();
	        	}
	        }
	        in.close();
	    } 
		catch (Exception e) 
	    {
	        e.printStackTrace();
	    }
		
		double quote = 0.0;
		Scanner scan2 = new Scanner(text);
		scan2.useDelimiter("\"");
		// Skips 15 quote-delimited pieces, so the value parsed is the sixteenth piece. Too few
		// pieces throws NoSuchElementException to the caller.
		for(int i=0; i<15; i++)
		{
			scan2.next();
		}
		quote = scan2.nextDouble();
		scan2.nextLine();
		return quote;
	}

	public static String getCurrentGoogleTime(String symbol)
	{
		// Uses the same text rebuilding as getCurrentGoogleQuote but takes a later piece as a
		// string.
		String text = "";
		try {
	        URL google = new URL(getGoogleURL(symbol));
	        URLConnection yc = google.openConnection();
	        BufferedReader in = new BufferedReader(new InputStreamReader(yc.getInputStream()));        
	        String inputLine;
	        while ((inputLine = in.readLine()) != null) 
	        {
	        	Scanner scd = new Scanner(inputLine);
	        	while(scd.hasNext())
	        	{	
	        		text += " " + scd.next();
	        	}
	        	
	        	
	        }
	        in.close();
	    } 
		catch (Exception e) 
	    {
	        e.printStackTrace();
	    }
		
		Scanner scan2 = new Scanner(text);
		scan2.useDelimiter("\"");
		// Skips 31 pieces and returns the thirty-second, the same position
		// getCurrentGoogleQuoteAndTime reads after its price.
		for(int i=0; i<31; i++)
		{
			scan2.next();
		}
		text = scan2.next();
		return text;
	}
	
	public static String getCurrentGoogleQuoteAndTime(String symbol)
	{
		String text = "";
		try {
	        URL google = new URL(getGoogleURL(symbol));
	        URLConnection yc = google.openConnection();
	        BufferedReader in = new BufferedReader(new InputStreamReader(yc.getInputStream()));        
	        String inputLine;
	        while ((inputLine = in.readLine()) != null) 
	        {
	        	Scanner scd = new Scanner(inputLine);
	        	while(scd.hasNext())
	        	{	
	        		text += " " + scd.next();
	        	}
	        	
	        	
	        }
	        in.close();
	    } 
		catch (Exception e) 
	    {
	        e.printStackTrace();
	    }
		
		// Pieces are counted as in the two Google methods above. Index 15 is parsed as the price,
		// indexes 16 to 30 are skipped, and index 31 becomes the time, so one fetch gives both
		// values as "price\ttime".
		Scanner scan2 = new Scanner(text);
		scan2.useDelimiter("\"");
		for(int i=0; i<15; i++)
		{
			scan2.next();
		}
		text = scan2.nextDouble() +"\t";
		for(int i=0; i<15; i++)
		{
			scan2.next();
		}
		text += scan2.next();
		scan2.nextLine();
		return text;
	}

	/**
	 * The symbol is appended as it stands, with no URL encoding.
	 */
	public static String getYahooURL(String symbol)
	 {
		 return "http://quote.yahoo.com/d/quotes.csv?s=" + symbol + "&f=sl1d1t1c1ohgv&e=.csv";
	 }
	 
	 public static String getGoogleURL(String symbol)
	 {
		 // The symbol follows a fixed exchange prefix, so it is looked up only on that exchange.
		 return "http://finance.google.com/finance/info?client=ig&q=NASDAQ:" + symbol;
	 }
	 
	public JPanel createContentPane()
	{
		JPanel totalGUI = new JPanel();
		// A null layout places every child by its explicit location and size, and the frame size
		// in createAndShowGUI is chosen to fit these coordinates.
		totalGUI.setLayout(null);
		
		//Create the title Panel of the GUI
		titlePanel = new JPanel();
		titlePanel.setLayout(null);
		titlePanel.setLocation(10,0);
		titlePanel.setSize(250, 30);
		totalGUI.add(titlePanel);
		
		//Create the title Label for the GUI
		redLabel = new JLabel("Stock Symbol ::");
		redLabel.setLocation(0, 0);
		redLabel.setSize(120, 30);
		redLabel.setHorizontalAlignment(SwingConstants.CENTER);
		redLabel.setForeground(Color.red);
		titlePanel.add(redLabel);
		
		//Create the text field where the user enters the stock symbol
		tf = new JTextField(25);
		tf.setLocation(130,0);
		tf.setSize(120, 30);
		titlePanel.add(tf);
		
		//Create the quote panel for the GUI
		quotePanel = new JPanel();
		quotePanel.setLayout(null);
		quotePanel.setLocation(0, 90);
		quotePanel.setSize(260, 30);
		totalGUI.add(quotePanel);
		
		//Create the quote label
		quoteLabel = new JLabel(blueScoreAmount + "");
		quoteLabel.setLocation(0, 0);
		quoteLabel.setSize(240, 30);
		quoteLabel.setHorizontalAlignment(SwingConstants.CENTER);
		quotePanel.add(quoteLabel);
		
		//Create the buttonPanel
		buttonPanel = new JPanel();
		buttonPanel.setLayout(null);
		buttonPanel.setLocation(10, 30);
		buttonPanel.setSize(260, 70);
		totalGUI.add(buttonPanel);
		
		// This button starts the data collection via runner.
		collectButton = new JButton("Collect Data");
		collectButton.setLocation(0, 0);
		collectButton.setSize(250, 30);
		// The same instance listens to both buttons, and actionPerformed tells them apart by the
		// event source.
		collectButton.addActionListener(this);
		buttonPanel.add(collectButton);
		
		//This button ends the program.
		stopCollection = new JButton("Stop Collection");
		stopCollection.setLocation(0, 30);
		stopCollection.setSize(250, 30);
		stopCollection.addActionListener(this);
		buttonPanel.add(stopCollection);
		

		totalGUI.setOpaque(true);
		return totalGUI;
	}

	/**
	 * If the start data collection button is pressed, run the runner function.
	 * If the stop data collection button is pressed, end the program.
	 */
	@Override
	public void actionPerformed(ActionEvent e) 
	{
		System.out.println("outside");
		if(e.getSource() == collectButton)
		{
			// runner only schedules the timer and returns, so the event dispatch thread is not
			// blocked by network access.
			runner();
			System.out.println("inside");
		}
		else if(e.getSource() == stopCollection)
		{
		      System.exit(0);
		}
	}

	/**
	 * Create the GUI and show it. For thread safety,
	 * this method should be invoked from the
	 * event dispatch thread.
	 */
	private static void createAndShowGUI() {
	   
	    //Create and set up the window.
	    JFrame.setDefaultLookAndFeelDecorated(true);
	    JFrame frame = new JFrame("Data Collection");
	    // This instance exists to build the content pane and to serve as the listener for both
	    // buttons.
	    DataCollection demo = new DataCollection();
	    frame.setContentPane(demo.createContentPane()); 
	    // Closing the window exits the JVM, which also stops the non-daemon timer threads.
	    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	      frame.setSize(280,190);	   
	    //Display the window.
	    frame.setVisible(true);
	}

	public static void main(String[] args)
	{
		//Schedule a job for the event dispatch thread:
	    //creating and showing this application's GUI.
	    SwingUtilities.invokeLater(new Runnable() 
	    {
	        @Override
	        public void run() 
	        {
		    createAndShowGUI();
	        }
	    });
	}
}
