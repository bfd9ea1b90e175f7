/*
 * Animates waves from four sources on a one-dimensional medium, drawn by a canvas whose render
 * thread redraws continuously and also serves Swing repaints. WavePlay owns the WaveMedium and a
 * wall-clock sim time kept in running, timeoffset and pausetime, which start, stop and reset
 * adjust and simTime reads. Each frame samples the medium once per pixel column at that time and
 * copies an offscreen image to the screen. Each source panel turns its fields into an addSource or
 * stopWave call on the shared medium and listens to the medium to restore itself when its wave is
 * purged. makeMainPane must run before the render thread starts, since that thread uses the canvas
 * and medium it creates.
 */
package net.obbevio.phys.waveplay;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.Border;

/**
 * An applet (also runnable as an application) that animates waves from
 * up to four sources on a one-dimensional medium.  The sum of all waves
 * is always drawn; the individual waves can optionally be drawn as well.
 */

public class WavePlay extends JApplet implements ActionListener
{
    
    /**
     * Shared by the canvas and all four source panels; while drawing, the canvas reads it only
     * while holding its monitor.
     */
    WaveMedium medium;
    Thread update_thread;
    /**
     * False after reset, so the next start zeroes the clock instead of resuming, and stop does
     * nothing until then.
     */
    boolean initialized;
    boolean running;
    /**
     * Wall-clock seconds that correspond to sim time zero while running: started at wall time
     * 1000.0 s and read at 1003.5 s gives t = 3.5.
     */
    double timeoffset;
    /**
     * Sim time frozen by stop; start resumes from it by moving timeoffset, so no time passes while
     * paused.
     */
    double pausetime;
    WavePlayCanvas waveplaycanvas;
    JToggleButton show_indiv_wid;
    Font runninglabelfont;
    JLabel runninglabel;
    JButton pause_resume_but;
    /**
     * Keys are the panel names "0" to "3", filled by the constructor; the map is synchronized
     * because the render thread reads it.
     */
    Map<String,Color> source_colors = Collections.synchronizedMap(new HashMap<String,Color>());
    
    /**
     * Serves both as the Swing component and as the Runnable of the render thread; both paths go
     * through drawWaves.
     */
    class WavePlayCanvas extends JPanel implements Runnable {
	WaveMedium medium;
	WavePlay context;
	BufferedImage bi;
	Vector<Double> xvals;
	Graphics2D bigr;
	Font timefont;
	/**
	 * Sim x range spread across the width and sim y span mapped onto the height; set them before
	 * the first draw, since xvals is built from them.
	 */
	double x0, x1, y0, y1;
	
	/**
	 * Always throws, so a canvas can only be built with its context and medium.
	 */
	public WavePlayCanvas( ) throws WaveException {
	    throw new WaveException(WaveException.BAD_CONSTRUCTOR,
				    "Naughty!  Don't use this constructor.");
	}
	
	public WavePlayCanvas( WavePlay context, WaveMedium medium ) {
	    setBackground( Color.black );
	    setMinimumSize( new Dimension( 600, 200 ) );
	    timefont = new Font( "SansSerif", Font.PLAIN, 14 );

	    this.medium = medium;
	    this.context = context;
	}

	public void setX0( double x0 ) {
	    this.x0 = x0;
	}

	public void setX1( double x1 ) {
	    this.x1 = x1;
	}

	public void setY0( double y0 ) {
	    this.y0 = y0;
	}

	public void setY1( double y1 ) {
	    this.y1 = y1;
	}

	/**
	 * xvals is rebuilt only when the panel size changes, so a new x range takes effect after the
	 * next resize.
	 */
	public void setX( double x0, double x1 ) {
	    this.x0 = x0;
	    this.x1 = x1;
	}

	public void setY( double y0, double y1 ) {
	    this.y0 = y0;
	    this.y1 = y1;
	}

	public void paintComponent( Graphics g ) {
	    // Passes a copy of Swing's graphics, since drawWaves disposes what it is given.
	    drawWaves( (Graphics2D) g.create() );
	}

	/**
	 * Synchronized because the UI thread's repaints and the render thread share bi, bigr and
	 * xvals.
	 */
	public synchronized double drawWaves( Graphics2D g ) {
	    // Each frame draws into bi: black fill, then each source if the toggle is on, then the
	    // sum, then the time label, and finally the whole image onto g.
	    int lastx, lasty, x, y;

	    Dimension dim = this.getSize();
	    int w = (int) dim.getWidth();
	    int h = (int) dim.getHeight();

	    // Construct an image to draw on.  This way,
	    //  we don't have to wait to render the image each
	    //  time; there's a chance that we might still be
	    //  rendering one image on the screen when we start drawing
	    //  another on top of it, which looks really bad.  So,
	    //  draw offscreen, then when we're happy, put it onscreen.
	    if ( (bi == null) || (w != bi.getWidth()) || (h != bi.getHeight()) ) {
		// Column i samples x0 + (x1-x0)*i/w; with w = 600 and x from 0 to 5, column 120 samples x
		// = 1.0 and the last column 4.9917, so x1 itself is never sampled.
		bi = (BufferedImage) createImage( w, h );
		bigr = bi.createGraphics();
		bigr.setStroke( new BasicStroke( 2 ) );
		xvals = new Vector( w );
		xvals.setSize( w );
		for ( int i=0 ; i<w ; ++i ) xvals.set( i, x0 + (((x1-x0)*i)/w) );
	    }

	    // Read once so every curve and the label show the same instant; it is also returned so the
	    // render loop can time frames.
	    double t = context.simTime();

	    bigr.setPaint( Color.black );
	    bigr.fillRect( 0, 0, w, h );

	    // If we're showing individual waves, then do it

	    if ( context.show_indiv_wid.isSelected() ) {
		// Holds the medium's monitor while walking its source set and sampling each source.
		synchronized( medium ) {
		    Set<String> sources = medium.getSources();
		    for ( Iterator<String> sourceIterator = sources.iterator(); sourceIterator.hasNext(); ) {
			String name = sourceIterator.next();
			Vector<Double> vals;
			bigr.setPaint( context.source_colors.get( name ) );
			try {
			    vals = context.medium.getSourceValues( name, xvals, t );
			}
			catch( WaveException ex ) {
			    // NO_SUCH_SOURCE skips the source quietly; other codes are logged, and the
			    // source is skipped either way.
			    if ( ex.ex() == WaveException.NO_SUCH_SOURCE )
				continue;
			    else {
				System.err.println( "Confusing.  WaveException: " + ex.message() );
				continue;
			    }
			}
			lastx = 0;
			// Pixel row is h/2 - v*h/(y1-y0), rounded, so value 0 sits at mid-height; with h = 200
			// and y from -2 to 2, v = 1 lands on row 50. vals needs one entry per xvals element.
			lasty = (int)(h/2. - (vals.get(0)).doubleValue()*h/(y1-y0) + 0.5);
			for ( x = 1 ; x<w ; ++x ) {
			    y = (int)(h/2. - vals.get(x)*h/(y1-y0) + 0.5);
			    bigr.drawLine( lastx, lasty, x, y );
			    lastx = x; lasty = y;
			}
		    }
		}
	    }

	    // The sum is drawn after the individual waves so it stays on top.
	    bigr.setPaint( Color.cyan );
	    Vector<Double> vals;
	    synchronized ( medium ) {
		vals = medium.getValues( xvals, t );
	    }
	    lastx = 0;
	    lasty = (int)(h/2. - vals.get(0)*h/(y1-y0) + 0.5);
	    for ( x = 1 ; x<w ; ++x ) {
		y = (int)(h/2. - vals.get(x)*h/(y1-y0) + 0.5);
		bigr.drawLine( lastx, lasty, x, y );
		lastx = x; lasty = y;
	    }

	    bigr.setPaint( Color.white );
	    bigr.setFont( timefont );
	    FontMetrics fm = bigr.getFontMetrics();
	    String timestr;
	    if ( WavePlay.this.running ) {
		// Rounded to whole seconds and placed 5 px in from the top-right corner.
		timestr = "t = " + String.format("%.0f", t);
	    }
	    else {
		timestr = "t = " + String.format("%.0f", WavePlay.this.pausetime );
	    }
	    bigr.drawString( timestr, w-fm.stringWidth(timestr)-5, 5+fm.getHeight() );

	    // The finished frame goes to the target in one step, so a half-drawn frame never shows.
	    g.drawImage( bi, 0, 0, this );
	    // Every caller hands in a graphics made for this draw alone.
	    g.dispose();

	    return t;
	}

	/**
	 * Loops forever: while running it draws back to back without sleeping; while paused it polls
	 * every 100 ms and draws nothing, so paused screens change only through repaint.
	 */
	public void run() {
	    int n = 0;
	    double t0;
	    // The first frame sets the baseline for the frame count.
	    double t = drawWaves( (Graphics2D) getGraphics() );
	    t0 = t;

	    while( true ) {
		if ( context.running ) {
		    t = drawWaves( (Graphics2D) getGraphics() );
		    ++n;
		    
		    // Test to see if time reverted
		    if ( t < t0 ) {
			t0 = t;
			n = 0;
		    }
		    else if ( t - t0 > 2 ) {
			// Frames over elapsed sim seconds: 120 frames in 2.4 s prints 50.0.
			System.err.format( "%.1f", n/(t-t0) );
			System.err.print( " frames per second\n" );
			n = 0;
			t0 = t;
			System.err.printf( "Current time = %f\n", t );
			// Runs about every two sim seconds; purged waves reach the panels through wavePurged.
			medium.purge( t );
		    }
		}
		else {
		    try {
			Thread.sleep( 100 );
		    }
		    catch ( InterruptedException ex ) {
			System.err.println( "Interrupt ignored." );
		    }
		}
	    }
	}
    }

    /**
     * One input form per source, named "0" to "3"; the colored border marks a started wave and the
     * gray one an idle panel.
     */
    class WavePlaySourcePanel extends JPanel
	implements ActionListener, WaveMediumListener
    {
	WavePlay context;
	Color color;
	String name;
	JTextField position_wid;
	JTextField frequency_wid;
	JLabel start_time_label;
	JTextField start_time_wid;
	JLabel num_periods_label;
	JTextField num_periods_wid;
	JTextField amplitude_wid;
	JComboBox direction_wid;
	JCheckBox start_when_added;
	JCheckBox run_indefinitely;
	JButton add_remove_but;
	final static String addtext = "Add Wave";
	final static String removetext = "Remove Wave";
	Border onborder;
	Border offborder;

	/**
	 * Must be built after the medium exists, since it registers itself as a listener at the end.
	 */
	public WavePlaySourcePanel( WavePlay context, String name, Color color ) {
	    JLabel label;
	    JPanel pane;

	    this.color = color;
	    this.name = name;
	    this.context = context;

	    Border twobev = BorderFactory.createCompoundBorder
		( BorderFactory.createRaisedBevelBorder(),
		  BorderFactory.createLoweredBevelBorder() );
	    offborder = BorderFactory.createCompoundBorder
		( twobev,
		  BorderFactory.createMatteBorder( 4, 4, 4, 4, Color.LIGHT_GRAY ) );
	    onborder = BorderFactory.createCompoundBorder
		( twobev,
		  BorderFactory.createMatteBorder( 4, 4, 4, 4, color ) );

	    this.setBorder( offborder );

	    this.setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
	    
	    pane = new JPanel();
	    pane.setLayout( new BoxLayout( pane, BoxLayout.X_AXIS ) );
	    this.add( pane );
	    label = new JLabel( "Position: " );
	    pane.add( label );
	    position_wid = new JTextField( 8 );
	    pane.add( position_wid );

	    pane = new JPanel();
	    pane.setLayout( new BoxLayout( pane, BoxLayout.X_AXIS ) );
	    this.add( pane );
	    label = new JLabel( "Frequency: " );
	    pane.add( label );
	    frequency_wid = new JTextField( 8 );
	    pane.add( frequency_wid );

	    pane = new JPanel();
	    pane.setLayout( new BoxLayout( pane, BoxLayout.X_AXIS ) );
	    this.add( pane );
	    label = new JLabel( "Amplitude: " );
	    pane.add( label );
	    amplitude_wid = new JTextField( 8 );
	    pane.add( amplitude_wid );

	    pane = new JPanel();
	    pane.setLayout( new BoxLayout( pane, BoxLayout.X_AXIS ) );
	    this.add( pane );
	    label = new JLabel( "Direction: " );
	    pane.add( label );
	    String dirs[] = new String[2];
	    dirs[0]="Left";
	    dirs[1]="Right";
	    direction_wid = new JComboBox( dirs );
	    // Right is preselected, which actionPerformed turns into direction 1.
	    direction_wid.setSelectedItem( dirs[1] );
	    direction_wid.setEditable( false );
	    pane.add( direction_wid );

	    this.add( Box.createVerticalStrut( 4 ) );
	    start_when_added = new JCheckBox( "Start When Added" );
	    start_when_added.setSelected( true );
	    start_when_added.setActionCommand( "do start when added" );
	    start_when_added.addActionListener( this );
	    this.add( start_when_added );

	    pane = new JPanel();
	    pane.setLayout( new BoxLayout( pane, BoxLayout.X_AXIS ) );
	    this.add( pane );
	    start_time_label = new JLabel( "Start Time: " );
	    pane.add( start_time_label );
	    // The start-time and period fields start disabled to match their checked boxes.
	    start_time_label.setEnabled( false );
	    start_time_wid = new JTextField( 8 );
	    start_time_wid.setEnabled( false );
	    pane.add( start_time_wid );
	    
	    this.add( Box.createVerticalStrut( 4 ) );
	    run_indefinitely = new JCheckBox( "Run Indefinitely" );
	    run_indefinitely.setSelected( true );
	    run_indefinitely.setActionCommand( "run indefinitely" );
	    run_indefinitely.addActionListener( this );
	    this.add( run_indefinitely );

	    pane = new JPanel();
	    pane.setLayout( new BoxLayout( pane, BoxLayout.X_AXIS ) );
	    this.add( pane );
	    num_periods_label = new JLabel( "Num. Periods: " );
	    num_periods_label.setEnabled( false );
	    pane.add( num_periods_label );
	    num_periods_wid = new JTextField( 8 );
	    num_periods_wid.setEnabled( false );
	    pane.add( num_periods_wid );

	    this.add( Box.createVerticalStrut( 4 ) );
	    pane = new JPanel();
	    pane.setLayout( new BoxLayout( pane, BoxLayout.X_AXIS ) );
	    this.add( pane );

	    add_remove_but = new JButton( addtext );
	    // The command carries the panel name; actionPerformed parses it back and compares it to
	    // this.name.
	    add_remove_but.setActionCommand( "start " + name );
	    add_remove_but.addActionListener( this );
	    pane.add( add_remove_but );

	    context.medium.addListener( this );
	}

	/**
	 * The medium notifies every listener for every source, so each panel filters by name.
	 */
	public void waveStarted( String name ) {
	    if ( ! name.equals(this.name) ) return;
	    setBorder( onborder );
	}

	public void waveStopped( String name ) { return; }
	
	/**
	 * Returns the panel to its add state and re-enables the button that a stop disabled.
	 */
	public void wavePurged( String name ) {
	    if ( ! name.equals(this.name) ) return;
	    setBorder( offborder );
	    add_remove_but.setText( addtext );
	    add_remove_but.setActionCommand( "start " + this.name );
	    add_remove_but.setEnabled( true );
	}

	public void actionPerformed( ActionEvent e ) {
	    String com = e.getActionCommand();
	    double numperiods, source_x, freq, amp;
	    double start_time, stop_time = 0.;
	    String name;
	    int which, dir;

	    if ( com.startsWith("start") ) {
		// substring(6) skips "start "; parsing and reformatting the number gives the name compared
		// next.
		which = Integer.valueOf( com.substring(6) );
		name = Integer.toString( which );

		if ( ! name.equals(this.name) ) return;

		// Double.valueOf throws NumberFormatException on blank or non-numeric text, which happens
		// before any change to the medium or button.
		source_x = Double.valueOf( position_wid.getText() );
		freq = Double.valueOf( frequency_wid.getText() );
		amp = Double.valueOf( amplitude_wid.getText() );
		// Index 0 is Left, mapped to -1; anything else is 1.
		if ( direction_wid.getSelectedIndex() == 0 ) dir = -1;
		else dir = 1;
		boolean startgiven = ! start_when_added.isSelected();
		if ( startgiven ) {
		    start_time = Double.valueOf( start_time_wid.getText() );
		}
		else start_time = context.simTime();

		boolean endgiven = ! run_indefinitely.isSelected();
		if ( endgiven ) {
		    numperiods = Double.valueOf( num_periods_wid.getText() );
		    if ( numperiods > 0 ) {
			// Stop is the start plus the count times the period: frequency 2, 3 periods, start 10
			// gives stop 11.5. A count of zero or less falls back to running indefinitely.
			stop_time =  start_time + numperiods/freq;
		    }
		    else endgiven = false;
		}

		try {
		    if ( endgiven ) {
			context.medium.addSource( name, freq, amp, source_x, start_time, stop_time, dir );
		    }
		    else {
			context.medium.addSource( name, freq, amp, source_x, start_time, dir );
		    }
		    // The button becomes a remove button only when addSource succeeded.
		    add_remove_but.setText( removetext );
		    add_remove_but.setActionCommand( "stop " + this.name );
		}
		catch ( WaveException ex ) {
		    if ( ex.ex() == WaveException.SOURCE_EXISTS ) {
			System.err.println( "ERROR, tried to start a source that was already going." );
		    }
		    else {
			System.err.println( "SCARY: wave exception " + Integer.toString(ex.ex())
					    + ": " + ex.message() );
		    }
		}
	    }
	    else if ( com.startsWith("stop") ) {
		// substring(5) skips "stop ".
		which = Integer.valueOf( com.substring(5) );
		name = String.valueOf( which );

		if ( ! name.equals(this.name) ) return;
		
		stop_time = context.simTime();
		try {
		    context.medium.stopWave( name, stop_time );
		}
		catch ( WaveException ex ) {
		    if ( ex.ex() == WaveException.NO_SUCH_SOURCE ) {
			System.err.println( "ERROR, tried to stop a source that wasn't going." );
		    }
		    else if ( ex.ex() == WaveException.ALREADY_STOPPED ) {
			System.err.println( "ERROR, tried to stop a source that was already stopped." );
		    }
		}
		finally {
		    // Disabled whether or not the stop worked; only wavePurged enables it again.
		    add_remove_but.setEnabled( false );
		}
	    }
	    else if ( com.equals( "do start when added" ) ) {
		if ( start_when_added.isSelected() ) {
		    start_time_wid.setEnabled( false );
		    start_time_label.setEnabled( false );
		}
		else {
		    start_time_wid.setEnabled( true );
		    start_time_label.setEnabled( true );
		}
	    }
	    else if ( com.equals( "run indefinitely" ) ) {
		if ( run_indefinitely.isSelected() ) {
		    num_periods_wid.setEnabled( false );
		    num_periods_label.setEnabled( false );
		}
		else {
		    num_periods_wid.setEnabled( true );
		    num_periods_label.setEnabled( true );
		}
	    }
	}
    }

    /**
     * Build the top-level container to be used for this applet/app.
     */
    public Container makeMainPane() {

	// The medium and canvas both span x from 0 to 5 and y from -2 to 2, matching the hard-coded
	// axis labels. The method ends with reset then start, so the clock is running at zero when the
	// pane is returned.
	JPanel pane, pane2;
	JLabel label;
	medium = new WaveMedium();
	medium.setLeft( 0. );
	medium.setRight( 5. );
	medium.setSpeed( 1. );

	waveplaycanvas = new WavePlayCanvas( this, medium );
	waveplaycanvas.setX( 0, 5 );
	waveplaycanvas.setY( -2, 2 );

	JPanel controlpanel = new JPanel();
	controlpanel.setLayout( new BoxLayout( controlpanel, BoxLayout.Y_AXIS ) );

	// Row 1 of buttons
	pane = new JPanel();
	pane.setLayout( new BoxLayout( pane, BoxLayout.X_AXIS ) );
	controlpanel.add( pane );
	    
	runninglabel = new JLabel( "Not running" );
	runninglabel.setForeground( Color.red );
	runninglabelfont = new Font( "SansSerif", Font.BOLD, 14 );
	runninglabel.setFont( runninglabelfont );
	FontMetrics fm = runninglabel.getFontMetrics( runninglabelfont );
	// The label is fixed at the width of "Not running", so switching to "Running" does not shift
	// the buttons.
	runninglabel.setMinimumSize( new Dimension( fm.stringWidth("Not running"), 
						    fm.getHeight() ) );
	runninglabel.setPreferredSize( new Dimension( fm.stringWidth("Not running"), 
						      fm.getHeight() ) );
	runninglabel.setMaximumSize( new Dimension( fm.stringWidth("Not running"), 
						    fm.getHeight() ) );
	pane.add(runninglabel);
	pane.add( Box.createGlue() );
	pause_resume_but = new JButton( "Pause" );
	// start, stop and reset swap this command between "wave stop" and "wave start", with the text
	// to match.
	pause_resume_but.setActionCommand( "wave stop" );
	pause_resume_but.addActionListener( this );
	pane.add( pause_resume_but );
	JButton button = new JButton( "Reset" );
	button.setActionCommand( "reset" );
	button.addActionListener( this );
	pane.add( button );
	pane.add( Box.createGlue() );
	show_indiv_wid = new JToggleButton( "Plot Individual Waves", false );
	pane.add( show_indiv_wid );
	pane.add( Box.createGlue() );

	pane = new JPanel();
	pane.setLayout( new BoxLayout( pane, BoxLayout.X_AXIS ) );
	controlpanel.add( pane );
	label = new JLabel( "X-Axis scale: 0 to 5" );
	pane.add( label );
	pane.add( Box.createGlue() );

	pane = new JPanel();
	pane.setLayout( new BoxLayout( pane, BoxLayout.X_AXIS ) );
	controlpanel.add( pane );
	label = new JLabel( "Y-Axis scale: -2 to 2" );
	pane.add( label );
	pane.add( Box.createGlue() );

	JPanel sourcespanel = new JPanel();
	sourcespanel.setLayout( new FlowLayout() );
	// Colors come from source_colors, which the constructor has already filled.
	for ( int i=0 ; i<4 ; ++i ) {
	    String name = Integer.toString(i);
	    WavePlaySourcePanel onesourcepanel = new WavePlaySourcePanel
		(this, name, source_colors.get(name) );
	    sourcespanel.add( onesourcepanel );
	}

	pane = new JPanel();
	pane.setLayout( new BorderLayout( 4, 4 ) );
	pane.add( waveplaycanvas, BorderLayout.CENTER );
	pane.add( controlpanel, BorderLayout.SOUTH );
	pane.setBorder( BorderFactory.createCompoundBorder
			( BorderFactory.createRaisedBevelBorder(),
			  BorderFactory.createLoweredBevelBorder() ) );

	pane2 = new JPanel();
	pane2.setLayout( new BorderLayout( 4, 4 ) );
	pane2.add( pane, BorderLayout.CENTER );
	pane2.add( sourcespanel, BorderLayout.SOUTH );

	// reset needs the label and pause button built above; start then sees initialized false and
	// begins at sim time 0.
	reset();
	start();

	return pane2;
    }

    /**
     * Reset empties the medium and leaves the clock paused at 0; the explicit repaint is needed
     * because the render loop draws nothing while paused.
     */
    public void actionPerformed( ActionEvent e ) {
	String com = e.getActionCommand();
	if ( com.equals( "wave start" ) ) {
	    if ( !running ) start();
	}
	else if ( com.equals( "wave stop" ) ) {
	    stop();
	}
	else if ( com.equals( "reset" ) ) {
	    clear();
	    waveplaycanvas.repaint();
	}

    }

    public void init() {
	setContentPane( makeMainPane() );
	setVisible( true );
	validate();
	// The render thread starts only after the pane, canvas and medium exist.
	update_thread = new Thread( waveplaycanvas );
	update_thread.start();
    }

    /**
     * These four keys are the names makeMainPane gives the source panels.
     */
    public WavePlay() {
	source_colors.put( "0", new Color( 128, 0, 0 ) );
	source_colors.put( "1", new Color( 0, 128, 0 ) );
	source_colors.put( "2", new Color( 128, 128, 0 ) );
	source_colors.put( "3", new Color( 128, 0, 128 ) );
    }

    /**
     * Sim time now; while paused it stays at the paused time, as the time label shows.
     */
    double simTime() {
	// Running: wall seconds minus the offset, for example 1003.5 - 1000.0 = 3.5; paused: the
	// frozen value.
	if ( running ) return System.currentTimeMillis() / 1000. - timeoffset;
	return pausetime;
    }

    /**
     * Pauses at sim time zero with the medium untouched; clear also empties the medium.
     */
    public void reset() {
	running = false;
	runninglabel.setText( "Not running" );
	runninglabel.setForeground( Color.red );
	initialized = false;
	pause_resume_but.setText( "Resume" );
	pause_resume_but.setActionCommand( "wave start" );
	timeoffset = System.currentTimeMillis() / 1000.;
	pausetime = 0.;
    }

    public void clear() {
	System.err.println( "Clear!  <bzzzzzzzt>" );
	reset();
	medium.reset();
    }

    public void start() {
	System.err.println( "Start!" );
	
	if ( !initialized ) {
	    timeoffset = System.currentTimeMillis() / 1000.;
	    pausetime = 0.;
	    initialized = true;
	}
	else {
	    // Resume: paused at 3.5 and resumed at wall time 2000 gives an offset of 1996.5, so t
	    // continues from 3.5.
	    timeoffset = System.currentTimeMillis() / 1000. - pausetime;
	}
	running = true;
	runninglabel.setText( "Running" );
	runninglabel.setForeground( Color.green );
	pause_resume_but.setText( "Pause" );
	pause_resume_but.setActionCommand( "wave stop" );
    }

    public void stop() {
	System.err.println( "Stop!" );
	// Before the first start after a reset there is no clock to freeze, so pausetime stays 0.
	if ( !initialized ) return;
	running = false;
	runninglabel.setText( "Not running" );
	runninglabel.setForeground( Color.red );
	pausetime = System.currentTimeMillis() / 1000. - timeoffset;
	pause_resume_but.setText( "Resume" );
	pause_resume_but.setActionCommand( "wave start" );
    }

    /**
     * Runs outside a browser with the same order as init: build the pane, show it, then start the
     * render thread. Closing the window exits the JVM.
     */
    public static void main (String[] args) {
	JFrame frame = new JFrame("WavePlay");
	frame.addWindowListener( new WindowAdapter() {
		public void windowClosing( WindowEvent e ) {
		    System.exit(0);
		}
	    } );
	WavePlay applet = new WavePlay();
	frame.setContentPane( applet.makeMainPane() );
	frame.setMinimumSize( new Dimension( 600, 600 ) );
	frame.pack();
	frame.setVisible( true );
	applet.update_thread = new Thread( applet.waveplaycanvas );
	applet.update_thread.start();
    }
}
