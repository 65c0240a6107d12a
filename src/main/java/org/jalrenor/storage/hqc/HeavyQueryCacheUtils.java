/*
 * Builds a name for a cached call by joining the argument strings with underscores, falling back
 * to the arguments' array hash code when the type, a separator and the joined string together
 * would exceed HeavyQueryCacheService.NAME_MAX_LENGTH.
 */
package org.jalrenor.storage.hqc;

import java.util.Arrays;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;
import org.jalrenor.storage.hqc.service.HeavyQueryCacheService;

@UtilityClass
@Slf4j
public class HeavyQueryCacheUtils {

    public static String getName(String hqcType, Object... args) {
        String name = Arrays.stream(args)
                .map(Object::toString)
                .collect(Collectors.joining("_"));
        // No arguments give an empty name, which is returned as is; the +1 counts one separator
        // character between type and name.
        if (name.length() > 0 && (hqcType.length() + name.length() + 1) > HeavyQueryCacheService.NAME_MAX_LENGTH) {
            log.debug("Name is too long: {}, allowed length is {}", name.length(),
                    HeavyQueryCacheService.NAME_MAX_LENGTH);
            name = String.valueOf(Arrays.hashCode(args));
        }
        return name;
    }
}
