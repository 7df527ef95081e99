/*
 * Finds the first iTunes Search result for a keyword and entity and downloads its artwork at
 * 600x600 as a Bitmap. It gives null when nothing is found or any step fails. The search host can
 * be overridden with the itunes.url system property.
 */
package obnobex.mactechinteractiv.obnobex.Radio_utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class MIItunesScraper
{
    private static final String TAG = MIItunesScraper.class.getSimpleName();

    private final String mKeyword;
    private final String mEntity;

    public MIItunesScraper(String keyword, String entity)
    {
        mKeyword = keyword;
        mEntity = entity;
    }

    public Bitmap getiTunesLargeAlbumArt()
    {
        String url = System.getProperty("itunes.url", "https://itunes.apple.com") + "/search?term="
                + URLEncoder.encode(mKeyword, StandardCharsets.UTF_8) + "&entity=" + mEntity + "&limit=1";

        try (InputStream in = new URL(url).openStream())
        {
            JSONArray results = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("results");

            if (results.length() == 0)
                return null;

            // An artworkUrl100 such as .../100x100bb.png becomes .../600x600bb.png; a result
            // without that field throws and so ends in null.
            String artUrl = results.getJSONObject(0).getString("artworkUrl100").replace("100x100", "600x600");

            try (InputStream art = new URL(artUrl).openStream())
            {
                // decodeStream gives null when the download isn't an image.
                return BitmapFactory.decodeStream(art);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "iTunes look-up failed: " + url, e);
            return null;
        }
    }
}
