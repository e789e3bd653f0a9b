/*
 * Sliding player variant that only swaps the inherited layout resource for a simplified layout.
 */
package com.garlano.ituner.application.fragments.player;

import com.garlano.itunerlib.R;

public class SlidingPlayerSimplifiedFragment extends SlidingPlayerFragment {

    public SlidingPlayerSimplifiedFragment() {
        mLayoutResource = (R.layout.fragment_sliding_player_simplified);
    }
}
