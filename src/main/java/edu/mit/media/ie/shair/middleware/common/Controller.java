package edu.mit.media.ie.shair.middleware.common;

/**
 * Marks the interfaces through which applications use the middleware.
 */
public interface Controller {
}
