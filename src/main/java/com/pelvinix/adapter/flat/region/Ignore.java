package com.pelvinix.adapter.flat.region;

import com.pelvinix.adapter.flat.Flat;

import java.io.IOException;

/**
 * Ignores a region of records.
 */
public class Ignore extends Region {
	
    /**
     * Default contructor.
     * @param document The parent Flat document.
     */
    public Ignore(Flat document) {
    	super.init(document);
    }

    /**
     * Ignores a region of records.
     */
    public void convert() throws IOException {
        char[] discard;
        do {
        	// Consumes the rest of the document until read returns null or an empty chunk.
        	discard = m_document.read(8192);
        } while ((discard != null) && (discard.length > 0));
    }

    /**
     * Determine whether any output fields at the region or field level are present.
     * @return Whether output fields are present.
     */
    public boolean hasAnyOutputFields() {
    	// This region never writes output.
    	return false;
    }
}
