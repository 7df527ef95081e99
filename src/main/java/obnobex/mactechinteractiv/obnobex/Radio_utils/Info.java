/*
 * Station name and the stream URL that the Play button sends to the service.
 */
package obnobex.mactechinteractiv.obnobex.Radio_utils;

public class Info
{
    public static final String StationName = "Patry Passion";
    public static final String StreamUrl = "http://localhost:8000/stream";
}
