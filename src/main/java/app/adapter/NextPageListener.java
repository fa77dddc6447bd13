package app.adapter;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Pages of a list the server answers in pages ({pages, results}): when the list is scrolled to its
 * end and the last page is not loaded yet, the next one is asked for, one at a time.
 */
public class NextPageListener extends RecyclerView.OnScrollListener {
    public interface PageLoader {
        void loadPage(int page);
    }

    private final PageLoader loader;
    private int page = 1;
    private int pages = 1;
    /**
     * True from the start, so no page is requested before the first page's answer calls loaded.
     */
    private boolean loading = true;

    /** The first page is loading already. */
    public NextPageListener(PageLoader loader) {
        this.loader = loader;
    }

    /** A page has come: the answer says how many there are. */
    public void loaded(int pages) {
        this.pages = pages;
        loading = false;
    }

    /** A page has not come: it is asked for again at the next scroll. */
    public void failed() {
        // Undoes the ++page of the failed request, so the same page is asked for again, never a
        // page below 1.
        page = Math.max(1, page - 1);
        loading = false;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        // canScrollVertically(1) is false at the bottom. page < pages stops after the last page.
        if (!loading && page < pages && !recyclerView.canScrollVertically(1)) {
            loading = true;
            loader.loadPage(++page);
        }
    }
}
