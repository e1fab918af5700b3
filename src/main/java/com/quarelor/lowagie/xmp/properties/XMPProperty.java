package com.quarelor.lowagie.xmp.properties;

import com.adobe.xmp.options.PropertyOptions;

/**
 * Read-only view of one XMP property: its string value, its options and its xml:lang value.
 */
public interface XMPProperty
{

    /**
     * @return Returns the String value of this property.
     */
    public String getValue();

    /**
     * @return Returns the Property Options.
     */
    public PropertyOptions getOptions();

    /**
     * @return Returns the xml:lang value of this property.
     */
    public String getLanguage();

}
