package app.model;

import app.harmony.HarmonyGroup;

/**
 * Two untyped slots whose contents depend on the kind given at construction. Kind 6 is the
 * harmony chart cache: h holds the seven grade groups and i the selected group and cell (int[2]).
 * Kind 5 is the capo state: i holds an IntTriple, shared through j.
 */
public class ObjectPairHolder {

    public static ObjectPairHolder j;

    public Object h;
    public Object i;

    public ObjectPairHolder(int kind) {
        if (kind == 6) {
            HarmonyGroup[] groups = new HarmonyGroup[7];
            for (int k = 0; k < groups.length; k++) {
                groups[k] = new HarmonyGroup();
            }
            h = groups;
            i = new int[2];
        } else if (kind == 5) {
            i = new IntTriple();
        }
    }
}
