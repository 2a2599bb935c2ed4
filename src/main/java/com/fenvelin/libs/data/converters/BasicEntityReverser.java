/*
 * Applies the per-element reverse to each item, skips null results, and gathers the rest in a
 * fresh instance of the input collection's runtime class.
 */
package com.fenvelin.libs.data.converters;

import java.util.Collection;

public abstract class BasicEntityReverser<E,T> {
    
    @SuppressWarnings("unchecked")
    public Collection<E> reverse(Collection<T> c) throws EntityConverterException{
        Collection<E> result=null;
        
        try {
            // Reflection needs an accessible no-argument constructor. Any failure here, including
            // a null input, surfaces as EntityConverterException.
            result=(Collection<E>) Class.forName(c.getClass().getName()).newInstance();
        } catch (Exception e) {
            throw new EntityConverterException(e);
        } 
        for (T t:c){
            E converted=reverse(t);
            if (converted!=null)
                result.add(converted);
        }
        return result;
    }

    public abstract E reverse(T t) throws EntityConverterException;
}
