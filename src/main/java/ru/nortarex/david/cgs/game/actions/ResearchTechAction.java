/*
 * Edits a country's research queue in one of three modes chosen by the fields: move an entry by
 * swapping it with another slot, dequeue an entry along with every later entry it leaves
 * unsupported, or append a technology whose prerequisites are researched or queued. Move and
 * dequeue share one ordering rule: each queued technology's prerequisites and its virtual parent
 * must be researched or appear earlier in the queue. Ids are compared after stripping underscores
 * and lowercasing. execute changes the resolved country's researchQueue list in place, and
 * describe reports which mode the fields select.
 */
package ru.nortarex.david.cgs.game.actions;

import game.country.Country;
import game.country.GameManager;
import game.country.Technology;

import ru.nortarex.david.cgs.game.InputAction;

public class ResearchTechAction extends InputAction {
    private String countryName;
    private String techId;
    private boolean enqueue; // true for enqueue, false for dequeue
    private int moveDir;     // offset of the move within the research queue, 0 for no move

    /**
     * Leaves every field at its default, so until the fields are set an instance acts as a dequeue
     * with no move.
     */
    public ResearchTechAction() {}

    @Override
    public String describe() {
        // Checks moveDir before enqueue, the same precedence execute uses.
        if (moveDir != 0) {
            return "Move technology " + techId + " in queue with dir " + moveDir + " for " + countryName;
        }
        return (enqueue ? "Enqueue" : "Dequeue") + " technology " + techId + " for " + countryName;
    }

    @Override
    public void execute(GameManager gm) {
        if (gm == null) return;
        Country country = resolveSourceCountry(gm);
        if (country == null) return;
        
        // Both lists are created when null so the list calls below never run on null.
        if (country.researchedTechs == null) country.researchedTechs = new java.util.ArrayList<>();
        if (country.researchQueue == null) country.researchQueue = new java.util.ArrayList<>();

        // Any nonzero moveDir selects a move whatever enqueue holds; only with moveDir 0 does
        // enqueue choose between adding and removing.
        if (moveDir != 0) {
            // indexOf matches the exact id, and an id not in the queue leaves it unchanged.
            int idx = country.researchQueue.indexOf(techId);
            if (idx != -1) {
                // Example: queue [A, B, C], techId B, moveDir -1 gives idx 1 and newIdx 0; a
                // target of -1 or 3 fails the bounds check and nothing moves.
                int newIdx = idx + moveDir;
                if (newIdx >= 0 && newIdx < country.researchQueue.size()) {
                    // This swaps rather than shifts: moving A by 2 in [A, B, C] gives [C, B, A],
                    // with B left in place.
                    String displaced = country.researchQueue.get(idx);
                    country.researchQueue.set(idx, country.researchQueue.get(newIdx));
                    country.researchQueue.set(newIdx, displaced);
                    
                    // Simple validation after move
                    boolean moveValid = true;
                    // The whole queue is rechecked, not just the two swapped entries, and the scan
                    // stops at the first violation. If B needs an unresearched A, [B, A, C] fails
                    // at i = 0 because no entry comes before B.
                    for (int i=0; i < country.researchQueue.size(); i++) {
                        String id = country.researchQueue.get(i);
                        
                        Technology t = Technology.getById(id);
                        if (t != null) {
                            for (String req : t.prerequisites) {
                                if (!country.hasTech(req)) {
                                    boolean inQueueBefore = false;
                                    for (int j=0; j < i; j++) {
                                        // The comparison ignores case and underscores, so a queued
                                        // "Foo_Bar" satisfies a requirement written "foobar".
                                        if (country.researchQueue.get(j).replace("_", "").toLowerCase().equals(req.replace("_", "").toLowerCase())) {
                                            inQueueBefore = true;
                                            break;
                                        }
                                    }
                                    if (!inQueueBefore) { moveValid = false; break; }
                                }
                            }
                            if (!moveValid) break;
                            // The virtual parent is checked like one more prerequisite: it must be
                            // researched or queued earlier.
                            Technology parent = Technology.getVirtualParent(t);
                            if (parent != null && !country.hasTech(parent.id)) {
                                boolean inQueueBefore = false;
                                for (int j=0; j < i; j++) {
                                    if (country.researchQueue.get(j).replace("_", "").toLowerCase().equals(parent.id.replace("_", "").toLowerCase())) {
                                        inQueueBefore = true;
                                        break;
                                    }
                                }
                                if (!inQueueBefore) { moveValid = false; break; }
                            }
                        }
                        if (!moveValid) break;
                    }
                    
                    if (!moveValid) {
                        // Revert if invalid
                        country.researchQueue.set(newIdx, country.researchQueue.get(idx));
                        // After the swap, idx holds the former newIdx entry, so copying it back to
                        // newIdx and then writing displaced into idx restores the original order.
                        country.researchQueue.set(idx, displaced);
                    }
                }
            }
        } else if (!enqueue) {
            // Safe Dequeue: Remove tech, then check if any dependents are now broken
            country.researchQueue.remove(techId);
            
            // Cascading check: keep removing until everything remaining is valid
            boolean anyRemoved = true;
            // Example: [A, B, C] where B needs A and C needs B; after dequeuing A, pass one
            // removes B, pass two removes C, and pass three finds nothing and ends.
            while(anyRemoved) {
                anyRemoved = false;
                for (int i = 0; i < country.researchQueue.size(); i++) {
                    String pId = country.researchQueue.get(i);
                    Technology pTech = Technology.getById(pId);
                    // Ids with no Technology are never removed by the cascade.
                    if (pTech == null) continue;
                    
                    boolean stillValid = true;
                    for (String req : pTech.prerequisites) {
                        if (country.hasTech(req)) continue;
                        boolean inQueueBefore = false;
                        for (int j = 0; j < i; j++) {
                            if (country.researchQueue.get(j).replace("_", "").toLowerCase().equals(req.replace("_", "").toLowerCase())) {
                                inQueueBefore = true;
                                break;
                            }
                        }
                        if (!inQueueBefore) { stillValid = false; break; }
                    }
                    if (stillValid) {
                        Technology parent = Technology.getVirtualParent(pTech);
                        if (parent != null && !country.hasTech(parent.id)) {
                            boolean inQueueBefore = false;
                            for (int j = 0; j < i; j++) {
                                if (country.researchQueue.get(j).replace("_", "").toLowerCase().equals(parent.id.replace("_", "").toLowerCase())) {
                                    inQueueBefore = true;
                                    break;
                                }
                            }
                            if (!inQueueBefore) stillValid = false;
                        }
                    }
                    
                    if (!stillValid) {
                        // Each pass removes at most one entry and then restarts from the front, so
                        // shifted indices are never skipped. The loop ends after a pass that
                        // removes nothing.
                        country.researchQueue.remove(i);
                        anyRemoved = true;
                        break; // restart loop because indices changed
                    }
                }
            }
        } else {
            // Safe Enqueue: only allow if every prerequisite is researched or already queued
            if (!country.hasTech(techId) && !country.isTechQueued(techId)) {
                boolean ok = true;
                // An id with no Technology is appended without checks. A known one needs each
                // prerequisite and its parent to be researched or reported queued, and it goes to
                // the end of the queue.
                Technology t = Technology.getById(techId);
                if (t != null) {
                    for (String req : t.prerequisites) {
                        if (!country.hasTech(req) && !country.isTechQueued(req)) { ok = false; break; }
                    }
                    if (ok) {
                        Technology parent = Technology.getVirtualParent(t);
                        if (parent != null && !country.hasTech(parent.id) && !country.isTechQueued(parent.id)) ok = false;
                    }
                }
                if (ok) {
                    country.researchQueue.add(techId);
                }
            }
        }
    }

    public String getCountryName() { return countryName; }
    public int getMoveDir() { return moveDir; }

    public String getTechId() { return techId; }
    public boolean isEnqueue() { return enqueue; }

    /**
     * Builds an enqueue or dequeue request; moveDir is forced to 0 so execute takes the enqueue
     * flag.
     */
    public ResearchTechAction(int playerId, String countryName, String techId, boolean enqueue) {
        this.playerId = playerId;
        this.countryName = countryName;
        this.techId = techId;
        this.enqueue = enqueue;
        this.moveDir = 0;
    }

    /**
     * Builds a move request. With moveDir 0 it acts as a dequeue of techId, because enqueue is set
     * to false.
     */
    public ResearchTechAction(int playerId, String countryName, String techId, int moveDir) {
        this.playerId = playerId;
        this.countryName = countryName;
        this.techId = techId;
        this.enqueue = false;
        this.moveDir = moveDir;
    }
}
