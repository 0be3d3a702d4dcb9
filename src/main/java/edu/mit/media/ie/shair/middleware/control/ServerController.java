/*
 * Declares binding of the remote server on a default or chosen port, a bound check and unbinding.
 * Guice uses ServerBridge unless another binding is given.
 */
package edu.mit.media.ie.shair.middleware.control;

import com.google.inject.ImplementedBy;

import edu.mit.media.ie.shair.middleware.common.Controller;

import java.io.IOException;

@ImplementedBy(ServerBridge.class)
public interface ServerController extends Controller {
    void bind() throws IOException;
    void bind(int port) throws IOException;
    boolean isBound();
    void unbind() ;
}
