/*
 * Casts an object to a TypeUtil's type parameter without any runtime check.
 */
package edu.mit.media.ie.shair.middleware.common;

public class TypeUtil<T> {
    
    @SuppressWarnings({"unchecked", "UnusedParameters"})
    public static <T> T uncheckedCast(Object obj, TypeUtil<T> typeDecl) {
        return (T)obj;
    }

}
