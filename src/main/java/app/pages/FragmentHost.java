/*
 * Declares a getter and setter for one current fragment.
 */
package app.pages;

import androidx.fragment.app.Fragment;

public interface FragmentHost {
    void setFragment(Fragment fragment);
    Fragment getFragment();
}
