package app.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

/**
 * The pages of a ViewPager2: fragments added in order, each with a key (a provider id, or null) and a tab title.
 */
public class ProviderPagerAdapter extends FragmentStateAdapter {
    /**
     * The three lists are kept in step by addFragment, and an index is the page position.
     */
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private final ArrayList<String> keys = new ArrayList<>();
    private final ArrayList<String> titles = new ArrayList<>();

    public ProviderPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
    }

    public void addFragment(Fragment fragment, String key, String title) {
        fragments.add(fragment);
        keys.add(key);
        titles.add(title);
    }

    public String getKey(int position) {
        return keys.get(position);
    }

    public CharSequence getTitle(int position) {
        return titles.get(position);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Returns the instance that was added, not a new one.
        return fragments.get(position);
    }

    /** A page's own id: pages restored with a re-created screen have others, so the pager drops them for these. */
    @Override
    public long getItemId(int position) {
        // containsItem must match ids the same way, or the pager would drop pages it still shows.
        return System.identityHashCode(fragments.get(position));
    }

    @Override
    public boolean containsItem(long itemId) {
        // A linear scan over the added pages.
        for (Fragment fragment : fragments) {
            if (System.identityHashCode(fragment) == itemId) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }
}
