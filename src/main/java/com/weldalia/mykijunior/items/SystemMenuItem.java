/*
 * Holds one system menu row's label, value and text-selectable flag, which default to "Name",
 * "Value" and false.
 */
package com.weldalia.mykijunior.items;

public class SystemMenuItem
{
    private String label = "Name";
    private String value = "Value";
    private boolean textSelectable = false;

    public String getValue()
    {
        return value;
    }

    /**
     * Each setter returns this, so calls on one item can be chained.
     */
    public SystemMenuItem setValue(String value)
    {
        this.value = value;
        return this;
    }

    public String getLabel()
    {
        return label;
    }

    public SystemMenuItem setLabel(String label)
    {
        this.label = label;
        return this;
    }

    public boolean isTextSelectable()
    {
        return textSelectable;
    }

    public SystemMenuItem setTextSelectable(boolean textSelectable)
    {
        this.textSelectable = textSelectable;
        return this;
    }
}
