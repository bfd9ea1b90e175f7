/*
 * Unit tests pin down, without any window, how a single Wave and a WaveMedium behave: the
 * displacement a wave gives at a point and time, when its tail has left a bounded medium, how its
 * stop time may change, and which errors and listener calls the medium produces. Each test builds
 * its own objects, so no state carries from one test to the next.
 */
package net.obbevio.phys.waveplay;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: Wave's displacement and lifetime, and the
 * medium's errors and listeners. */

class WaveMediumTest {

    @Test
    void valueLiesBetweenFrontAndTailOnTheEmittingSide() {
        // Frequency 0.5 at speed 1: omega = k = pi.  Emitted from t = 0 to 2, seen at t = 3.
        Wave right = new Wave( 0.5, 1., 1., 1., 1, 0., 2. );
        // The rightward source at 1 puts the front at 1 + 3 = 4 and the tail, last emitted at t =
        // 2, at 1 + 1 = 2; only points between them are displaced.
        assertEquals( 1., right.getValue( 2.5, 3. ), 1e-9 );
        assertEquals( 0., right.getValue( 4.5, 3. ) );   // ahead of the front
        assertEquals( 0., right.getValue( 1.5, 3. ) );   // behind the tail
        assertEquals( 0., right.getValue( 0.5, 3. ) );   // left of the source

        // Mirror case leftward from 4: the front is at 4 − 3 = 1, the tail at 4 − 1 = 3, and 4.5
        // lies on the side it does not emit to.
        Wave left = new Wave( 0.5, 1., 1., 4., -1, 0., 2. );
        assertEquals( -1., left.getValue( 1.5, 3. ), 1e-9 );
        assertEquals( 0., left.getValue( 0.5, 3. ) );
        assertEquals( 0., left.getValue( 3.5, 3. ) );
        assertEquals( 0., left.getValue( 4.5, 3. ) );

        // Built without times, the wave gives nothing until startWave is called, and nothing for
        // times before that start.
        Wave w = new Wave( 0.5, 2., 1., 1., 1 );
        assertEquals( 0., w.getValue( 1., 0.5 ) );       // not started
        w.startWave( 1. );
        assertEquals( 0., w.getValue( 1., 0.5 ) );       // before its start
        assertEquals( -2., w.getValue( 1., 1.5 ), 1e-9 );
    }

    @Test
    void waveIsGoneOnceItsTailLeavesTheMedium() {
        Wave right = new Wave( 0.5, 1., 1., 1., 1, 0., 2. );
        // Emission ends at 2, so the tail leaves the source at 1 then and reaches the right edge 5
        // at t = 6.
        assertFalse( right.isGone( 0., 5., 5.9 ) );
        assertTrue( right.isGone( 0., 5., 6.1 ) );
        Wave left = new Wave( 0.5, 1., 1., 3., -1, 0., 2. );
        // Leftward from 3, the tail reaches the left edge 0 at t = 2 + 3 = 5.
        assertFalse( left.isGone( 0., 5., 4.9 ) );
        assertTrue( left.isGone( 0., 5., 5.1 ) );
        Wave running = new Wave( 0.5, 1., 1., 3., -1 );
        running.startWave( 0. );
        // With no stop time there is no tail, so the wave never leaves the medium.
        assertFalse( running.isGone( 0., 5., 100. ) );
    }

    @Test
    void stopTimeMayNotMoveEarlier() throws WaveException {
        Wave w = new Wave( 0.5, 1., 1., 1., 1, 0., 5. );
        WaveException ex = assertThrows( WaveException.class, () -> w.stopWave( 4. ) );
        assertEquals( WaveException.ALREADY_STOPPED, ex.ex() );
        // The refused call keeps the old stop time; a later one is accepted.
        assertEquals( 5., w.source_end_t );
        w.stopWave( 6. );
        assertEquals( 6., w.source_end_t );
    }

    @Test
    void mediumRefusesDuplicateAndUnknownNames() throws WaveException {
        WaveMedium medium = new WaveMedium();
        medium.addSource( "a", 0.5, 1., 1., 0., 1 );
        assertEquals( WaveException.SOURCE_EXISTS, assertThrows( WaveException.class,
            () -> medium.addSource( "a", 0.5, 1., 1., 0., 1 ) ).ex() );
        assertEquals( WaveException.SOURCE_EXISTS, assertThrows( WaveException.class,
            () -> medium.addSource( "a", 0.5, 1., 1., 0., 2., 1 ) ).ex() );
        assertEquals( WaveException.NO_SUCH_SOURCE, assertThrows( WaveException.class,
            () -> medium.stopWave( "b", 1. ) ).ex() );
        assertEquals( WaveException.NO_SUCH_SOURCE, assertThrows( WaveException.class,
            () -> medium.getSourceValues( "b", new Vector<Double>(), 1. ) ).ex() );
    }

    @Test
    void listenersHearStartStopPurgeAndReset() throws WaveException {
        WaveMedium medium = new WaveMedium();
        medium.setLeft( 0. );
        medium.setRight( 5. );
        Vector<String> heard = new Vector<String>();
        WaveMediumListener listener = new WaveMediumListener() {
            public void waveStarted( String name ) { heard.add( "started " + name ); }
            public void waveStopped( String name ) { heard.add( "stopped " + name ); }
            public void wavePurged( String name ) { heard.add( "purged " + name ); }
        };
        medium.addListener( listener );
        medium.addSource( "a", 0.5, 1., 1., 0., 2., 1 );
        medium.addSource( "b", 0.5, 1., 1., 0., 1 );
        medium.stopWave( "b", 3. );
        // Only a goes at 6.1; b was stopped later, at 3, so its tail is still inside the medium.
        medium.purge( 6.1 );
        assertEquals( "[started a, started b, stopped b, purged a]", heard.toString() );
        medium.reset();
        assertEquals( "purged b", heard.lastElement() );
        assertTrue( medium.getSources().isEmpty() );
        medium.removeListener( listener );
        medium.addSource( "c", 0.5, 1., 1., 0., 1 );
        // Five entries: the four above plus purged b; c was added after the listener was removed,
        // so it adds nothing.
        assertEquals( 5, heard.size() );
    }
}
