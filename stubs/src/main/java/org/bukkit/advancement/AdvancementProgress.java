// Stand-in of the Paper 1.21 server API type org.bukkit.advancement.AdvancementProgress: only the members FlareTokens calls.
package org.bukkit.advancement;

import java.util.Collection;

public interface AdvancementProgress {
    boolean awardCriteria(String p0);
    Collection<String> getAwardedCriteria();
    Collection<String> getRemainingCriteria();
    boolean revokeCriteria(String p0);
}
