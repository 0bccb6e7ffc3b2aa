/*
 * Holds a named colour entry with an enabled flag and a description, set and read through plain
 * accessors.
 */
package com.sylazo;

public class ColorStyle {

    private String name;
    private String colour;
    private boolean enabled;
    private String notes;
    private String description;

    /**
     * A new instance starts disabled, with an empty name and the colour "#ff00aa"; description
     * stays null until setDescription is called.
     */
    public ColorStyle() {
        this.name = "";
        this.colour = "#ff00aa";
        this.enabled = false;
        this.notes = "";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getColour() {
        return colour;
    }

    public void setColour(String colour) {
        this.colour = colour;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getDescription() {
        return description;
    }
}
