/*
 * Blurs a bitmap by averaging its pixel array along every row, then every column, through
 * blurLines. The argument itself is changed only when canReuseInBitmap is true; otherwise a
 * mutable copy is.
 */
package obnobex.mactechinteractiv.obnobex.Radio_utils;

import android.graphics.Bitmap;

public class MIFastBlur
{
    // Box blur: each pixel becomes the mean of those within radius of it, along the rows, then the columns
    public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap)
    {
        Bitmap bitmap = canReuseInBitmap ? sentBitmap : sentBitmap.copy(sentBitmap.getConfig(), true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];

        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Rows are h lines stepping 1 from l*w; columns are w lines stepping w from l.
        blurLines(pixels, h, w, w, 1, radius);
        blurLines(pixels, w, h, 1, w, radius);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);

        return bitmap;
    }

    private static void blurLines(int[] pixels, int lines, int length, int lineStep, int step, int radius)
    {
        // Each line is copied first because pixels is overwritten in place, and later averages
        // must use unblurred values.
        int[] line = new int[length];

        for (int l = 0; l < lines; l++)
        {
            for (int i = 0; i < length; i++)
                line[i] = pixels[l * lineStep + i * step];

            for (int i = 0; i < length; i++)
            {
                // The window is clipped at the edges: with radius 1, pixel 0 averages only pixels
                // 0 and 1.
                int from = Math.max(0, i - radius);
                int to = Math.min(length - 1, i + radius);
                int[] sum = new int[4];

                for (int j = from; j <= to; j++)
                    for (int c = 0; c < 4; c++)
                        sum[c] += (line[j] >>> (c * 8)) & 0xff;

                int pixel = 0;

                for (int c = 0; c < 4; c++)
                    pixel |= (sum[c] / (to - from + 1)) << (c * 8);

                pixels[l * lineStep + i * step] = pixel;
            }
        }
    }
}
