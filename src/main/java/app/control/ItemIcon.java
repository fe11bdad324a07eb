package app.control;

/**
 * Something an invitation grants access to and that has its own icon: a network or a site.
 */
public interface ItemIcon {
}
