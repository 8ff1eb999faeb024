package ca.welvirix.app.services.utils;

import android.graphics.Path;
import android.support.v4.graphics.PathParser;

/**
 * Turns SVG path data into an android.graphics.Path.
 */
public class SVGParser {

    public static Path parsePath(String pathData) {
        // A null pathData gives null; otherwise each call makes a new Path.
        return PathParser.createPathFromPathData(pathData);
    }
}
