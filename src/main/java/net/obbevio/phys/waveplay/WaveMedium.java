package net.obbevio.phys.waveplay;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/** The 1D medium in which waves are traveling
 *
 * <p>Normally, the wavespeed is set to 1, which means if you set a wave's start
 * time to 0, that's where exactly where it was at x=0.  (That's not somewhere
 * valid for a wave source, of course; wave sources are supposed to be within
 * left_x and right_x.  You can break that rule and the code will work fine,
 * however.  Just don't expect to see anything on the screen.)
 *
 */

public class WaveMedium {

    /** Speed of the waves.  We assume that the medium is non-dispersive,
     * and that there is only one "speed" for the travelling waves.  This
     * may not be true.  That would be interesting to think about.
     */
    double speed;

    /** Left edge of the medium, in abstract units */
    double left_x;

    /** Right edge of the medium, in abstract units */
    double right_x;

    /** True if threads are running */
    boolean running;

    /** Observers */
    Vector<WaveMediumListener> listeners;

    /**
     * Keyed by source name; duplicate names are refused by addSource.
     */
    Map<String, Wave> waves;


    /** Constructor */

    public WaveMedium() {
        speed = 1.;
        // The wrapper makes single get, put and containsKey calls atomic.
        waves = Collections.synchronizedMap( new HashMap<String, Wave>() );
        listeners = new Vector<WaveMediumListener>();
    }


    /** Sets the speed at which waves travel in this medium.  You ought
     * not call this after you've already set up some waves!  Call it
     * only once, the first time you set up a medium.
     */

    public void setSpeed( double s ) {
        // Existing waves keep the k computed from the speed they were created with. Only waves
        // added later use the new speed.
        speed = s;
    }


    /** Fetch the speed at which waves propagate through the medium. */

    public double getSpeed() {
        return speed;
    }


    /** Set the abstract position of the left edge of the medium */
    public void setLeft( double x ) {
        left_x = x;
    }


    /** Fetch the abstract position of the left edge of the medium */
    public double getLeft() {
        return left_x;
    }


    /** Set the abstract position of the right edge of the medium */
    public void setRight( double x ) {
        right_x = x;
    }


    /** Fetch the abstract position of the right edge of the medium */
    public double getRight() {
        return right_x;
    }


    /** Return a list of the active wave sources */
    public Set<String> getSources() {
        // keySet is a live view, so it reflects later adds and purges, and removing a name from it
        // removes that source.
        return waves.keySet();
    }


    /** Returns the value of the displacement at position x and time t */

    public Vector<Double> getValues( Vector<Double> xvec, double t ) {
        Vector<Double> values = new Vector<Double>( xvec.size() );
        Iterator wavei;

        // setSize fills with nulls. The zeroing loop is needed before summing, or unboxing
        // values.get(i) would throw.
        values.setSize( xvec.size() );
        for ( int i=0 ; i<values.size() ; ++i ) values.set( i, 0. );
        wavei = waves.values().iterator();
        // The total displacement is the superposition, the sum of every wave's value at each x.
        while ( wavei.hasNext() ) {
            Wave wave = (Wave)wavei.next();
            for ( int i=0 ; i<xvec.size() ; ++i )
                values.set( i, values.get(i) + wave.getValue( xvec.get(i), t ) );
        }

        return values;
    }


    /** Return the values of one wave */

    public Vector<Double> getSourceValues( String source, Vector<Double> xvec, double t )
        throws WaveException
    {
        if ( ! waves.containsKey( source ) )
            throw new WaveException( WaveException.NO_SUCH_SOURCE,
                                     "Can't get values for non-existent source " + source );
        Wave wave = waves.get( source );
        Vector<Double> values = new Vector<Double>( xvec.size() );
        // The constructor argument only reserves capacity; setSize is what makes set(i) valid.
        values.setSize( xvec.size() );
        for ( int i=0 ; i<xvec.size() ; ++i )
            values.set( i, wave.getValue( xvec.get(i), t ) );

        return values;
    }


    /** Add a source, including start time and stop time, which we already know. */

    public void addSource( String name,
                           double frequency, double amplitude, double source_x,
                           double start_time, double stop_time, int direction )
        throws WaveException
    {
        // On a duplicate name nothing is added and no listener is notified.
        if ( waves.containsKey( name ) )
            throw new WaveException( WaveException.SOURCE_EXISTS,
                                     "Error, wave " + name + " already exists!" );
        synchronized( this ) {
            waves.put( name, new Wave( frequency, amplitude, speed, source_x, direction,
                                       start_time, stop_time ) );
        }
        Iterator listeni = listeners.iterator();
        while ( listeni.hasNext() ) {
            WaveMediumListener listener = (WaveMediumListener)listeni.next();
            listener.waveStarted( name );
        }
    }


    /** Add a source, including start time, but not stop time */

    public void addSource( String name,
                           double frequency, double amplitude, double source_x,
                           double start_time, int direction )
        throws WaveException
    {
        if ( waves.containsKey( name ) )
            throw new WaveException( WaveException.SOURCE_EXISTS,
                                     "Error, wave " + name + " already exists!" );

        System.err.printf( "About to add wave with freq=%.2f, amp=%.2f, speed=%.2f, "
                           + "source_x=%.2f, dir=%d\n",
                           frequency, amplitude, speed, source_x, direction );

        synchronized( this ) {
            // The wave is created inactive and then started. Its k is fixed from the current
            // speed.
            waves.put( name, new Wave( frequency, amplitude, speed, source_x, direction ) );
        }
        waves.get( name ).startWave( start_time );
        System.err.println( "Wave started!" );
        Iterator listeni = listeners.iterator();
        while ( listeni.hasNext() ) {
            WaveMediumListener listener = (WaveMediumListener)listeni.next();
            listener.waveStarted( name );
        }
    }


    /** Stop a source from emitting new waves */

    public void stopWave( String name, double t )
        throws WaveException
    {
        Iterator listeni;
        if ( ! waves.containsKey( name ) )
            throw new WaveException( WaveException.NO_SUCH_SOURCE,
                                     "Error, no such wave: " + name );
        // If the Wave refuses the stop time, its exception propagates before any listener is
        // notified.
        waves.get( name ).stopWave( t );
        listeni = listeners.iterator();
        while ( listeni.hasNext() ) {
            WaveMediumListener listener = (WaveMediumListener)listeni.next();
            listener.waveStopped( name );
        }
    }


    /** Purge waves that are no longer on the screen */

    public void purge( double t ) {
        synchronized( this ) {
            // Removing through the iterator lets entries go during the loop. Each purged name is
            // reported while the lock on this is held.
            Iterator wavei = waves.keySet().iterator();
            while ( wavei.hasNext() ) {
                String key = (String)wavei.next();
                if ( waves.get( key ).isGone( left_x, right_x, t ) ) {
                    wavei.remove();

                    Iterator listeni = listeners.iterator();
                    while ( listeni.hasNext() ) {
                        WaveMediumListener listener = (WaveMediumListener)listeni.next();
                        listener.wavePurged( key );
                    }
                }
            }
        }
    }


    /** Remove all sources */

    public void reset()
    {
        synchronized( this ) {
            // Reset reports every removed source as purged; there is no separate reset event.
            Iterator wavei = waves.keySet().iterator();
            while ( wavei.hasNext() ) {
                String name = (String)wavei.next();
                wavei.remove();

                Iterator listeni = listeners.iterator();
                while ( listeni.hasNext() ) {
                    WaveMediumListener listener = (WaveMediumListener)listeni.next();
                    listener.wavePurged( name );
                }
            }
        }
    }


    /** Add an observer.  Observers must conform to WaveMediumListener,
     * and they get notified when a wave is added (addSource), stopped
     * (stopWave), or purged (happens during purge).
     */

    public void addListener( WaveMediumListener listener ) {
        // A Vector allows duplicates, so a listener added twice hears each event twice.
        // removeListener loops until every copy is gone.
        listeners.add( listener );
    }


    /** Remove an observer */

    public void removeListener( WaveMediumListener listener ) {
        while ( listeners.remove( listener ) ) ;
    }


    /** Spit out info on all existing waves, for diagnostic purposes. */

    public void dump() {
        synchronized( this ) {
            // source_end_t is printed even when stopknown is false.
            Iterator wavei = waves.keySet().iterator();
            while ( wavei.hasNext() ) {
                String name = (String)wavei.next();
                Wave wave;

                System.err.println( "Wave " + name );
                wave = waves.get( name );
                System.err.printf( "  k = %g\n", wave.k );
                System.err.printf( "  omega = %g\n", wave.omega );
                System.err.printf( "  amplitude = %g\n", wave.amplitude );
                System.err.printf( "  start time = %f\n", wave.source_start_t );
                System.err.printf( "  end time = %f\n", wave.source_end_t );
                System.err.printf( "  position = %g\n", wave.source_x );
                System.err.printf( "  direction = %d\n", wave.direction );
                System.err.printf( "  active = %s\n", wave.active );
                System.err.printf( "  stopknown = %s\n", wave.stopknown );
            }
        }
    }
}
