/*
 * Builds one Jackson ObjectMapper when the class loads and returns that same instance from
 * getObjectMapper to every caller. The mapper drops properties whose fields are transient, and it
 * gets Hibernate support from JacksonHibernatePreparator only when both Hibernate classes below
 * can be loaded.
 */
package com.fenvelin.libs.util;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtils {
    private static ObjectMapper mapperInstance;
    
    static {
        GLog.v("------- JSONUTILS : INSTANCIATING OBJECTMAPPER -------");
        mapperInstance = new ObjectMapper();
        mapperInstance.configure(MapperFeature.PROPAGATE_TRANSIENT_MARKER, true);
        try {
            // Loading both classes by name first sends a missing Hibernate library into the catch
            // below, which leaves a plain mapper instead of failing class setup.
            Class.forName("com.fasterxml.jackson.datatype.hibernate5.Hibernate5Module");
            Class.forName("org.hibernate.proxy.HibernateProxy");
            JacksonHibernatePreparator.prepareObjectMapper(mapperInstance);
        } catch (ClassNotFoundException e1) {
            GLog.v("We cannot find org.hibernate.proxy.HibernateProxy. Instantiating an ObjectMapper without hibernate management.");
        }
    }
    
    public static ObjectMapper getObjectMapper() {
        return mapperInstance;
    }
}
