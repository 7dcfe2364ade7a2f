/*
 * Callback that receives one PatternCenter per call through onPoint.
 */
package app.result;

import app.scan.PatternCenter;

public interface PointCallback {

    void onPoint(PatternCenter center);
}
