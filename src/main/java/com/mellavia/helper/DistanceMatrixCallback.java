package com.mellavia.helper;

import com.google.maps.model.DistanceMatrixElement;

/**
 * Receives the outcome of a DistanceMatrixWrapper query.
 */
public interface DistanceMatrixCallback {

    /** The route's element, or null when the matrix had no rows. */
    void onDistanceEvaluationSuccess(DistanceMatrixElement element);

    void onDistanceEvaluationFailed(String message);
}
