/*
 * Requests the driving distance from one origin to one destination through the Google Maps
 * Distance Matrix API and hands the result element to a callback. evaluateDistanceMatrix turns
 * each LatLng into a "lat,lng" string and sends the request asynchronously through a GeoApiContext
 * built from the API key. parseDistanceMatrix returns the elements of the last row, and the last
 * of those goes to onDistanceEvaluationSuccess. With one origin and one destination, that row and
 * element are the only ones.
 */
package com.mellavia.helper;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.DistanceMatrixApi;
import com.google.maps.GeoApiContext;
import com.google.maps.PendingResult;
import com.google.maps.model.DistanceMatrix;
import com.google.maps.model.DistanceMatrixElement;
import com.google.maps.model.DistanceMatrixRow;
import com.google.maps.model.TravelMode;

public class DistanceMatrixWrapper {

    GeoApiContext geoApiContext;
    private DistanceMatrixCallback distanceMatrixCallback;
    private static  DistanceMatrixWrapper INSTANCE;


    public DistanceMatrixWrapper(String apiKey ,DistanceMatrixCallback distanceMatrixCallback ) {
        this.distanceMatrixCallback = distanceMatrixCallback;
        this.geoApiContext = new GeoApiContext.Builder().apiKey(apiKey).build();
    }

    public void evaluateDistanceMatrix(LatLng userLoc, LatLng storeLoc) {
        // Example: latitude 40.5 and longitude -73.25 give "40.5,-73.25".
        String origins = userLoc.latitude + "," + userLoc.longitude;
        String destinations = storeLoc.latitude + "," + storeLoc.longitude;

        PendingResult<DistanceMatrix> pendingResult = DistanceMatrixApi.getDistanceMatrix(geoApiContext, new String[]{origins}, new String[]{destinations}).mode(TravelMode.DRIVING);
        pendingResult.setCallback(new PendingResult.Callback<DistanceMatrix>() {
            @Override
            public void onResult(DistanceMatrix result) {

                // A null result reaches neither callback method.
                if (result != null) {

                    DistanceMatrixElement[] matrixElements = parseDistanceMatrix(result);

                    DistanceMatrixElement element = null;

                    // Missing rows or an empty element array leave element null, and the callback
                    // still receives that null.
                    if(matrixElements != null && matrixElements.length > 0){
                        element = matrixElements[matrixElements.length - 1];
                    }

                    distanceMatrixCallback.onDistanceEvaluationSuccess(element);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                // Only the localized message is passed on, not the Throwable.
                distanceMatrixCallback.onDistanceEvaluationFailed(e.getLocalizedMessage());
            }
        });

    }

    /**
     * Returns null when rows is null or empty; the caller treats that like an empty array.
     */
    public DistanceMatrixElement[] parseDistanceMatrix(DistanceMatrix distanceMatrix) {
        if (distanceMatrix.rows != null && distanceMatrix.rows.length > 0) {
            DistanceMatrixRow lastRow = distanceMatrix.rows[distanceMatrix.rows.length - 1];
            return lastRow.elements;
        }
        return null;
    }
}
