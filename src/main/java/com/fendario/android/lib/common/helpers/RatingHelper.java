package com.fendario.android.lib.common.helpers;

import com.fendario.android.lib.common.R;

/**
 * Option and low level service to get image ressource id. 
 */
public class RatingHelper {

    /**
     * Given a rating, return the drawable ID of the matching bubble rating image,
     * in steps of half a bubble.
     *
     * @param pd_rating           - The rating value; 0.0 gives the empty rating image
     * @param pb_isItSmallerImage - true = small image, false = normal image
     */
    public static int getResourceIdForRating(double pd_rating, boolean pb_isItSmallerImage) {

        // Exactly 0.0 gives the empty image. Anything else below 1.3, including negatives, gives
        // one bubble. Each following half-bubble band is 0.5 wide, and 4.8 or more gives five.
        // Example: 3.29 gives 3 and 3.3 gives 3h.
        if (pb_isItSmallerImage) {
            return (pd_rating == 0.0) ? R.drawable.ta_rating_0_small
                    : (pd_rating < 1.3) ? R.drawable.ta_rating_1_small
                    : (pd_rating < 1.8) ? R.drawable.ta_rating_1h_small
                    : (pd_rating < 2.3) ? R.drawable.ta_rating_2_small
                    : (pd_rating < 2.8) ? R.drawable.ta_rating_2h_small
                    : (pd_rating < 3.3) ? R.drawable.ta_rating_3_small
                    : (pd_rating < 3.8) ? R.drawable.ta_rating_3h_small
                    : (pd_rating < 4.3) ? R.drawable.ta_rating_4_small
                    : (pd_rating < 4.8) ? R.drawable.ta_rating_4h_small
                    : R.drawable.ta_rating_5_small;
        } else {
            // Uses the same thresholds as the small images, so keep both chains in step.
            return (pd_rating == 0.0) ? R.drawable.ta_rating_0
                    : (pd_rating < 1.3) ? R.drawable.ta_rating_1
                    : (pd_rating < 1.8) ? R.drawable.ta_rating_1h
                    : (pd_rating < 2.3) ? R.drawable.ta_rating_2
                    : (pd_rating < 2.8) ? R.drawable.ta_rating_2h
                    : (pd_rating < 3.3) ? R.drawable.ta_rating_3
                    : (pd_rating < 3.8) ? R.drawable.ta_rating_3h
                    : (pd_rating < 4.3) ? R.drawable.ta_rating_4
                    : (pd_rating < 4.8) ? R.drawable.ta_rating_4h
                    : R.drawable.ta_rating_5;
        }
    }

}
