package app.control;

/**
 * Whether a unit may switch itself on at its default level (the network's control permission).
 * A network without one allows it.
 */
public class Permission {
    public boolean allowed = true;
}
