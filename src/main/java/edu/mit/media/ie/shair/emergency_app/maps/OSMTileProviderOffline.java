/*
 * Serves map tiles from image files bundled in the app's assets, so the map can be drawn without a
 * network connection. Each request for a tile at (x, y, zoom) becomes an asset path, and the whole
 * file is read into memory and wrapped in a Tile of the fixed size given at construction. A
 * missing or unreadable file is logged and answered with TileProvider.NO_TILE, so that spot on the
 * map stays empty.
 */
package edu.mit.media.ie.shair.emergency_app.maps;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class OSMTileProviderOffline implements TileProvider {

    private final static String TAG = "OSMTileProviderOffline";

    /**
     * Size of each read chunk; a tile larger than this is simply read over several loop passes.
     */
    private final static int BUF_SIZE = 16 * 1024;  // 16KB

    private final int width;
    private final int height;

    private final AssetManager manager;

    public OSMTileProviderOffline(final int width, final int height, final AssetManager manager) {

        this.width = width;
        this.height = height;

        this.manager = manager;
    }

    @Override
    public Tile getTile(final int x, final int y, final int zoom) {

        // Tiles are stored as zoom/x/y, e.g. zoom 12, x 3, y 5 gives "MapQuest/12/3/5.jpg".
        final String uri = "MapQuest/" + zoom + "/" + x + "/" + y + ".jpg";
        try {
            final InputStream is = this.manager.open(uri);
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();

            final byte[] buf = new byte[OSMTileProviderOffline.BUF_SIZE];
            int n;
            // The finally block closes the asset stream even when a read or write throws part way
            // through.
            try {
                while (true) {
                    n = is.read(buf);
                    if (n == -1) {
                        break;
                    }
                    baos.write(buf, 0, n);
                }
                baos.flush();
            } finally {
                is.close();
            }
            // Width and height come from the constructor and are not read from the JPEG itself.
            return new Tile(this.width, this.height, baos.toByteArray());

        } catch (final IOException e) {
            Log.e(OSMTileProviderOffline.TAG, "failed to get a tile at ("+x+", "+y+", "+zoom+")");
            e.printStackTrace();
        } catch (final IndexOutOfBoundsException e) {
            Log.e(OSMTileProviderOffline.TAG, "problem in reading a tile file at ("+x+", "+y+", "+zoom+")");
            e.printStackTrace();
        }

        // Reached only after one of the two exceptions above has been logged.
        return TileProvider.NO_TILE;
    }
}
