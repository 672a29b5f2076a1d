package app.home;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPager2 pages made of fragments added in order, each with a tab title.
 */
public class SlidePagerAdapter extends FragmentStateAdapter {
    private final List<Fragment> pages = new ArrayList<>();
    private final List<CharSequence> titles = new ArrayList<>();

    public SlidePagerAdapter(@NonNull FragmentActivity activity) {
        super(activity);
    }

    /**
     * The icon is not drawn (callers pass null); the title is what getPageTitle returns.
     */
    public void addPage(Fragment fragment, Object icon, String title) {
        // Pages and titles always grow together, so one position indexes both lists.
        pages.add(fragment);
        titles.add(title);
    }

    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Returns the exact fragment instance given to addPage for this position.
        return pages.get(position);
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }
}
