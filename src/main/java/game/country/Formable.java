package game.country;

import java.util.ArrayList;

/**
 * A formable nation {tag, nameEN, nameRU, colorHex, required[], claimants[], requiredGovernments[], requiredProvinces[]}.
 *
 *   required:             country names whose territory counts toward progress when no province grid is loaded
 *   requiredProvinces:    province colors whose territory counts toward progress
 *   requiredGovernments:  which government forms allow this formation (empty = any)
 */
public class Formable {
    /**
     * FormableManager matches the tag case-insensitively.
     */
    public String tag;
    public String nameEN;
    public String nameRU;
    /**
     * Lists start empty, so a newly built instance has no null lists.
     */
    public ArrayList<String> required = new ArrayList<>();
    public ArrayList<String> claimants = new ArrayList<>();
    public ArrayList<String> requiredGovernments = new ArrayList<>();
    /**
     * Values use FormableManager's packed R | G<<8 | B<<16 color form.
     */
    public ArrayList<Integer> requiredProvinces = new ArrayList<>();
    public String colorHex;
}
