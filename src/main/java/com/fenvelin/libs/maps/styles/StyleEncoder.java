package com.fenvelin.libs.maps.styles;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvelin.libs.stylejson.Style;
import com.fenvelin.libs.util.JsonUtils;

import java.io.IOException;

/**
 * Class that creates a String representation of the given {@link Style} object
 */
public class StyleEncoder {
    /**
     * Any IOException from serialization is swallowed and the method returns null instead.
     */
    public String encode(Style style){
        ObjectMapper mapper = JsonUtils.getObjectMapper();

        try {
            String str = mapper.writeValueAsString(style);
            return str;
        } catch (IOException e) {
            // Serialization failure yields null
        }

        return null;
    }
}
