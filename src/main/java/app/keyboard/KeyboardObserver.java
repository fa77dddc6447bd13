package app.keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

/**
 * Tells a listener when the soft keyboard opens or closes over the activity: the visible part of its window shrinks
 * by more than a quarter of the screen while the keyboard is open.
 */
public class KeyboardObserver {
    public interface Listener {
        void onVisibilityChanged(boolean isOpen);
    }

    public static void observe(Activity activity, Listener listener) {
        View root = activity.getWindow().getDecorView();
        // A one-element array so the lambda can keep the last state; it starts closed, so a first
        // layout with the keyboard shut reports nothing.
        boolean[] open = {false};
        // The layout listener is never removed here; it stays for the life of the decor view.
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect visible = new Rect();
            root.getWindowVisibleDisplayFrame(visible);
            // E.g. root 2000 px, visible 1200 px: 800 hidden is more than 500, so the keyboard
            // counts as open.
            boolean isOpen = root.getHeight() - visible.height() > root.getHeight() / 4;
            // Only changes are reported, not every layout pass.
            if (isOpen != open[0]) {
                open[0] = isOpen;
                listener.onVisibilityChanged(isOpen);
            }
        });
    }
}
