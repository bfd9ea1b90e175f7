/*
 * Tests drive the WavePlay window through its own widgets, as a user would, and check the
 * WaveMedium, the clock and the canvas that result. Each test opens a fresh frame on the Swing
 * event thread, finds the four source panels and the Reset button by walking the component tree,
 * and disposes the frame afterwards. Widget work goes through onEdt, while the medium's waves, the
 * clock fields and purge are read or called straight from the test thread.
 */
package net.obbevio.phys.waveplay;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The jobs, through the window as main builds it.  The render thread is not
 * started; the tests purge the medium the way its loop does. */

class WavePlayTest {

    JFrame frame;
    WavePlay play;
    /**
     * Filled by collect in component order, so index i is the panel named i.
     */
    Vector<WavePlay.WavePlaySourcePanel> panels = new Vector<WavePlay.WavePlaySourcePanel>();
    JButton reset_but;

    interface Step { void run() throws Exception; }

    /**
     * Runs a step on the event thread and waits for it; a checked exception cannot leave the
     * Runnable, so it is parked in a one-slot array and rethrown on the test thread.
     */
    static void onEdt( Step step ) throws Exception {
        Exception[] thrown = new Exception[1];
        SwingUtilities.invokeAndWait( () -> {
            try { step.run(); } catch ( Exception ex ) { thrown[0] = ex; }
        } );
        if ( thrown[0] != null ) throw thrown[0];
    }

    /**
     * Depth-first walk; a source panel or the Reset button is recorded and not searched further,
     * and any other container is descended into.
     */
    void collect( Container c ) {
        for ( Component child : c.getComponents() ) {
            if ( child instanceof WavePlay.WavePlaySourcePanel )
                panels.add( (WavePlay.WavePlaySourcePanel)child );
            else if ( child instanceof JButton && "Reset".equals( ((JButton)child).getText() ) )
                reset_but = (JButton)child;
            else if ( child instanceof Container )
                collect( (Container)child );
        }
    }

    @BeforeEach
    void open() throws Exception {
        onEdt( () -> {
            frame = new JFrame( "WavePlay" );
            play = new WavePlay();
            frame.setContentPane( play.makeMainPane() );
            // The minimum size gives the canvas room after pack; draw() builds a BufferedImage of
            // the canvas size, which must be positive.
            frame.setMinimumSize( new Dimension( 600, 600 ) );
            frame.pack();
            frame.setVisible( true );
            collect( frame.getContentPane() );
        } );
    }

    @AfterEach
    void close() throws Exception {
        onEdt( () -> frame.dispose() );
    }

    /** Fill panel i and press its button; a null start or periods leaves
     * Start When Added or Run Indefinitely ticked. */
    void add( int i, String x, String freq, String amp, boolean right,
              String start, String periods ) throws Exception {
        onEdt( () -> {
            WavePlay.WavePlaySourcePanel p = panels.get( i );
            p.position_wid.setText( x );
            p.frequency_wid.setText( freq );
            p.amplitude_wid.setText( amp );
            // Index 1 of the direction list is rightward, 0 leftward.
            p.direction_wid.setSelectedIndex( right ? 1 : 0 );
            if ( start != null ) {
                // The click unticks Start When Added so the typed start time is used instead.
                p.start_when_added.doClick();
                p.start_time_wid.setText( start );
            }
            if ( periods != null ) {
                p.run_indefinitely.doClick();
                p.num_periods_wid.setText( periods );
            }
            p.add_remove_but.doClick();
        } );
    }

    void press( int i ) throws Exception {
        onEdt( () -> panels.get( i ).add_remove_but.doClick() );
    }

    /**
     * Read straight from the medium's map, off the event thread.
     */
    Wave wave( String name ) {
        return play.medium.waves.get( name );
    }

    /**
     * The play's clock in seconds, comparable with the start and stop times stored on waves.
     */
    double now() {
        return System.currentTimeMillis() / 1000. - play.timeoffset;
    }

    @Test
    void startOpensRunningWithFourIdlePanels() {
        assertTrue( play.running );
        assertEquals( "Running", play.runninglabel.getText() );
        assertEquals( 4, panels.size() );
        for ( int i=0 ; i<4 ; ++i ) {
            assertEquals( Integer.toString( i ), panels.get( i ).name );
            assertEquals( "Add Wave", panels.get( i ).add_remove_but.getText() );
        }
        assertTrue( play.medium.getSources().isEmpty() );
    }

    @Test
    void appletHostRunsInitStartAndStop() throws Exception {
        JFrame host = new JFrame( "host" );
        WavePlay applet = new WavePlay();
        onEdt( () -> {
            host.add( applet );
            host.setSize( 800, 700 );
            host.setVisible( true );
            applet.init();
            applet.start();
        } );
        assertTrue( applet.running );
        // Gives the render thread time to start before it is checked.
        Thread.sleep( 300 );
        assertTrue( applet.update_thread.isAlive() );
        applet.medium.addSource( "0", 0.5, 1., 1., 0., 1 );
        onEdt( () -> {   // resizes drawn on the event thread while the render thread draws
            for ( int i=0 ; i<300 ; ++i ) {
                // Widths cycle 500, 650, 800 so each draw meets a changed size; the render thread
                // must still be alive afterwards.
                applet.waveplaycanvas.setSize( 500 + (i % 3) * 150, 200 );
                applet.waveplaycanvas.drawWaves( new BufferedImage( 800, 300,
                    BufferedImage.TYPE_INT_RGB ).createGraphics() );
            }
        } );
        assertTrue( applet.update_thread.isAlive() );
        assertSame( applet.medium, applet.waveplaycanvas.medium );
        onEdt( () -> applet.stop() );
        assertFalse( applet.running );
        onEdt( () -> host.dispose() );
    }

    @Test
    void addWaveTravelsOutFromItsPosition() throws Exception {
        add( 0, "1", "0.5", "1", true, null, null );
        WavePlay.WavePlaySourcePanel p = panels.get( 0 );
        assertEquals( "Remove Wave", p.add_remove_but.getText() );
        assertSame( p.onborder, p.getBorder() );
        // Two seconds after the start, with the source at 1 moving right, 0.5 lies behind the
        // source and 3.5 beyond the front, so only 1.5 is displaced.
        double t = wave( "0" ).source_start_t + 2;
        Vector<Double> xs = new Vector<Double>();
        xs.add( 0.5 );
        xs.add( 1.5 );
        xs.add( 3.5 );
        Vector<Double> d = play.medium.getValues( xs, t );
        assertEquals( 0., d.get( 0 ), 1e-9 );
        assertEquals( 1., d.get( 1 ), 1e-9 );
        assertEquals( 0., d.get( 2 ), 1e-9 );
    }

    @Test
    void packetRunsForItsPeriodsAndPlaysOutWhenRemovedEarly() throws Exception {
        // Start 3 and 2 periods at 0.5 Hz last 2 / 0.5 = 4 s, giving the end 7; panel 2 asks for 0
        // periods, which leaves its stop unknown.
        add( 1, "2", "0.5", "1", true, "3", "2" );
        add( 2, "2", "0.5", "1", true, "3", "0" );
        assertEquals( 3., wave( "1" ).source_start_t );
        assertEquals( 7., wave( "1" ).source_end_t );
        assertFalse( wave( "2" ).stopknown );
        // Removing a packet early keeps its planned end, and the button stays disabled until a
        // purge clears the wave.
        press( 1 );
        assertEquals( 7., wave( "1" ).source_end_t );
        assertFalse( panels.get( 1 ).add_remove_but.isEnabled() );
    }

    @Test
    void removeStopsAtTheCurrentOrPausedTimeAndThePurgeRearms() throws Exception {
        add( 0, "1", "0.5", "1", true, null, null );
        add( 1, "1", "0.5", "1", true, null, null );
        double before = now();
        press( 0 );
        double stop = wave( "0" ).source_end_t;
        // Remove stops the source at the clock time of the press.
        assertTrue( stop >= before && stop <= now() );
        WavePlay.WavePlaySourcePanel p = panels.get( 0 );
        assertFalse( p.add_remove_but.isEnabled() );
        // The panel re-arms only once the purge drops the wave, which for this source at 1 falls
        // between 3.9 and 4.1 s after the stop.
        play.medium.purge( stop + 3.9 );
        assertFalse( p.add_remove_but.isEnabled() );
        play.medium.purge( stop + 4.1 );
        assertTrue( p.add_remove_but.isEnabled() );
        assertEquals( "Add Wave", p.add_remove_but.getText() );
        assertFalse( play.medium.getSources().contains( "0" ) );

        // While paused, a press stops the source at the paused time, not at the 0.3 s of wall time
        // that passed since.
        onEdt( () -> play.pause_resume_but.doClick() );
        double paused = play.pausetime;
        Thread.sleep( 300 );
        press( 1 );
        assertEquals( paused, wave( "1" ).source_end_t );
        onEdt( () -> play.pause_resume_but.doClick() );
        Thread.sleep( 100 );
        // x = 1 is the source itself; after resuming nothing new is emitted there.
        assertEquals( 0., wave( "1" ).getValue( 1., now() ) );   // nothing more from the source
    }

    @Test
    void pauseHoldsTheTimeAndResumeGoesOnFromIt() throws Exception {
        // Lets the clock pass 0.1 s before pausing.
        Thread.sleep( 200 );
        onEdt( () -> play.pause_resume_but.doClick() );
        assertFalse( play.running );
        assertEquals( "Not running", play.runninglabel.getText() );
        assertEquals( "Resume", play.pause_resume_but.getText() );
        double paused = play.pausetime;
        assertTrue( paused > 0.1 );
        Thread.sleep( 500 );
        add( 0, "1", "0.5", "1", true, null, null );
        // A wave added while paused starts at the paused time, though 0.5 s of wall time went by.
        assertEquals( paused, wave( "0" ).source_start_t );
        int[] still = draw();
        Thread.sleep( 300 );
        assertArrayEquals( still, draw() );   // a redraw while paused shows the paused time
        onEdt( () -> play.pause_resume_but.doClick() );
        assertTrue( play.running );
        // Resume carries on from the paused time rather than jumping ahead by the length of the
        // pause.
        assertEquals( paused, now(), 0.2 );
    }

    @Test
    void resetEmptiesTheMediumAndPausesAtZero() throws Exception {
        add( 0, "1", "0.5", "1", true, null, null );
        add( 1, "4", "0.5", "1", false, null, null );
        // Panel 1's button is now disabled awaiting a purge; reset must re-enable it too.
        press( 1 );
        onEdt( () -> reset_but.doClick() );
        assertTrue( play.medium.getSources().isEmpty() );
        for ( WavePlay.WavePlaySourcePanel p : panels ) {
            assertEquals( "Add Wave", p.add_remove_but.getText() );
            assertTrue( p.add_remove_but.isEnabled() );
        }
        assertFalse( play.running );
        assertEquals( 0., play.pausetime );
        // Reset restarts the clock at zero and leaves it paused there.
        assertEquals( 0., now(), 0.2 );
    }

    /**
     * Renders the canvas once into an offscreen image of its size, on the event thread, and
     * returns the pixels row by row.
     */
    int[] draw() throws Exception {
        WavePlay.WavePlayCanvas canvas = play.waveplaycanvas;
        BufferedImage img = new BufferedImage( canvas.getWidth(), canvas.getHeight(),
                                               BufferedImage.TYPE_INT_RGB );
        onEdt( () -> canvas.drawWaves( img.createGraphics() ) );
        return img.getRGB( 0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth() );
    }

    /**
     * Counts only pixels exactly equal to the colour, with no tolerance for blending.
     */
    int countColour( int rgb ) throws Exception {
        int n = 0;
        for ( int pixel : draw() )
            if ( pixel == rgb ) ++n;
        return n;
    }

    @Test
    void individualWavesArePlottedOnlyWhileTheToggleIsDown() throws Exception {
        // A start of -3 means both waves have been emitting for three seconds when the clock is
        // near 0, so their fronts are well into the medium.
        add( 0, "1", "0.5", "1", true, "-3", null );
        add( 1, "4", "0.5", "0.5", false, "-3", null );
        int red = play.source_colors.get( "0" ).getRGB();
        // Source 0's own colour appears nowhere until the individual-waves toggle is clicked.
        assertEquals( 0, countColour( red ) );
        onEdt( () -> play.show_indiv_wid.doClick() );
        assertTrue( countColour( red ) > 0 );
    }

    @Test
    void theSumIsTheSuperpositionOfEverySource() throws Exception {
        add( 0, "1", "0.5", "1", true, "-3", null );
        add( 1, "4", "0.7", "0.5", false, "-3", null );
        Vector<Double> xs = new Vector<Double>();
        for ( int i=0 ; i<=10 ; ++i ) xs.add( i * 0.5 );
        Vector<Double> sum = play.medium.getValues( xs, 0.3 );
        Vector<Double> a = play.medium.getSourceValues( "0", xs, 0.3 );
        Vector<Double> b = play.medium.getSourceValues( "1", xs, 0.3 );
        for ( int i=0 ; i<xs.size() ; ++i )
            assertEquals( a.get( i ) + b.get( i ), sum.get( i ), 1e-12 );
        // At x = 2 (index 4) both sources are non-zero, so the sum check covers an overlap and not
        // just each wave alone.
        assertNotEquals( 0., b.get( 4 ) * a.get( 4 ), 1e-6 );
    }
}
