/*
 * Holds the display names of two presets, in array order.
 */
package app.cyrorio;

public class PresetNames {

    public static String[] presetNames = new String[]{
            "Default GM midi","EzDrummer Pop-Rock",
    };
}
