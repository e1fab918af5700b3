package com.quarelor.lowagie.xmp.properties;

import com.adobe.xmp.options.PropertyOptions;

/**
 * Property as reported together with its schema namespace and path. getValue and getOptions repeat
 * the signatures already declared in XMPProperty.
 */
public interface XMPPropertyInfo extends XMPProperty
{

    /**
     * @return Returns the value of the property.
     */
    public String getValue();

    /**
     * @return Returns the schema namespace URI for the property.
     */
    public String getNamespace();

    /**
     * <blockquote>The path serialization syntax can
     * represent the full generality of the XMP data model.</blockquote>
     *
     * @return Returns the path to the property (general path if the
     * <code>XMPIterator</code> was used).
     *
     */
    public String getPath();

    /**
     * @return Returns the Property Options.
     */
    public PropertyOptions getOptions();

}
