/*
 * Callbacks WaveMedium makes, passing the source name, after it adds, stops or removes a wave.
 */
package net.obbevio.phys.waveplay;

public interface WaveMediumListener {
    void waveStarted( String wavename );
    void waveStopped( String wavename );
    /**
     * Called by both purge and reset while they hold the medium's lock.
     */
    void wavePurged( String wavename );
}
