/*
 * Makes the injected ShAirInterface reachable remotely through one ShAirExporter created at
 * construction, and lets callers bind it on a default or given port, rebind it, or unbind it.
 */
package edu.mit.media.ie.shair.middleware.control;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import edu.mit.media.ie.shair.middleware.common.ShAirInterface;
import edu.mit.media.ie.shair.middleware.remote.ShAirExporter;

import java.io.IOException;

@Singleton
public class ServerBridge implements ServerController {

    private ShAirExporter exporter;

    @Inject
    public ServerBridge(ShAirInterface shair) {
        exporter = new ShAirExporter(shair);
    }

    @Override
    public void bind() throws IOException {
        // Any current export is closed first, so bind on a bound server rebinds instead of
        // exporting a second time.
        unbind();
        exporter.export();
    }

    @Override
    public void bind(int port) throws IOException {
        unbind();
        exporter.export(port);
    }

    @Override
    public boolean isBound() {
        return exporter.isExported();
    }

    @Override
    public void unbind() {
        // Close is called only when exported, so unbind on an unbound server does nothing.
        if (exporter.isExported()) {
            exporter.close();
        }
    }

}
