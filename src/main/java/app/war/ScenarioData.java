/*
 * Describes one playable scenario and builds the full sorted list of them from scenario folders.
 * loadAll reads optional group definitions, then loads scenarios in three passes (listed in
 * groups, built-in ids, any other folder), using a set of loaded ids so each folder is added at
 * most once. Scenarios still without a group are placed in an era group by year, then the whole
 * list is sorted. loadScenario parses one folder's metadata file and appends the result to a
 * caller's list, and the two path helpers choose between per-scenario and generic image file
 * names.
 */
package app.war;

import app.core.ScenarioHost;
import com.badlogic.gdx.files.FileHandle;
import util.LogUtil;
import app.util.LayoutUtil;
import com.badlogic.gdx.graphics.Color;
import game.country.LanguageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

public final class ScenarioData {

    /**
     * Folder ids loaded in this order after the grouped scenarios; ids already loaded through a
     * group are skipped.
     */
    public static final String[] BUILTIN_IDS = {
        "VikingsAge", "rutheni", "1066 Hight Midde Ages", "riseofotto",
        "hundredyplus", "goldenbull", "Sengoku", "sevenyplus",
        "Napoleonic Wars 1812", "Victorian Era", "greatwarplus", "ruscivwar",
        "1936", "WorldWarII", "wwii", "vitirani", "ModernWorld", "modernwoplus", "United States", "1x1", "2x2 V2"
    };

    public final String id;
    public final String name;
    public final String description;
    public final int year;
    /**
     * Base path of the scenario, "scenarios/" plus the id plus "/", which the path helpers below
     * take as their argument.
     */
    public final String folder;
    /**
     * Set either from the group file or by year in loadAll; stays null when no matching group
     * exists.
     */
    public ScenarioGroup group;

    public ScenarioData(String id, String name, String description, int year, String folder) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.year = year;
        this.folder = folder;
    }

    // Loads grouped scenarios first, then the built-in ids, then any other scenario folders;
    // scenarios without a group are assigned one by their year.
    public static ArrayList loadAll() {
        ArrayList scenarios = new ArrayList();
        HashSet loadedIds = new HashSet();

        ArrayList groups = new ArrayList();
        FileHandle groupsFile = ScenarioHost.findScenario("scenarios/groups.txt");
        if (groupsFile.exists()) {
            ScenarioGroup currentGroup = null;
            // Carriage returns are removed so files with Windows line endings split cleanly on
            // "\n".
            String[] lines = groupsFile.readString("UTF-8").replace("\r", "").split("\n");
            for (String line : lines) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#") || line.startsWith("//")) continue;

                // A [GROUP] line starts a new group; key=value lines before the first one have no
                // group and are ignored.
                if (line.equals("[GROUP]")) {
                    currentGroup = new ScenarioGroup();
                    groups.add(currentGroup);
                } else if (currentGroup != null) {
                    int eq = line.indexOf('=');
                    if (eq >= 0) {
                        // Keys are case-insensitive and unknown keys are skipped; a repeated key
                        // overwrites the earlier value.
                        String key = line.substring(0, eq).trim().toLowerCase();
                        String val = line.substring(eq + 1).trim();
                        switch (key) {
                            case "id": currentGroup.id = val; break;
                            case "name": currentGroup.name = val; break;
                            case "color":
                                try {
                                    // The leading "#" is dropped before parsing; a value that
                                    // fails to parse gives white.
                                    currentGroup.color = Color.valueOf(val.replace("#", ""));
                                } catch(Exception e) {
                                    currentGroup.color = Color.WHITE;
                                }
                                break;
                            case "order":
                                try {
                                    currentGroup.order = Integer.parseInt(val);
                                } catch(Exception e) {
                                    // A non-numeric order becomes 999, while a group with no order
                                    // key keeps the int default 0.
                                    currentGroup.order = 999;
                                }
                                break;
                            case "scenarios":
                                String[] idArr = val.split(",");
                                for (String scenarioId : idArr) {
                                    // Each comma-separated id is trimmed, so "a, b" yields "a" and
                                    // "b".
                                    currentGroup.scenarioIds.add(scenarioId.trim());
                                }
                                break;
                        }
                    }
                }
            }
            Collections.sort(groups, new PriorityOrderComparator());
        }

        ScenarioGroup groupAncient = null;
        ScenarioGroup groupMedieval = null;
        ScenarioGroup groupModern = null;
        ScenarioGroup groupVictorian = null;
        ScenarioGroup groupContemporary = null;

        // Finds the era groups by id; if two groups share an id, the later one in sorted order
        // wins.
        for (ScenarioGroup g : (ArrayList<ScenarioGroup>) groups) {
            if ("group_ancient".equals(g.id)) groupAncient = g;
            else if ("group_medieval".equals(g.id)) groupMedieval = g;
            else if ("group_modern".equals(g.id)) groupModern = g;
            else if ("group_victorian".equals(g.id)) groupVictorian = g;
            else if ("group_contemporary".equals(g.id)) groupContemporary = g;
        }

        for (ScenarioGroup g : (ArrayList<ScenarioGroup>) groups) {
            for (String fid : (ArrayList<String>) g.scenarioIds) {
                // A scenario listed in several groups goes to the first of them in sorted order,
                // since later groups find its id already loaded.
                if (!loadedIds.contains(fid)) {
                    ArrayList found = new ArrayList();
                    // loadScenario appends exactly one entry on success, so element 0 of the fresh
                    // list is the new scenario.
                    if (loadScenario(found, fid)) {
                        ScenarioData s = (ScenarioData) found.get(0);
                        s.group = g;
                        scenarios.add(s);
                        // Failed ids are not recorded, so the later passes may try the same folder
                        // again.
                        loadedIds.add(fid);
                    }
                }
            }
        }

        for (String id : BUILTIN_IDS) {
            if (!loadedIds.contains(id)) {
                ArrayList found = new ArrayList();
                if (loadScenario(found, id)) {
                    scenarios.add(found.get(0));
                    loadedIds.add(id);
                }
            }
        }

        try {
            // Picks up folders that are neither grouped nor built in; a listing failure is logged
            // and keeps the scenarios found so far.
            ArrayList dirs = ScenarioHost.listScenarios();
            Iterator it = dirs.iterator();
            while (it.hasNext()) {
                FileHandle d = (FileHandle) it.next();
                String folderId = d.file().getName();
                if (!loadedIds.contains(folderId)) {
                    ArrayList found = new ArrayList();
                    if (loadScenario(found, folderId)) {
                        scenarios.add(found.get(0));
                        loadedIds.add(folderId);
                    }
                }
            }
        } catch (Exception e) {
            ScenarioHost.log.log("ScenarioData", "Directory listing failed (non-critical): " + e.getMessage());
        }

        for (ScenarioData s : (ArrayList<ScenarioData>) scenarios) {
            if (s.group == null) {
                // Year ranges: below 1000, 1000–1499, 1500–1829, 1830–1917, then the rest; 1812
                // goes to the modern group and 1918 to contemporary, and a scenario with no year
                // (0) counts as ancient.
                if (s.year < 1000 && groupAncient != null) s.group = groupAncient;
                else if (s.year >= 1000 && s.year < 1500 && groupMedieval != null) s.group = groupMedieval;
                else if (s.year >= 1500 && s.year < 1830 && groupModern != null) s.group = groupModern;
                else if (s.year >= 1830 && s.year < 1918 && groupVictorian != null) s.group = groupVictorian;
                else if (groupContemporary != null) s.group = groupContemporary;
            }
        }

        Collections.sort(scenarios, new FrontOrderComparator());
        ScenarioHost.log.log("ScenarioData", "Total scenarios loaded: " + scenarios.size());
        return scenarios;
    }

    public static String backgroundMapPath(String folder) {
        // Reduces a folder such as "scenarios/1936/" to "1936" to build the name
        // "scenarios/1936/1936_bg_map.png".
        String ss = folder.replace("scenarios/", "").replace("/", "");
        FileHandle specific = ScenarioHost.findScenario(folder + ss + "_bg_map.png");
        if (specific.exists()) return folder + ss + "_bg_map.png";
        // The generic fallback is returned without checking that it exists.
        return folder + "bg_map.png";
    }

    public static String politicalMapPath(String folder) {
        String ss = folder.replace("scenarios/", "").replace("/", "");
        // Tries the per-scenario name, then "political.png", and otherwise returns
        // "world_map_colors.png" without checking for it.
        FileHandle specific = ScenarioHost.findScenario(folder + ss + "_political.png");
        if (specific.exists()) return folder + ss + "_political.png";
        FileHandle legacy = ScenarioHost.findScenario(folder + "political.png");
        if (legacy.exists()) return folder + "political.png";
        return folder + "world_map_colors.png";
    }

    /**
     * Appends one ScenarioData to the given list and returns true, or returns false and appends
     * nothing when no metadata file is found or reading it throws.
     */
    public static boolean loadScenario(ArrayList scenarios, String folderId) {
        // Defaults used when the file lacks a key: the folder id as name, empty description, year
        // 0.
        String name = folderId;
        String description = "";
        int year = 0;
        String base = LayoutUtil.join("scenarios/", folderId, "/");

        // Prefer the localized scenario file, fall back to the default one
        FileHandle scFile = null;
        String[] possFiles = {
            LayoutUtil.join("scenario_", LanguageManager.getLanguageSuffix(), ".txt"),
            "scenario.txt"
        };
        for (String p : possFiles) {
            FileHandle candidate = ScenarioHost.findScenario(base + p);
            // A language file left empty (a clone writes them so) overrides nothing.
            if (candidate.exists() && candidate.length() == 0) continue;
            if (candidate.exists()) {
                scFile = candidate;
                break;
            }
        }

        if (scFile == null) {
            ScenarioHost.log.log("ScenarioData", "scenario.txt not found for: " + folderId + " (path: " + base + "scenario.txt)");
            return false;
        }

        try {
            // Strips carriage returns and the byte-order mark so the first key is not read with a
            // hidden prefix.
            String content = scFile.readString("UTF-8").replace("\r", "").replace("\uFEFF", "");
            String[] lines = content.split("\n");
            for (String line : lines) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("//") || line.startsWith("#")) continue;
                int eq = line.indexOf('=');
                if (eq >= 0) {
                    String key = line.substring(0, eq).trim().toLowerCase();
                    String val = line.substring(eq + 1).trim();
                    switch (key) {
                        // Keys are case-insensitive; a later duplicate replaces an earlier one.
                        case "name": name = val; break;
                        case "description": description = val; break;
                        case "year":
                            // A non-numeric year is ignored and leaves the default or an earlier
                            // value.
                            try { year = Integer.parseInt(val); } catch (NumberFormatException e) { }
                            break;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.logException(e, LayoutUtil.messagePrefix("Failed to parse metadata for ", folderId, ": "), ScenarioHost.log, "ScenarioData");
            return false;
        }

        String locName = name;
        // Entries in the language table named after the folder id override the name and
        // description read from the file.
        if (LanguageManager.hasKey("scen_" + folderId + "_name")) {
            locName = LanguageManager.getString("scen_" + folderId + "_name");
        }
        String locDesc = description;
        if (LanguageManager.hasKey("scen_" + folderId + "_desc")) {
            locDesc = LanguageManager.getString("scen_" + folderId + "_desc");
        }

        scenarios.add(new ScenarioData(folderId, locName, locDesc, year, base));
        ScenarioHost.log.log("ScenarioData", "Loaded scenario: " + locName + " (" + folderId + ")");
        return true;
    }

    public static final class ScenarioGroup {
        public String id;
        public String name;
        public Color color;
        public int order;
        /**
         * Scenario folder ids in the order listed in the group file.
         */
        public final ArrayList scenarioIds = new ArrayList();
    }
}
