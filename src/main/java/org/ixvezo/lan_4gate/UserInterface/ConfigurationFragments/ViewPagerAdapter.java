package org.ixvezo.lan_4gate.UserInterface.ConfigurationFragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the added fragments in the order they were added, each under its own title.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> m_Fragments = new ArrayList<>();
    private List<String> m_Titles = new ArrayList<>();

    /**
     * pagerId is the ViewPager's view id; the pages do not need it, as FragmentPagerAdapter names
     * them from the pager that it is set on.
     */
    public ViewPagerAdapter(FragmentManager manager, int pagerId) {
        super(manager);
    }

    public void addFragment(Fragment fragment, String title)
    {
        m_Fragments.add(fragment);
        m_Titles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return m_Fragments.get(position);
    }

    @Override
    public int getCount() {
        return m_Fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return m_Titles.get(position);
    }
}
