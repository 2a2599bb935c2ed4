/*
 * Unchecked, so callers of the converters need not declare it. It wraps either a message or a
 * cause.
 */
package com.fenvelin.libs.data.converters;

public class EntityConverterException extends RuntimeException {
    
    public EntityConverterException(String message){
        super(message);
    }
    
    public EntityConverterException(Exception e) {
        super(e);
    }
    
}
