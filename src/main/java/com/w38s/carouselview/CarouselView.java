package com.w38s.carouselview;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import carousel.CarouselOffset;
import carousel.IndicatorAnimationType;

/**
 * A horizontal carousel: setSize items, each inflated from setResource and filled by the listener, with
 * a row of dots under it that marks the current item. Items line up at the start or centred
 * (setCarouselOffset), may snap, shrink away from the centre (setScaleOnScroll) and move on by
 * themselves every few seconds (setAutoPlay). show() builds it once the settings are made.
 */
public class CarouselView extends LinearLayout {
    /** Fills the view of one item. */
    public interface CarouselViewListener {
        void onBindView(View view, int position);
    }

    /**
     * Milliseconds between two automatic moves.
     */
    private static final long AUTO_PLAY_DELAY = 4000;

    private final RecyclerView recyclerView;
    private final LinearLayout indicator;
    private int size;
    private int resource;
    private CarouselOffset carouselOffset = CarouselOffset.START;
    private int spacing;
    private boolean autoPlay;
    private boolean snapping;
    private boolean scaleOnScroll;
    private int currentItem;
    private CarouselViewListener listener;
    /**
     * One Runnable instance, so removeCallbacks finds the pending move.
     */
    private final Runnable nextItem = this::playNext;

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        recyclerView.setClipToPadding(false);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        indicator = new LinearLayout(context);
        indicator.setGravity(android.view.Gravity.CENTER);
        addView(indicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setResource(int resource) {
        this.resource = resource;
    }

    /** THIN_WORM is the only look there is: the dots mark the current item. */
    public void setIndicatorAnimationType(IndicatorAnimationType type) {
    }

    public void setCarouselOffset(CarouselOffset offset) {
        this.carouselOffset = offset;
    }

    /** Space between two items, in pixels. */
    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void hideIndicator(boolean hide) {
        indicator.setVisibility(hide ? GONE : VISIBLE);
    }

    public void enableSnapping(boolean snapping) {
        this.snapping = snapping;
    }

    public void setScaleOnScroll(boolean scaleOnScroll) {
        this.scaleOnScroll = scaleOnScroll;
    }

    public void setCarouselViewListener(CarouselViewListener listener) {
        this.listener = listener;
    }

    /**
     * Call after the setters: snapping, autoPlay and the number of dots are taken when this runs.
     */
    public void show() {
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(resource, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                if (listener != null) {
                    listener.onBindView(holder.itemView, position);
                }
            }

            @Override
            public int getItemCount() {
                return size;
            }
        });
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                // Spacing goes before every item but the first, so none is added at the outer
                // edges.
                outRect.left = position > 0 ? spacing : 0;
                if (carouselOffset == CarouselOffset.CENTER && (position == 0 || position == size - 1)) {
                    // The first and the last item can reach the middle.
                    view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                    // Example: a 1080 px carousel and a 900 px item give 90 px on the outer side;
                    // an item wider than the carousel gets 0.
                    int side = Math.max(0, (parent.getWidth() - view.getMeasuredWidth()) / 2);
                    outRect.left = position == 0 ? side : outRect.left;
                    // With a single item it gets the padding on both sides.
                    outRect.right = position == size - 1 ? side : 0;
                }
            }
        });
        if (snapping) {
            new LinearSnapHelper().attachToRecyclerView(recyclerView);
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                scaleItems();
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int state) {
                if (state == RecyclerView.SCROLL_STATE_IDLE) {
                    // The dots follow a swipe only once the scroll has stopped.
                    markCurrent(centredItem());
                }
            }
        });
        // Scales again after each layout, so items have their size before any scroll.
        recyclerView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> scaleItems());
        indicator.removeAllViews();
        // 6 dp dots: on a density-3 screen 18 px wide, 18 px apart (9 px margin each side) and 18
        // px above and below.
        int dot = (int) (6 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < size; i++) {
            View view = new View(getContext());
            LayoutParams params = new LayoutParams(dot, dot);
            params.setMargins(dot / 2, dot, dot / 2, dot);
            indicator.addView(view, params);
        }
        markCurrent(0);
        // Drops a move posted by an earlier show(), so at most one is pending.
        removeCallbacks(nextItem);
        // No auto-play with 0 or 1 items; this also keeps playNext from taking % 0.
        if (autoPlay && size > 1) {
            postDelayed(nextItem, AUTO_PLAY_DELAY);
        }
    }

    public void setCurrentItem(int position) {
        // Positions outside 0..size-1 are ignored.
        if (position >= 0 && position < size) {
            recyclerView.scrollToPosition(position);
            markCurrent(position);
        }
    }

    private void playNext() {
        // Wraps from the last item to the first: with 5 items, 4 goes to 0.
        int next = (currentItem + 1) % size;
        recyclerView.smoothScrollToPosition(next);
        markCurrent(next);
        // Reposts itself; only onDetachedFromWindow or another show() removes it.
        postDelayed(nextItem, AUTO_PLAY_DELAY);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the auto-play loop once the view leaves the window.
        removeCallbacks(nextItem);
        super.onDetachedFromWindow();
    }

    /** The item whose middle is nearest the carousel's middle (or the current one while none is laid out). */
    private int centredItem() {
        int centre = recyclerView.getWidth() / 2;
        int best = currentItem;
        int distance = Integer.MAX_VALUE;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            int d = Math.abs((child.getLeft() + child.getRight()) / 2 - centre);
            if (d < distance) {
                distance = d;
                best = recyclerView.getChildAdapterPosition(child);
            }
        }
        return best;
    }

    private void markCurrent(int position) {
        currentItem = position;
        for (int i = 0; i < indicator.getChildCount(); i++) {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(i == position ? 0xFF616161 : 0xFFD0D0D0);
            indicator.getChildAt(i).setBackground(shape);
        }
    }

    /** With scaleOnScroll, an item shrinks to 85 % as it moves a carousel width away from the middle. */
    private void scaleItems() {
        // Width 0 means not laid out yet; returning also avoids dividing by it.
        if (!scaleOnScroll || recyclerView.getWidth() == 0) {
            return;
        }
        int centre = recyclerView.getWidth() / 2;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            // Example: in a 1000 px carousel, an item centred 500 px from the middle scales to
            // 0.925; at 1000 px or more, to 0.85.
            float away = Math.min(1f, Math.abs((child.getLeft() + child.getRight()) / 2f - centre) / recyclerView.getWidth());
            child.setScaleX(1f - 0.15f * away);
            child.setScaleY(1f - 0.15f * away);
        }
    }
}
