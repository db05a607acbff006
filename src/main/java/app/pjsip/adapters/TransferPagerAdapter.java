/*
 * Feeds a fixed list of fragments to a ViewPager, one page per list element. Page titles come from
 * string resources chosen by position alone: users, queues, then dialpad for every later position.
 */
package app.pjsip.adapters;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

import se.zalvanix.communicativ.R;

import kotlin.jvm.internal.Intrinsics;

public final class TransferPagerAdapter extends FragmentPagerAdapter {

    private final Context context;
    private final List<Fragment> fragments;

    public TransferPagerAdapter(@NonNull Context context, @NonNull FragmentManager supportFragmentManager, @NonNull List<? extends Fragment> fragments) {
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is resumed; the other
        // pages go no further than started.
        super(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(supportFragmentManager, "supportFragmentManager");
        Intrinsics.checkNotNullParameter(fragments, "fragments");
    
        this.context = context;
        this.fragments = (List<Fragment>) fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @NonNull
    @Override
    public CharSequence getPageTitle(int position) {
        // Titles depend only on position, not on the fragment at that position. For example,
        // position 2 or any higher position falls to the dialpad title.
        switch (position) {
            case 0:
                return context.getString(R.string.users);
            case 1:
                return context.getString(R.string.queues);
            default:
                return context.getString(R.string.dialpad);
        }
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Returns the same instance that was passed in. FragmentPagerAdapter calls this only when
        // the fragment manager does not already hold a fragment for that position.
        return fragments.get(position);
    }
}
