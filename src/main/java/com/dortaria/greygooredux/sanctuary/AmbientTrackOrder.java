/*
 * Deals track indices 0 to trackCount-1 in shuffled rounds, with each index played once per round.
 * current() reads the cursor, and finished() advances it and reshuffles when the round runs out.
 */
package com.dortaria.greygooredux.sanctuary;

import java.util.Objects;
import java.util.Random;

public final class AmbientTrackOrder {

    private final int[] deck;
    private final Random random;
    private int index;

    public AmbientTrackOrder(int trackCount, Random random) {
        if (trackCount < 1) throw new IllegalArgumentException("Empty soundtrack");
        this.deck = new int[trackCount];
        this.random = Objects.requireNonNull(random);
        // -1 matches no index, so the first round has no constraint.
        shuffle(-1);
    }

    private void shuffle(int avoid) {
        for (int i = 0; i < deck.length; i++) {
            deck[i] = i;
        }
        for (int i = deck.length - 1; i > 0; i--) {
            int swap = random.nextInt(i + 1);
            int tmp = deck[i];
            deck[i] = deck[swap];
            deck[swap] = tmp;
        }
        // Moves a repeat of the track just finished to a random later slot, so deck {2,0,1} with
        // avoid 2 swaps slot 0 with slot 1 or 2. A single track has to repeat.
        if (deck.length > 1 && deck[0] == avoid) {
            int swap = 1 + random.nextInt(deck.length - 1);
            int tmp = deck[0];
            deck[0] = deck[swap];
            deck[swap] = tmp;
        }
        index = 0;
    }

    public int current() {
        return deck[index];
    }

    public void finished() {
        int last = current();
        if (++index == deck.length)
            shuffle(last);
    }
}
