package carousel;

/**
 * How a CarouselView's page indicator marks the current item: THIN_WORM, the one dot of the current item.
 */
public enum IndicatorAnimationType {
    THIN_WORM
}
