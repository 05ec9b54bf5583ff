/*
 * Turns realm ids into trimmed, lower-cased keys (Locale.ROOT) and checks them against include and
 * exclude collections. index builds an immutable set of such keys, which contains can then hit
 * directly instead of scanning every element.
 */
package px86.phantom.platform;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** 统一 realm id 的大小写与索引策略。 */
public final class RealmFilter {

    private RealmFilter() {
    }

    /**
     * Exclusion is checked first, so an id listed in both collections is rejected: "Nether" with
     * included ["nether"] and excluded ["NETHER "] gives false. A null or empty included
     * collection rejects every id.
     */
    public static boolean allows(String realmId, Collection<String> included, Collection<String> excluded) {
        if (realmId == null || realmId.isEmpty()) {
            return false;
        }
        String key = key(realmId);
        if (contains(excluded, key)) {
            return false;
        }
        return contains(included, key);
    }

    public static boolean isExcluded(String realmId, Collection<String> excluded) {
        return realmId != null && contains(excluded, key(realmId));
    }

    public static boolean isIncluded(String realmId, Collection<String> included) {
        return realmId != null && contains(included, key(realmId));
    }

    /**
     * Lower-cases and then trims, so " End " becomes "end". Null becomes the empty key, which
     * contains never matches.
     */
    public static String key(String realmId) {
        return realmId == null ? "" : realmId.toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Null and blank entries are dropped and duplicates merge: [" Overworld", "overworld", null]
     * gives {"overworld"}. The result cannot be modified.
     */
    public static Set<String> index(Collection<String> values) {
        if (values == null || values.isEmpty()) {
            return Set.of();
        }
        HashSet<String> out = new HashSet<>(values.size() * 2);
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                out.add(key(value));
            }
        }
        return Set.copyOf(out);
    }

    private static boolean contains(Collection<String> ids, String key) {
        if (ids == null || ids.isEmpty() || key.isEmpty()) {
            return false;
        }
        // Sets whose first element is already lower-case are tried as pre-indexed first
        if (ids instanceof Set<?> && !ids.isEmpty()) {
            Object first = ids.iterator().next();
            if (first instanceof String firstText && firstText.equals(firstText.toLowerCase(Locale.ROOT))
                    && ids.contains(key)) {
                return true;
            }
        }
        for (String id : ids) {
            if (id != null && key(id).equals(key)) {
                return true;
            }
        }
        return false;
    }
}
