/*
 * Holds one property path, preset to cliptsa.properties until setPropertyPath replaces it.
 */
package com.welnonor.pdf.tsp;

public class ClipSignerParams {
    private String m_property_path = "cliptsa.properties";

    public void setPropertyPath(String strPropertyPath) {
        this.m_property_path = strPropertyPath;
    }
    
    public String getPropertyPath() {
    	return m_property_path;
    }
    
}
