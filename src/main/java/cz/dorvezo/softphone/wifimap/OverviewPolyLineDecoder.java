/*
 * Declares an empty public class with no fields or methods.
 */
package cz.dorvezo.softphone.wifimap;

public class OverviewPolyLineDecoder {
}
