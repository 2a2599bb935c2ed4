/*
 * Adds the Hibernate 5 Jackson module to an ObjectMapper by loading the module class by name and
 * calling its no-argument constructor, so this code compiles without the module.
 */
package com.fenvelin.libs.util;

import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Registers Jackson's Hibernate 5 module on a mapper, so that lazy Hibernate proxies are
 * serialized properly. The module is looked up at run time: JsonUtils calls this only when both
 * the module and Hibernate are on the class path.
 */
public class JacksonHibernatePreparator {

    private static final String HIBERNATE_MODULE = "com.fasterxml.jackson.datatype.hibernate5.Hibernate5Module";

    public static void prepareObjectMapper(ObjectMapper mapper) {
        try {
            Module module = (Module) Class.forName(HIBERNATE_MODULE).getDeclaredConstructor().newInstance();
            mapper.registerModule(module);
        } catch (ReflectiveOperationException e) {
            // The failure is only logged, and the mapper is left as it was, without the module.
            GLog.v("Cannot register " + HIBERNATE_MODULE + " : " + e);
        }
    }
}
