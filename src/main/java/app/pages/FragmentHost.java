package app.pages;

/**
 * Holds one current fragment, written and read through this pair.
 */
public interface FragmentHost {
    void setFragment(b.l.b.l fragment);
    b.l.b.l getFragment();
}
