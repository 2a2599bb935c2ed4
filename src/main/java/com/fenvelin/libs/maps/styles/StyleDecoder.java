/*
 * Builds a Style object by mapping JSON text onto the Style class with the shared ObjectMapper
 * from JsonUtils, accepting the same data as a String, an InputStream or a Reader. Each overload
 * returns null both for null input and for any IOException raised while parsing, so callers cannot
 * tell a missing source from malformed content.
 */
package com.fenvelin.libs.maps.styles;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvelin.libs.stylejson.Style;
import com.fenvelin.libs.util.JsonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Class that allows the building of one {@link Style} object from different representations of Style data (InputStream,
 * Reader, String).
 *
 */
public class StyleDecoder {
    public Style decode(String styleAsString){
        if (styleAsString == null){
            return null;
        }

        ObjectMapper mapper = JsonUtils.getObjectMapper();
        try {
            // Jackson's readValue throws a subclass of IOException for malformed JSON, which lands
            // in the catch below and turns into a null result.
            Style style = mapper.readValue(styleAsString, Style.class);
            return style;
        } catch (IOException e) {
            // TODO: handle errors
            return null;
        }
    }

    public Style decode(InputStream inputStream){
        if (inputStream == null){
            return null;
        }

        ObjectMapper mapper = JsonUtils.getObjectMapper();
        try {
            Style style = mapper.readValue(inputStream, Style.class);
            return style;
        } catch (IOException e) {
            // TODO: handle errors
            return null;
        }
    }

    public Style decode(Reader reader){
        if (reader == null){
            return null;
        }

        ObjectMapper mapper = JsonUtils.getObjectMapper();
        try {
            Style style = mapper.readValue(reader, Style.class);
            return style;
        } catch (IOException e) {
            // TODO: handle errors
            return null;
        }
    }
}
