package app.war;

import ru.nortarex.david.cgs.platform.NoOpAdService;

/**
 * No-op ad service.
 */
public final class NoAds extends NoOpAdService {
}
