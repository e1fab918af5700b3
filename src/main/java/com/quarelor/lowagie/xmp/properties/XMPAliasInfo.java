package com.quarelor.lowagie.xmp.properties;

import com.adobe.xmp.options.AliasOptions;

/**
 * Read-only view of an alias: its namespace URI, prefix, property name and alias form options.
 */
public interface XMPAliasInfo
{

    /**
     *  @return Returns the namespace URI for the alias.
     */
    public String getNamespace();

    /**
     * @return Returns the prefix for the alias.
     */
    public String getPrefix();

    /**
     * @return Returns the property name for the alias.
     */
    public String getPropName();

    /**
     * @return Returns the alias form Options.
     */
    public AliasOptions getAliasForm();

}
