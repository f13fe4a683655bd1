/*
 * Decides whether rainbow music should be active. Touching the bridge restarts a 60-tick grace
 * countdown, and leaving eligibility clears it. Once native music plays, the trigger stays
 * disarmed until ambientCompleted is called and the countdown has reached zero.
 */
package com.dortaria.greygooredux.sanctuary;

/** Rainbow music policy with a short contact-loss grace period. */
public final class RainbowMusicTrigger {
    public static final int LEAVE_GRACE_TICKS = 60;
    private int remaining; private boolean playing, armed = true, ambientSinceBridge = true;

    public void tick(boolean eligible, boolean touchingBridge) { tick(eligible, touchingBridge, false); }

    public void tick(boolean eligible, boolean touchingBridge, boolean nativePlaying) {
        if (!eligible) remaining = 0;
        else if (touchingBridge) remaining = LEAVE_GRACE_TICKS;
        else if (remaining > 0) remaining--;
        playing = nativePlaying; if (playing) { armed = false; ambientSinceBridge = false; }
        else if (remaining == 0 && ambientSinceBridge) armed = true;
    }

    public void ambientCompleted() { ambientSinceBridge = true; }

    /**
     * Active while native music plays, or while armed with grace ticks left.
     */
    public boolean active() { return playing || armed && remaining > 0; }
    public void reset() { remaining = 0; playing = false; armed = true; ambientSinceBridge = true; }
}
