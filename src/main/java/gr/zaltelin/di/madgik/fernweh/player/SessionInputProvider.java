/*
 * Reports whether session input was given and returns that input.
 */
package gr.zaltelin.di.madgik.fernweh.player;

import gr.zaltelin.di.madgik.fernweh.data.catal.SessionUserInput;

public interface SessionInputProvider {
    boolean hasProvidedInput();
    SessionUserInput getSessionInput();
}
