/*
 * Applies the per-element convert to each item, drops null results, and collects the rest in a new
 * instance of the input collection's own runtime class.
 */
package com.fenvelin.libs.data.converters;

import java.util.Collection;

public abstract class BasicEntityConverter<E,T> {
    
    @SuppressWarnings("unchecked")
    public Collection<T> convert(Collection<E> c) throws EntityConverterException{
        Collection<T> result=null;
        
        try {
            // Needs an accessible no-argument constructor on that class. Without one, or for a
            // null input, an EntityConverterException is thrown.
            result=(Collection<T>) Class.forName(c.getClass().getName()).newInstance();
        } catch (Exception e) {
            throw new EntityConverterException(e);
        } 
        for (E e:c){
            T converted=convert(e);
            if (converted!=null)
                result.add(converted);
        }
        return result;
    }

    public abstract T convert(E e) throws EntityConverterException;
}
