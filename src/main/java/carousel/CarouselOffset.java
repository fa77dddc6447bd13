package carousel;

/**
 * Where a CarouselView lines up its items: at its start, or centred.
 */
public enum CarouselOffset {
    START,
    CENTER
}
